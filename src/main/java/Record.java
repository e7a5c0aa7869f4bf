/**
 * Holds an int code, two byte-array keys, a count and trailing bytes; the constructor's data
 * argument is stored as tail.
 */
public final class Record {
    
    public int code;
    public byte[] keyA;
    public int count;
    public byte[] keyB;
    public byte[] tail;
    
    public Record( int code, byte[] keyA, int count, byte[] keyB, byte[] data ) {
        this.code = code;
        this.keyA = keyA;
        this.count = count;
        this.keyB = keyB;
        this.tail = data;
    }
}
