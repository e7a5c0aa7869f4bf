/**
 * Packet instances represent both incoming and outgoing packets of data.
 */
public final class Packet {
    /* The 1-byte code used to distinguish one type of packet from another. */
    public Byte header;

    /* Set on construction; a packet without a header that does not have this set gets an expiry time. */
    public final boolean expires;

    /* Timestamp after which the packet expires, or null. */
    public Long expiryTime;

    /* Flag indicating whether the packet has already been retried. */
    public boolean retried = false;

    /* This field denotes whether an acknowledgement is required for this packet or not. */
    public Boolean ack;

    /* The payload field contains application level data. */
    public byte[] payload;

    /* The raw data of the packet. */
    public byte[] data;

    /* The length of the incoming packet's data. */
    public int rawLength;

    /**
     * expiryTime is null for any packet with a header or with expire set; otherwise it is 120000
     * ms after construction.
     */
    public Packet(Byte command, boolean expire) {
        header = command;
        expires = expire;
        // two minutes from now
        expiryTime = command == null && !expire?
            new Long(System.currentTimeMillis() + ((long) 1000 * 60 * 2)):
            null;
    }

    /**
     * Retrieves the first byte of the packet's data.
     *
     * @return the first byte of the data, or zero if there is none.
     */
    public final byte firstByte() {
        // A real zero first byte cannot be told apart from missing data.
        if (this.data == null || this.data.length <= 0) return 0;
        return this.data[0];
    }
    public final int getPayloadLength() {
        // A null payload counts as length 0.
        if (payload == null) return 0;
        else return payload.length;
    }
}
