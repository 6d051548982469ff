/*
 * Builds count UDP datagrams to one address and port. Each holds a little-endian header with the
 * packet's index, a zero int and the given UUID, padded with random bytes up to the requested
 * size.
 */
package speedtest;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class TestPacketBuilder {

    private final int count;
    private final int packetSize;
    private final InetAddress address;
    private final int port;
    private final UUID uuid;

    public TestPacketBuilder(int count, int packetSize, InetAddress address, int port, UUID uuid) {
        this.count = count;
        this.packetSize = packetSize;
        this.address = address;
        this.port = port;
        this.uuid = uuid;
    }

    public List <DatagramPacket> build() {

        //Packet header should occupy 22 bytes and UDP header another 8 bytes.
        final int HEADER_SIZE = 22;
        final int UDP_HEADER_SIZE = 8;

        // packetSize counts the 8-byte UDP header, so the payload is packetSize minus 8. The 22
        // header bytes are 2 for the index, 4 for the int and 16 for the UUID.
        if (packetSize < HEADER_SIZE + UDP_HEADER_SIZE) {
            throw new IllegalArgumentException("packetSize (" + packetSize + ") < HEADER_SIZE + UDP_HEADER_SIZE");
        }

        byte[] buf = new byte[0];
        if (packetSize > HEADER_SIZE + UDP_HEADER_SIZE) {
            // The filler is generated once and shared by every packet: packetSize 100 gives 70
            // random bytes and a 92-byte payload.
            buf = new byte[packetSize - HEADER_SIZE - UDP_HEADER_SIZE];
            new Random().nextBytes(buf);
        }

        List <DatagramPacket> datagramPackets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The index is cast to short, so above 32767 it wraps to negative values.
            ByteBuffer byteBuffer = ByteBuffer
                    .allocate(packetSize - UDP_HEADER_SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) i)
                    .putInt(0)
                    .put(UuidConverter.toBytes(uuid));

            if (buf.length > 0) {
                byteBuffer.put(buf);
            }

            byte[] byteArray = byteBuffer.array();
            DatagramPacket datagramPacket = new DatagramPacket(
                    byteArray,
                    byteArray.length,
                    address,
                    port
            );
            datagramPackets.add(datagramPacket);
        }
        return datagramPackets;

    }


}
