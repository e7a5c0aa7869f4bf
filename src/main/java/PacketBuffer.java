/**
 * PacketBuffer is a substitute for the {@link java.nio.ByteBuffer} class, which is absent in JavaME.
 * With bigEndian set, multi-byte values are stored with the lowest byte first.
 */
public final class PacketBuffer {
    public int limit;
    private int capacity;
    public int position;
    public byte[] bytes;
    private boolean bigEndian;

    /** Allocates a zero-filled buffer with bigEndian off. */
    public static final PacketBuffer allocate(int length) {
        return allocateWithOrder(length, false);
    }

    /* Allocates a zero-filled buffer with the given byte order flag. */
    public static final PacketBuffer allocateWithOrder(int capacity, boolean IS_BIGENDIAN) {
        /* Negative sizes are treated as unsigned shorts below -128, else as unsigned bytes. */
        if (capacity < -128) { capacity = (capacity & 0xffff); } // shorts
        else if (capacity <        0) { capacity = (capacity &   0xff); } // bytes

        byte[] array = new byte[capacity];
        return new PacketBuffer(array, IS_BIGENDIAN);
    }

    /** Wraps an existing byte array into a new buffer with bigEndian off.
     *  Modifying the buffer's contents will modify the underlying array! */
    public static final PacketBuffer wrap(byte[] array) {
        return new PacketBuffer(array, false);
    }

    /** Wraps an existing byte array into a new buffer with bigEndian set.
     *  Modifying the buffer's contents will modify the underlying array! */
    public static final PacketBuffer wrapBigEndian(byte[] array) {
        return new PacketBuffer(array, true);
    }

    private PacketBuffer(byte[] array, boolean IS_BIGENDIAN) {
        this.limit = array.length;
        this.capacity = array.length;
        this.position = 0;
        this.bytes = array;
        this.bigEndian = IS_BIGENDIAN;
    }
    /**
     * Counted against capacity; limit is public but is never consulted by reads or writes.
     */
    private int remaining() { return capacity - position; }
    public final boolean hasRemaining() {
        return this.remaining() > 0;
    }
    public final PacketBuffer setPosition(int pos) {
        // pos may equal capacity, which leaves nothing remaining.
        if (pos < 0 || pos > this.capacity) throw new IllegalArgumentException();
        this.position = pos;
        return this;
    }
    /**
     * No bounds check; an out-of-range position only fails at the next read or write with
     * ArrayIndexOutOfBoundsException.
     */
    public final int skip(int count) { this.position += count; return this.position; }
    public final byte[] array() { return this.bytes; }

    /* Reads the byte at the current position and advances it. */
    public final byte readByte() { return bytes[position ++]; }

    /**
     * Fills the given array with bytes read from the current position.
     */
    public final PacketBuffer readBytes(byte[] buf) {
        for (int i = 0; i < buf.length; i ++) buf[i] = readByte();
        return this;
    }
    public final byte[] readRemaining() {
        byte[] copy = new byte[remaining()];
        readBytes(copy);
        return copy;
    }
    public final short getShortAt(int index) {
        // Bytes {0x34, 0x12} give 0x1234 with bigEndian set and 0x3412 without it.
        if (bigEndian) return (short) ((bytes[index] & 0xFF) + (bytes[++ index] << 8));
        else return (short) ((bytes[index] << 8) + (bytes[++ index] & 0xFF));
    }
    public final short readShort() {
        // The old position is read, and then skip moves it one further, two bytes in all.
        short result = getShortAt(position ++);
        skip(1);
        return result;
    }

    /* Writes a byte at the current position and advances it. */
    public final PacketBuffer writeByte(byte b) { bytes[position ++] = b; return this; }

    /* Writes all bytes of the source, starting at the current position. */
    public final PacketBuffer writeBytes(byte[] source) { for (int i = 0; i < source.length; i ++) writeByte(source[i]); return this; }

    public final PacketBuffer writeShort(short value) {
        // Writes position and position+1; skip then leaves position after both bytes.
        if (bigEndian) { bytes[position++] = (byte) (value);
                         bytes[position] = (byte) (value >> 8); }
        else           { bytes[position++] = (byte) (value >> 8);
                         bytes[position] = (byte) (value); }
        skip(1);
        return this;
    }
    
    /**
     * Stores a value of byteSize bytes at the current position;
     * bytes beyond the fourth are written as zero.
     *
     * @param value the value to be stored.
     */
    public final PacketBuffer writeUnsigned(int value, int byteSize) {
        // Only the low byteSize bytes are kept; 0x01020304 with size 2 and bigEndian off writes 03
        // 04. Shifts above 24 give 0 because Java uses only the low 5 bits of an int shift, so a
        // shift by 32 would repeat the lowest byte.
        int iStart = position;
        for (int i = 0; i < byteSize; i++) {
            byte el = (byte)(value >> (8 * (bigEndian? i : byteSize - (i + 1))));
            if (8 * (bigEndian? i : byteSize - (i + 1)) > 24) el = 0;
            bytes[iStart + i] = el;
        }
        skip(byteSize);
        return this;
    }

    /**
     * Retrieves an unsigned value of byteSize from the bytes array, at the position specified.
     *
     * @param index the index of the value's first byte.
     * @param byteSize the total number of bytes involved.
     *
     * @return the extracted value.
     */
    public final int readUnsigned(int index, int byteSize) {
        // Does not move position. A 4-byte value with the top bit set comes out negative, and
        // bytes past the fourth add nothing.
        int sum = 0;
        for (int i = 0; i < byteSize; i++) {
            sum += (8 * (bigEndian? i : byteSize - (i + 1)) > 24 ?
                    0 :
                    ((bytes[index + i] & 0xff) << (8 * (bigEndian? i : byteSize - (i + 1)))));
        }
        return sum;
    }

    public final int readInt(int size) {
        // Advances position by size.
        int result = readUnsigned(position, size);
        skip(size);
        return result;
    }
}
