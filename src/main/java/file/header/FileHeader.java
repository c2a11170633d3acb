/*
 * Reads big-endian numbers from fixed offsets in a raw byte array: a 4-byte int at 136 and 8-byte
 * longs at 56 and 8.
 */
package file.header;

import java.nio.ByteBuffer;

public class FileHeader {
    public byte[] data;

    public FileHeader(byte[] data) {
        this.data = data;
    }

    public int getDropPercent() {
        return ByteBuffer.wrap(data, 136, 4).getInt();
    }


    public long getRxCount() {
        return ByteBuffer.wrap(data, 56, 8).getLong();
    }

    public long getTxCount() {
        return ByteBuffer.wrap(data, 8, 8).getLong();
    }
}
