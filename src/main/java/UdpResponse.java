/**
 * One stored reply: its packet type, its local receive time in milliseconds, and an optional
 * numeric payload.
 */
public final class UdpResponse
{
    public final byte        type;

    public final long        timestamp;

    public final Integer payload;

    public UdpResponse(final byte type, final long timestamp, final Integer payload) {
        this.type = type;
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
