/*
 * Checks the frame BitBangPort writes for one byte by recording every value passed to DIOset on a
 * three-line output, then checks that a second port's frame opens the same way.
 */
package device;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import SPI.BitBangPort;

public class BitBangPortTest {

    /** Records each value written to its lines. */
    static class RecordingOutput extends DigitalChannel.DigitalOutputChannel {
        final List<Integer> values = new ArrayList<>();

        RecordingOutput(String lines) {
            super(lines, new Task("DO" + lines.replace("/", "")));
        }

        @Override
        public int DIOset(int value) {
            values.add(value);
            return super.DIOset(value);
        }
    }

    @Test
    public void sendsAFrameAndEachPortConfiguresItsOwnChannel() {
        new NiDevice("Dev1");
        RecordingOutput first = new RecordingOutput("Dev1/port0/line0:2");
        new BitBangPort(first).sendData(Collections.singletonList((byte) 0xA5));
        // Each bit takes three writes, 4, 6, 0 for a 1 and 0, 2, 0 for a 0, most significant
        // first, so 0xA5 is 10100101. The frame opens with 1, 1, 0 and closes with 1.
        assertEquals(Arrays.asList(1, 1, 0,
                4, 6, 0, 0, 2, 0, 4, 6, 0, 0, 2, 0, 0, 2, 0, 4, 6, 0, 0, 2, 0, 4, 6, 0,
                1), first.values);

        RecordingOutput second = new RecordingOutput("Dev1/port1/line0:2");
        new BitBangPort(second).sendData(Collections.singletonList((byte) 0));
        // Only the opening writes are compared.
        assertEquals(Arrays.asList(1, 1, 0), second.values.subList(0, 3));
    }
}
