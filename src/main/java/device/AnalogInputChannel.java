/*
 * Wraps a DAQmx analog voltage input channel. The constructor registers it on the given task's
 * handle with a -10 to 10 range, and read pulls samples through that same handle.
 */
package device;

import static org.bridj.Pointer.NULL;
import static org.bridj.Pointer.pointerToCString;

import nicaiu.NicaiuLibrary;

import org.bridj.Pointer;

public class AnalogInputChannel extends Channel {


    AnalogInputChannel(String name, Task task) {
        super(name, task);
        // The channel path with its slashes removed becomes the assigned channel name, e.g.
        // "Dev1/ai0" gives "Dev1ai0".
        NiDevice.CheckForError(NicaiuLibrary.DAQmxCreateAIVoltageChan(
                task.getTaskHandle(),
                pointerToCString(this.name),//String
                pointerToCString(this.name.replace("/","")),//String
                -1, //default terminal configuration
                -10.0,
                10.0,
                10348, //volts
                NULL)
                //scale parameter customScaleName
        );
    }



    public double[] read(long samplesQty){
        // samplesQty sizes this buffer and is also passed to the driver as its capacity, so the
        // driver cannot write past it.
        Pointer<Double> data = Pointer.allocateDoubles(samplesQty);
        Pointer<Integer> read = Pointer.allocateInt();
        NiDevice.CheckForError(NicaiuLibrary.DAQmxReadAnalogF64(
                task.getTaskHandle(),
                samplesQty,
                10.0,
                0, //group by channel
                data,
                samplesQty,
                read,
                NULL)
        );
        // Only the count the driver reports as read is copied out, so the array can be shorter
        // than samplesQty.
        return data.getDoubles(read.getInt());
    }
}
