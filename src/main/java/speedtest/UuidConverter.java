/*
 * Serialises a UUID to 16 bytes, with its first three fields little-endian and the last eight
 * bytes big-endian.
 */
package speedtest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class UuidConverter {

    public static byte[] toBytes(UUID uuid) {
        ByteBuffer uuidBuf = ByteBuffer.wrap(new byte[16]);
        ByteBuffer longBuf = ByteBuffer.wrap(new byte[8]);
        // Rewinding lets the reads start at byte 0. High bits 0011223344556677 yield 33 22 11 00
        // 55 44 77 66.
        longBuf.putLong(uuid.getMostSignificantBits()).rewind();
        uuidBuf
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(longBuf.getInt())
                .putShort(longBuf.getShort())
                .putShort(longBuf.getShort())
                .order(ByteOrder.BIG_ENDIAN)
                .putLong(uuid.getLeastSignificantBits());
        return uuidBuf.array();
    }
}
