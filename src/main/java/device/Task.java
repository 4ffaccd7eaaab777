/*
 * Wraps a DAQmx task handle together with the channels attached to it. A task gets its handle on
 * creation and gains channels through addChannel. start refuses to run unless every channel
 * reports ready. stop halts the task, and clear empties the channel list and releases the handle.
 * TimedTask adds sample-clock timing and a buffered analog write, and setTiming must come before
 * setData, with a buffer of the same size.
 */
package device;

import static org.bridj.Pointer.NULL;
import static org.bridj.Pointer.pointerToCString;
import static org.bridj.Pointer.pointerToDoubles;

import java.nio.DoubleBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nicaiu.NicaiuLibrary;

import org.bridj.Pointer;

public class Task {

    private final String name;
    protected final Pointer<?> taskHandle;
    /**
     * Set by setTiming; setData refuses to write until it is true.
     */
    protected boolean hasTiming=false;

    /**
     * Samples per channel given to setTiming, and setData requires a buffer whose position equals
     * it exactly.
     */
    protected int bufferSize;
    private boolean running = false;
    private List<Channel> channels = new CopyOnWriteArrayList<>();

    //Create the DAQmx task
    Task(String name){

        this.name = name;

        // The driver writes the new handle into this holder, which is read back only after
        // creation succeeds.
        Pointer<Pointer<?>> handleHolder = Pointer.allocatePointer();
        //Set the task handle
        NiDevice.CheckForError(NicaiuLibrary.DAQmxCreateTask(pointerToCString(this.name), handleHolder));
        this.taskHandle = handleHolder.getPointer();
    }

    Pointer<?> getTaskHandle(){
        return taskHandle;
    }

    void start(){
        for(Channel c : channels){
            // A channel that is not ready stops the whole start before the driver is called.
            if(!c.isReady()){
                throw new RuntimeException("Channel is not ready : " + c.name);
            }
        }
        NiDevice.CheckForError(
            NicaiuLibrary.DAQmxStartTask(taskHandle) //Start the task
        );
        // Set only after the driver call succeeds, because CheckForError throws first on failure
        // and leaves the flag unchanged.
        running = true;
    }

    void stop(){
        NiDevice.CheckForError(NicaiuLibrary.DAQmxStopTask(taskHandle)); //stop the task
        // Stays true if the driver stop fails, since the exception is thrown before this line.
        running = false;
    }

    public boolean isRunning(){
        return running;
    }

    public void addChannel(Channel channel){
        this.channels.add(channel);
    }

    public void removeChannel(Channel channel){
        this.channels.remove(channel);
    }

    public void clear() {
        // The list is copy-on-write, so removing entries while iterating works on a snapshot and
        // does not throw.
        for (Channel c : channels) {
            removeChannel(c);
        }
        NiDevice.CheckForError(NicaiuLibrary.DAQmxClearTask(taskHandle));
    }

    public static class TimedTask extends Task {

        TimedTask(String name) {
            super(name);
        }

        /**
         * clk is the sample rate passed to the driver, and bufferSize is the sample count per
         * channel that setData must later match.
         */
        void setTiming(int clk, int bufferSize){
            this.bufferSize = bufferSize;
            NiDevice.CheckForError(NicaiuLibrary.DAQmxCfgSampClkTiming(taskHandle,
                    pointerToCString(""),
                    clk,
                    10280, //rising edge
                    10123, //continuous samples
                    bufferSize
            ));
            hasTiming = true;
        }

        void setData(DoubleBuffer buffer){
            // Position counts the samples written into the buffer, and more than 4095 is rejected.
            if (buffer.position() > 4095){
                throw new RuntimeException("Buffer for analog output are too Big!");
            }
            if (!hasTiming){
                throw new RuntimeException("Please set timing before trying to set the data");
            }
            if (bufferSize != buffer.position()){
                throw new RuntimeException("Buffer for analog output are too Big!");
            }
            Pointer<Integer> ptrWritten = Pointer.allocateInt();
            // All bufferSize samples are written in one call, and the count actually written lands
            // in ptrWritten.
            NiDevice.CheckForError(NicaiuLibrary.DAQmxWriteAnalogF64(
                    taskHandle,
                    bufferSize,
                    0,//boolean autoStart
                    10.0,
                    0,
                    pointerToDoubles(buffer),
                    ptrWritten,
                    NULL)
            );
        }
    }
}
