package SPI;

import device.DigitalChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives chip select, clock and data as bits of one digital output value, stepping them in
 * software.
 */
public class BitBangPort implements Port {

    private final DigitalChannel.DigitalOutputChannel channel;
    private int CS_bit = 1;
    private int CLK_bit = 2;
    private int DATA_bit = 4;
    /**
     * Set once this port has driven its channel to the initial chip-select level.
     */
    private boolean configured = false;

    public BitBangPort(DigitalChannel.DigitalOutputChannel channel){
        this.channel = channel;
    }

    @Override
    public void sendData(List<Byte> data){
        // The first send drives chip select high before the frame starts.
        if (!configured){
            configure();
        }
        try {
            sendSequence(buildOutputSequence(data));
        } catch (InterruptedException e) {
            // An interrupted send is only printed, so a frame can stop partway with lines left at
            // any level.
            e.printStackTrace();
        }
    }

    //Create the sequence of output value (one value being an int corresponding to a CS_bit, CLK_bit, Data_bit configuration
    private List<Byte> buildOutputSequence(List<Byte> data){
        List<Byte> sequence = new ArrayList<>();
        // Each frame starts with chip select high, then all lines low before the first bit.
        sequence.add((byte) CS_bit);
        sequence.add((byte) 0);

        for (Byte b : data)
        {
            // Bits go out most significant first. For 0xA5 the data values are 4,0,4,0,0,4,0,4.
            for (int i = 7; i >=0; i--)
            {
                //we send each bit one by one
                int bit = (b >> i) & 1;
                // Data is set one step before the clock rises, so it is stable on the rising edge.
                sequence.add((byte) ((bit == 1) ? DATA_bit : 0)); //set data
                sequence.add((byte) (((bit == 1) ? DATA_bit : 0 ) | CLK_bit)); //clock hi
                sequence.add((byte) 0); //clk back to lo
            }
        }
        // Chip select goes high again after the last bit, ending the frame.
        sequence.add((byte) CS_bit);

        return sequence;
    }

    private void sendSequence(List<Byte> data) throws InterruptedException {
        for (Byte b : data) {
            channel.DIOset(b);
            // Each step takes at least 1 ms, so a byte takes about 24 ms plus 3 ms of framing.
            Thread.sleep(1); //Wait 1 ms between each output
        }
    }

    //Configure the channel appropriately
    private void configure(){
        channel.DIOset((byte) CS_bit);
        configured = true;
    }

}
