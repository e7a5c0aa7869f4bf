/**
 * Holds a byte array, an int count and a label, all public and mutable.
 */
public final class Frame {
    
    public byte[] data;
    public int count;
    public String label;
    
    public Frame( byte[] data, int count, String label ) {
        this.data = data;
        this.count = count;
        this.label = label;
    }
}
