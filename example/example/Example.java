package example;

import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import SPI.BitBangPort;
import device.AnalogInputChannel;
import device.AnalogOutputChannel;
import device.DigitalChannel;
import device.NiDevice;

/**
 * Runs every job of the library on one board. Arguments: board, volts for ao0, then the bytes
 * to send over SPI, in hex.
 */
public class Example {

    public static void main(String[] args) {
        System.out.println("Boards: " + Arrays.toString(NiDevice.getDeviceNames()));
        // With no arguments this throws ArrayIndexOutOfBoundsException; NiDeviceTest expects a
        // board that is not listed to be refused.
        NiDevice device = new NiDevice(args[0]);
        System.out.println("Opened " + args[0]);

        DigitalChannel.DigitalOutputChannel spiLines = device.createDigitalOutput("port0", "line0:7");
        DigitalChannel.DigitalInputChannel spiRead = device.createDigitalInput("port0", "line0:2");
        AnalogOutputChannel.DCAnalogChannel ao0 = device.createDCAnalogChannel("ao0");
        AnalogOutputChannel.BufferedAnalogChannel ao1 = device.createBufferedAnalogChannel("ao1");
        AnalogInputChannel ai0 = device.createAnalogInput("ai0");
        AnalogInputChannel ai1 = device.createAnalogInput("ai1");
        System.out.println("Created port0/line0:7, port0/line0:2, ao0, ao1, ai0 and ai1");

        // The buffer is left at its end: setData takes the sample count from its position.
        ao1.setData(DoubleBuffer.allocate(4).put(new double[]{0.0, 1.0, 0.0, -1.0}), 1000);
        // Must follow setData: NiDeviceTest expects starting a buffered channel that has no data
        // to fail with "Channel is not ready".
        device.start();
        System.out.println("Started, with a 4-sample waveform on ao1 at 1000 Hz");

        List<Byte> bytes = new ArrayList<>();
        // Bytes start at args[2]. Each is parsed as hex and cast to byte, so "a5" gives 165,
        // stored as -91, and "1ff" keeps only its low eight bits and ends as -1.
        for (int i = 2; i < args.length; i++) {
            bytes.add((byte) Integer.parseInt(args[i], 16));
        }
        new BitBangPort(spiLines).sendData(bytes);
        System.out.println("Sent " + bytes.size() + " bytes over SPI; port0/line0:2 reads " + spiRead.DIOget());

        ao0.setData(Double.parseDouble(args[1]));
        System.out.println("ai0 reads " + Arrays.toString(ai0.read(3)));
        System.out.println("ai1 reads " + Arrays.toString(ai1.read(6)));

        device.stop();
        device.clear();
        System.out.println("Stopped and cleared");
    }
}
