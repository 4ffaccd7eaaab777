/*
 * Analog voltage output channels on a DAQmx task, limited to -10 to 10. They come in two forms: a
 * buffered one whose samples are loaded into a timed task before it starts, and a DC one that
 * writes a single value at once.
 */
package device;

import static org.bridj.Pointer.NULL;
import static org.bridj.Pointer.pointerToCString;

import java.nio.DoubleBuffer;

import nicaiu.NicaiuLibrary;

public class AnalogOutputChannel extends Channel{


    AnalogOutputChannel(String name, Task task) {
        super(name,task);
        NiDevice.CheckForError(NicaiuLibrary.DAQmxCreateAOVoltageChan(
                task.getTaskHandle(),
                pointerToCString(this.name),//String
                pointerToCString(""),
                -10.0,
                10.0,
                10348, //volts
                NULL)
                //scale parameter customScaleName
        );
    }

    public static class BufferedAnalogChannel extends AnalogOutputChannel {

        /**
         * Stays false until setData succeeds, so Task.start refuses to start the task before data
         * is loaded.
         */
        private boolean ready = false;

        public BufferedAnalogChannel(String name, Task.TimedTask task) {
            super(name,task);
        }

        /**
         * The buffer's position, not its limit, is the sample count, so the caller must leave
         * position just after the last written sample. Timing goes first because TimedTask.setData
         * rejects data before timing is set.
         */
        public void setData(DoubleBuffer buffer, int clk) {
            ((Task.TimedTask) this.task).setTiming(clk, buffer.position());
            ((Task.TimedTask) this.task).setData(buffer);
            ready = true;
        }

        @Override
        public boolean isReady(){
            return ready;
        }
    }

    public static class DCAnalogChannel extends AnalogOutputChannel{

        public DCAnalogChannel(String name, Task task) {
            super(name,task);
        }

        /**
         * Writes one value right away, with no sample clock, and blocks up to the timeout.
         */
        public void setData(Double value) {
            NiDevice.CheckForError(NicaiuLibrary.DAQmxWriteAnalogScalarF64(
                    task.getTaskHandle(),
                    1, //bool32
                    10.0, //timeout
                    value,
                    NULL)
            );
        }
    }
}
