/*
 * Contract for sending a list of bytes out over a port.
 */
package SPI;

import java.util.List;

public interface Port {

    void sendData(List<Byte> data);
}
