/** Container for data with a name. */
public final class Payload {
    public byte[] data;
    public String name;
    public int size;
    
    public Payload( byte[] data, String name, int size ) {
        this.data = data;
        this.name = name;
        // size is stored separately and never checked against data.length.
        this.size = size;
    }
}
