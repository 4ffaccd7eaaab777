/*
 * Exercises NiDevice and its channels through the nicaiu driver calls: board listing, digital
 * write and read-back, DC output read on the matching input, a buffered waveform read back sample
 * by sample, and use of a cleared task. The read-backs hold because, in the driver these tests run
 * against, ai<n> reads ao<n> and a port's input and output lines are the same lines.
 */
package device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.DoubleBuffer;

import org.junit.Test;

public class NiDeviceTest {

    @Test
    public void listsBoardsAndRefusesOneNotListed() {
        System.setProperty("daqmx.devices", "Dev1,Dev2");
        try {
            assertArrayEquals(new String[]{"Dev1", "Dev2"}, NiDevice.getDeviceNames());
            RuntimeException e = assertThrows(RuntimeException.class, () -> new NiDevice("Dev9"));
            assertTrue(e.getMessage(), e.getMessage().contains("Dev9"));
        } finally {
            // Cleared in finally so that later tests fall back to the default board list, Dev1
            // alone.
            System.clearProperty("daqmx.devices");
        }
    }

    @Test
    public void digitalOutputIsReadBackOnItsLines() {
        NiDevice device = new NiDevice("Dev1");
        device.createDigitalOutput("port0", "line0:7").DIOset(5);
        assertEquals(5, device.createDigitalInput("port0", "line0:2").DIOget());

        device.createDigitalOutput("port1", "line0:9").DIOset(0x3FF);
        // All ten lines are set, yet the read expects only the low eight bits, 0xFF.
        assertEquals(0xFF, device.createDigitalInput("port1", "line0:9").DIOget());
    }

    @Test
    public void dcOutputIsReadBackAndOutOfRangeRefused() {
        NiDevice device = new NiDevice("Dev1");
        AnalogOutputChannel.DCAnalogChannel ao0 = device.createDCAnalogChannel("ao0");
        AnalogInputChannel ai0 = device.createAnalogInput("ai0");
        ao0.setData(2.5);
        // With no waveform, every sample of ai0 is the DC value last written to ao0.
        assertArrayEquals(new double[]{2.5, 2.5, 2.5, 2.5}, ai0.read(4), 0);

        RuntimeException e = assertThrows(RuntimeException.class, () -> ao0.setData(12.0));
        assertTrue(e.getMessage(), e.getMessage().contains("Dev1/ao0"));
    }

    @Test
    public void bufferedOutputGeneratesItsWaveformOnceStarted() {
        NiDevice device = new NiDevice("Dev1");
        AnalogOutputChannel.BufferedAnalogChannel ao1 = device.createBufferedAnalogChannel("ao1");
        AnalogInputChannel ai1 = device.createAnalogInput("ai1");
        RuntimeException e = assertThrows(RuntimeException.class, device::start);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Channel is not ready"));

        DoubleBuffer tooBig = DoubleBuffer.allocate(4096);
        tooBig.position(4096);
        // setData counts samples by the buffer's position, so this asks for 4096 samples and is
        // refused.
        assertThrows(RuntimeException.class, () -> ao1.setData(tooBig, 1000));

        ao1.setData(DoubleBuffer.allocate(3).put(new double[]{1, 2, 3}), 1000);
        device.start();
        // The three-sample waveform wraps after its end, so five reads give 1, 2, 3, then 1, 2.
        assertArrayEquals(new double[]{1, 2, 3, 1, 2}, ai1.read(5), 0);
    }

    @Test
    public void clearedTaskIsRefusedByTheDriver() {
        NiDevice device = new NiDevice("Dev1");
        AnalogOutputChannel.DCAnalogChannel ao0 = device.createDCAnalogChannel("ao0");
        device.start();
        device.stop();
        device.clear();
        // A cleared task's handle is unknown to the driver, so the write fails.
        assertThrows(RuntimeException.class, () -> ao0.setData(1.0));
    }
}
