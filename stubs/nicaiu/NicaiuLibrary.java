/*
 * Stand-in for the Java binding of the NI-DAQmx C driver (nicaiu), which cannot be had here, nor a
 * board. It plays the driver and simulated boards in memory, with only the calls that device/
 * makes. On real hardware, the BridJ binding of nicaiu takes its place.
 *
 * Boards are the names in the system property daqmx.devices (comma separated), Dev1 when unset.
 * Each port holds 32 line levels; input and output lines of a port are the same lines. Analog
 * input ai<n> is wired to analog output ao<n> of the same board. A status below 0 is an error,
 * whose message DAQmxGetExtendedErrorInfo then gives.
 */
package nicaiu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bridj.Pointer;

public class NicaiuLibrary {

    private static final Pattern LINES = Pattern.compile("([^/]+)/(port\\d+)/line(\\d+)(?::(\\d+))?");
    private static final Pattern AO = Pattern.compile("([^/]+)/ao(\\d+)");
    private static final Pattern AI = Pattern.compile("([^/]+)/ai(\\d+)");

    /** A channel of a task: lines first..last of a port, or one analog output or the input wired to it. */
    private static class Channel {
        final String name, key;
        final int first, last;
        final double min, max;

        Channel(String name, String key, int first, int last, double min, double max) {
            this.name = name;
            this.key = key;
            this.first = first;
            this.last = last;
            this.min = min;
            this.max = max;
        }
    }

    private static class Task {
        final Pointer<Byte> handle = Pointer.allocateBytes(1);
        final List<Channel> channels = new ArrayList<>();
        boolean running;
    }

    private static class Output {
        double volts;
        double[] wave;
        Task waveTask;
        int next;

        /** The DC voltage, or while the waveform's task runs, the waveform's next sample. */
        double sample() {
            if (wave == null || !waveTask.running) {
                return volts;
            }
            double value = wave[next];
            next = (next + 1) % wave.length;
            return value;
        }
    }

    private static final Map<Long, Task> tasks = new HashMap<>();
    private static final Map<String, byte[]> ports = new HashMap<>();
    private static final Map<String, Output> outputs = new HashMap<>();
    private static String lastError = "";

    private static int fail(String message) {
        lastError = message;
        return -1;
    }

    private static List<String> devices() {
        return Arrays.asList(System.getProperty("daqmx.devices", "Dev1").split(","));
    }

    private static int checkDevice(String name) {
        return devices().contains(name) ? 0 : fail("Device not found: " + name);
    }

    private static Task task(Pointer<?> handle) {
        Task task = tasks.get(Pointer.getPeer(handle));
        if (task == null) {
            fail("Invalid task handle: the task does not exist or was cleared");
        }
        return task;
    }

    private static void putCString(Pointer<Byte> buffer, int bufferSize, String text) {
        buffer.setCString(text.substring(0, Math.min(text.length(), bufferSize - 1)));
    }

    private static byte[] port(String key) {
        return ports.computeIfAbsent(key, k -> new byte[32]);
    }

    private static Output output(String key) {
        return outputs.computeIfAbsent(key, k -> new Output());
    }

    private static int addChannel(Pointer<?> taskHandle, Pointer<Byte> physicalChannel, Pattern form,
                                  double min, double max) {
        Task task = task(taskHandle);
        if (task == null) {
            return -1;
        }
        String name = physicalChannel.getCString();
        Matcher m = form.matcher(name);
        if (!m.matches()) {
            return fail("Invalid physical channel name: " + name);
        }
        if (checkDevice(m.group(1)) != 0) {
            return -1;
        }
        if (form != LINES) {
            task.channels.add(new Channel(name, m.group(1) + "/ao" + m.group(2), 0, 0, min, max));
            return 0;
        }
        int first = Integer.parseInt(m.group(3));
        int last = m.group(4) == null ? first : Integer.parseInt(m.group(4));
        if (first > last || last > 31) {
            return fail("Invalid line range: " + name);
        }
        task.channels.add(new Channel(name, m.group(1) + "/" + m.group(2), first, last, 0, 0));
        return 0;
    }

    public static int DAQmxGetSysDevNames(Pointer<Byte> data, int bufferSize) {
        putCString(data, bufferSize, String.join(",", devices()));
        return 0;
    }

    public static int DAQmxGetExtendedErrorInfo(Pointer<Byte> errorString, int bufferSize) {
        putCString(errorString, bufferSize, lastError);
        return 0;
    }

    /**
     * Only the board's line levels and voltages are dropped here, and its tasks stay as they are,
     * whereas the NI-DAQmx driver aborts a board's tasks on reset.
     */
    public static int DAQmxResetDevice(Pointer<Byte> deviceName) {
        String name = deviceName.getCString();
        if (checkDevice(name) != 0) {
            return -1;
        }
        ports.keySet().removeIf(key -> key.startsWith(name + "/"));
        outputs.keySet().removeIf(key -> key.startsWith(name + "/"));
        return 0;
    }

    /**
     * This stub only checks that the board is listed, whereas the driver runs the board's self
     * test.
     */
    public static int DAQmxSelfTestDevice(Pointer<Byte> deviceName) {
        return checkDevice(deviceName.getCString());
    }

    public static int DAQmxCreateTask(Pointer<Byte> taskName, Pointer<Pointer<?>> taskHandle) {
        Task task = new Task();
        tasks.put(task.handle.getPeer(), task);
        taskHandle.setPointer(task.handle);
        return 0;
    }

    private static int setRunning(Pointer<?> taskHandle, boolean running) {
        Task task = task(taskHandle);
        if (task == null) {
            return -1;
        }
        task.running = running;
        return 0;
    }

    public static int DAQmxStartTask(Pointer<?> taskHandle) {
        return setRunning(taskHandle, true);
    }

    public static int DAQmxStopTask(Pointer<?> taskHandle) {
        return setRunning(taskHandle, false);
    }

    public static int DAQmxClearTask(Pointer<?> taskHandle) {
        int status = setRunning(taskHandle, false);
        if (status == 0) {
            tasks.remove(Pointer.getPeer(taskHandle));
        }
        return status;
    }

    /**
     * nameToAssignToLines and lineGrouping are ignored, so each call adds one channel for its
     * whole line range, whereas the driver can make one channel per line.
     */
    public static int DAQmxCreateDOChan(Pointer<?> taskHandle, Pointer<Byte> lines,
                                        Pointer<Byte> nameToAssignToLines, int lineGrouping) {
        return addChannel(taskHandle, lines, LINES, 0, 0);
    }

    public static int DAQmxCreateDIChan(Pointer<?> taskHandle, Pointer<Byte> lines,
                                        Pointer<Byte> nameToAssignToLines, int lineGrouping) {
        return addChannel(taskHandle, lines, LINES, 0, 0);
    }

    public static int DAQmxCreateAOVoltageChan(Pointer<?> taskHandle, Pointer<Byte> physicalChannel,
                                               Pointer<Byte> nameToAssignToChannel, double minVal,
                                               double maxVal, int units, Pointer<?> customScaleName) {
        return addChannel(taskHandle, physicalChannel, AO, minVal, maxVal);
    }

    public static int DAQmxCreateAIVoltageChan(Pointer<?> taskHandle, Pointer<Byte> physicalChannel,
                                               Pointer<Byte> nameToAssignToChannel, int terminalConfig,
                                               double minVal, double maxVal, int units,
                                               Pointer<?> customScaleName) {
        return addChannel(taskHandle, physicalChannel, AI, minVal, maxVal);
    }

    /** Writes one sample: a 0 or 1 byte a line, the task's lines in order. */
    public static int DAQmxWriteDigitalLines(Pointer<?> taskHandle, int numSampsPerChan, int autoStart,
                                             double timeout, int dataLayout, Pointer<Byte> writeArray,
                                             Pointer<?> sampsPerChanWritten, Pointer<?> reserved) {
        // numSampsPerChan and timeout are ignored here and one sample is reported written, whereas
        // the driver writes numSampsPerChan samples.
        Task task = task(taskHandle);
        if (task == null) {
            return -1;
        }
        int index = 0;
        for (Channel c : task.channels) {
            for (int line = c.first; line <= c.last; line++) {
                port(c.key)[line] = writeArray.getByteAtOffset(index++);
            }
        }
        if (sampsPerChanWritten != null) {
            sampsPerChanWritten.setInt(1);
        }
        return 0;
    }

    /** Reads one sample: the level of each of the task's lines, a byte a line. */
    public static int DAQmxReadDigitalLines(Pointer<?> taskHandle, int numSampsPerChan, double timeout,
                                            int fillMode, Pointer<Byte> readArray, int arraySizeInBytes,
                                            Pointer<Integer> sampsPerChanRead,
                                            Pointer<Integer> numBytesPerSamp, Pointer<?> reserved) {
        // numSampsPerChan and fillMode are ignored and one sample is read, whereas the driver
        // reads numSampsPerChan samples per line.
        Task task = task(taskHandle);
        if (task == null) {
            return -1;
        }
        int lines = 0;
        for (Channel c : task.channels) {
            lines += c.last - c.first + 1;
        }
        if (arraySizeInBytes < lines) {
            return fail("Read array of " + arraySizeInBytes + " bytes is too small for " + lines + " lines");
        }
        int index = 0;
        for (Channel c : task.channels) {
            for (int line = c.first; line <= c.last; line++) {
                readArray.setByteAtOffset(index++, port(c.key)[line]);
            }
        }
        if (sampsPerChanRead != null) {
            sampsPerChanRead.setInt(1);
        }
        if (numBytesPerSamp != null) {
            numBytesPerSamp.setInt(lines);
        }
        return 0;
    }

    public static int DAQmxWriteAnalogScalarF64(Pointer<?> taskHandle, int autoStart, double timeout,
                                                double value, Pointer<?> reserved) {
        Task task = task(taskHandle);
        if (task == null) {
            return -1;
        }
        for (Channel c : task.channels) {
            if (value < c.min || value > c.max) {
                return fail("Value " + value + " V is outside the range " + c.min + " to " + c.max
                        + " V of " + c.name);
            }
            output(c.key).volts = value;
        }
        return 0;
    }

    /** The stand-in has no clock: the waveform's samples come out one a read, whatever the rate. */
    public static int DAQmxCfgSampClkTiming(Pointer<?> taskHandle, Pointer<Byte> source, double rate,
                                            int activeEdge, int sampleMode, long sampsPerChanToAcquire) {
        // sampleMode and sampsPerChanToAcquire are ignored too, so a waveform repeats without end,
        // whereas the driver stops a finite task after that many samples.
        return task(taskHandle) == null ? -1 : 0;
    }

    /** Keeps numSampsPerChan samples a channel, grouped by channel, as each output's waveform. */
    public static int DAQmxWriteAnalogF64(Pointer<?> taskHandle, int numSampsPerChan, int autoStart,
                                          double timeout, int dataLayout, Pointer<Double> writeArray,
                                          Pointer<Integer> sampsPerChanWritten, Pointer<?> reserved) {
        // dataLayout is ignored, whereas the driver also takes samples interleaved by channel when
        // asked.
        Task task = task(taskHandle);
        if (task == null) {
            return -1;
        }
        int index = 0;
        for (Channel c : task.channels) {
            Output output = output(c.key);
            output.wave = writeArray.getDoublesAtOffset(8L * numSampsPerChan * index++, numSampsPerChan);
            output.waveTask = task;
            output.next = 0;
        }
        if (sampsPerChanWritten != null) {
            sampsPerChanWritten.setInt(numSampsPerChan);
        }
        return 0;
    }

    /** Reads numSampsPerChan samples a channel, grouped by channel, from the outputs wired to them. */
    public static int DAQmxReadAnalogF64(Pointer<?> taskHandle, long numSampsPerChan, double timeout,
                                         int fillMode, Pointer<Double> readArray, long arraySizeInSamps,
                                         Pointer<Integer> sampsPerChanRead, Pointer<?> reserved) {
        // fillMode and timeout are ignored and samples never wait for a clock, whereas the driver
        // can interleave by channel and waits up to timeout for them.
        Task task = task(taskHandle);
        if (task == null) {
            return -1;
        }
        long needed = numSampsPerChan * task.channels.size();
        if (arraySizeInSamps < needed) {
            return fail("Read array of " + arraySizeInSamps + " samples is too small for " + needed);
        }
        long index = 0;
        for (Channel c : task.channels) {
            Output output = output(c.key);
            for (long i = 0; i < numSampsPerChan; i++) {
                readArray.setDoubleAtOffset(8 * index++, output.sample());
            }
        }
        if (sampsPerChanRead != null) {
            sampsPerChanRead.setInt((int) numSampsPerChan);
        }
        return 0;
    }
}
