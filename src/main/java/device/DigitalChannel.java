/*
 * Digital input and output channels, each owning one DAQmx channel on its task, that convert
 * between an int bit mask and one byte per line. Input reads one sample and packs the line bytes
 * into an int. Output unpacks the low 8 bits of an int into bytes and writes them as one sample.
 */
package device;

import static org.bridj.Pointer.NULL;
import static org.bridj.Pointer.pointerToBytes;
import static org.bridj.Pointer.pointerToCString;

import nicaiu.NicaiuLibrary;

import org.bridj.Pointer;

public class DigitalChannel {

    public static class DigitalInputChannel extends Channel {

        DigitalInputChannel(String name, Task task) {
            super(name, task);
            // All lines named in the path form one channel, so each read carries every line at
            // once.
            NiDevice.CheckForError(NicaiuLibrary.DAQmxCreateDIChan(
                    task.taskHandle,
                    pointerToCString(name),
                    pointerToCString(""),
                    1 //one channel for all lines
            ));
        }

        //Reads the lines and packs them into an int, one bit per line
        public int DIOget()
        {
            // 100 bytes is the read buffer capacity given to the driver, and bytesPerSamp reports
            // how many of them the sample fills.
            Pointer<Byte> data = Pointer.allocateBytes(100);
            Pointer<Integer> read = Pointer.allocateInt();
            Pointer<Integer> bytesPerSamp = Pointer.allocateInt();

            NiDevice.CheckForError(NicaiuLibrary.DAQmxReadDigitalLines(
                    task.taskHandle,
                    1,
                    10.0,
                    0, //group by channel
                    data,
                    100,
                    read,
                    bytesPerSamp,
                    NULL)
            );
            byte[] lines = data.getBytes(bytesPerSamp.getInt());
            int rtnValue = 0;
            for (int i = 0; i < bytesPerSamp.getInt(); i++)
            {
                rtnValue += lines[i] << i;
            }
            return rtnValue;
        }

    }

    public static class DigitalOutputChannel extends Channel {

        DigitalOutputChannel(String name, Task task) {
            super(name, task);
            // All lines named in the path form one channel, so each write sets every line
            // together.
            NiDevice.CheckForError(NicaiuLibrary.DAQmxCreateDOChan(
                    task.taskHandle,
                    pointerToCString(name),
                    pointerToCString(""),
                    1 //one channel for all lines
            ));
        }

        //Writes the lower 8 bits of value, one bit per line
        public int DIOset(int value)
        {
            // Only the first 8 entries are filled below, and the rest stay zero.
            byte[] data = new byte[20];
            for (int i = 0; i < 8; i++)
            {
                // Bit i of value goes to line i, e.g. value 5 gives 1,0,1,0,0,0,0,0.
                data[i] = (byte) ((value >> i) & 1);
            }
            // Writes one sample per channel, and the third argument asks the driver to start the
            // task automatically if needed.
            NiDevice.CheckForError(NicaiuLibrary.DAQmxWriteDigitalLines(
                    task.taskHandle,
                    1,
                    1,
                    10,
                    0, //group by channel
                    pointerToBytes(data),
                    NULL,
                    NULL)
            );
            // Always returns 0, and failures surface as the RuntimeException thrown by
            // CheckForError.
            return 0;
        }

    }
}
