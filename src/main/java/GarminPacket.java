/**
 * One Garmin link packet to or from the PND: the Garmin packet id and the body,
 * which is in Garmin's byte order (lowest byte first).
 */
public final class GarminPacket {
    public final byte type;
    public final PacketBuffer body;

    public GarminPacket( byte type, PacketBuffer body ) {
        this.type = type;
        this.body = body;
    }

    /** A received frame; its checksum is not kept. */
    public GarminPacket( byte type, PacketBuffer body, byte checksum ) {
        this( type, body );
    }

    /**
     * @return true for an ACK or NAK, which is sent without waiting for an answer
     */
    public final boolean isReply() {
        return type == 6 || type == 21;
    }

    /**
     * @return true for the FMI enable request, whose answer tells if the PND is connected
     */
    public final boolean isSuccess() {
        return type == (byte) -95 && body.bytes.length == 2 && body.getShortAt( 0 ) == 0;
    }
}
