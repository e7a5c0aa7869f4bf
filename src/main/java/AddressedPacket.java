/**
 * Adds an int sequence to Util; Util's constructor stores data as payload, au as extra and message
 * as name.
 */
public final class AddressedPacket extends Util {
    public int sequence;

    public AddressedPacket( EpochClock endpoint, int sequence, byte[] data, byte[] au, String message ) {
        super( endpoint, data, au, message );
        this.sequence = sequence;
    }
}
