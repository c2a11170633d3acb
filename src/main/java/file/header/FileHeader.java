package file.header;

import java.nio.ByteBuffer;

public class FileHeader {
    public byte[] data;

    public FileHeader(byte[] data) {
        this.data = data;
    }

    public int readInt136() {
        // ByteBuffer reads big-endian, and data must hold at least 140 bytes.
        return ByteBuffer.wrap(data, 136, 4).getInt();
    }


    public long readLong56() {
        return ByteBuffer.wrap(data, 56, 8).getLong();
    }

    public long readLong8() {
        return ByteBuffer.wrap(data, 8, 8).getLong();
    }
}
