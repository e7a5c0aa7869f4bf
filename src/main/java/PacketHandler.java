/**
 * Passes each FMI packet that the PND sends on to the gateway, wrapped in a Garmin wrapper packet.
 */
public final class PacketHandler {

    public static final void handle( final GarminPacket packet ) {
        final byte[] fmi = packet.body.bytes;
        final Packet garmin = new Packet( new Byte( packet.type ), true );
        Packet2.encodeHeader( packet.type, fmi.length, garmin );
        garmin.payload = fmi;
        GpsTracker.instance.enqueuePacket( Packet2.wrapPacket( garmin ) );
    }
}
