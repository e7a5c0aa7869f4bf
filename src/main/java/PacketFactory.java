/**
 * Builds the Fleet Management Interface (FMI) packets sent to the PND. Every FMI packet is
 * Garmin packet type 161 whose body starts with the 2-byte FMI packet id; numbers are lowest
 * byte first, times are seconds since 1989-12-31 00:00 UTC and texts are null-terminated.
 */
public final class PacketFactory {
    /** Seconds from 1970-01-01 to 1989-12-31, the start of Garmin time. */
    private static final int GARMIN_EPOCH = 631065600;

    /**
     * Builds an FMI packet holding only the given FMI packet id.
     */
    public static final GarminPacket buildCommand( final short id ) {
        return new GarminPacket( (byte) -95, PacketBuffer.allocateWithOrder( 2, true ).writeShort( id ) );
    }

    /**
     * Builds an open text message (0x0021) from the time and text of the given target.
     */
    public static final GarminPacket buildNameRequest( final Target target ) {
        final byte[] text = toText( target.host );
        final PacketBuffer body = allocate( (short) 0x0021, target.endpoint, text.length );
        return new GarminPacket( (byte) -95, body.writeBytes( text ) );
    }

    /**
     * Builds a text message with an OK button (0x0022) or a yes/no text message (0x0023),
     * as given by the record's length, carrying the record's 16-byte message id.
     */
    public static final GarminPacket buildNameRequest( final Packet3 record ) {
        final byte[] text = toText( record.error );
        final PacketBuffer body = allocate( record.length, record.ack, 20 + text.length );
        body.writeByte( (byte) 16 ).writeUnsigned( 0, 3 );
        final byte[] messageId = new byte[ 16 ];
        final byte[] reply = record.reply.getBytes();
        System.arraycopy( reply, 0, messageId, 0, Math.min( reply.length, messageId.length ) );
        return new GarminPacket( (byte) -95, body.writeBytes( messageId ).writeBytes( text ) );
    }

    /**
     * Builds a stop (0x0101) at the position the gateway sent, with its unique id and text.
     */
    public static final GarminPacket buildExtendedNameRequest( final AddressedPacket stop ) {
        final byte[] text = toText( stop.name );
        final PacketBuffer body = allocate( (short) 0x0101, stop.endpoint, 12 + text.length );
        body.writeBytes( reversed( stop.payload ) ).writeBytes( reversed( stop.extra ) );
        body.writeUnsigned( stop.sequence, 4 );
        return new GarminPacket( (byte) -95, body.writeBytes( text ) );
    }

    /** Allocates a body for the FMI id, the time and the given number of bytes after them. */
    private static PacketBuffer allocate( final short id, final EpochClock time, final int size ) {
        return PacketBuffer.allocateWithOrder( 6 + size, true ).writeShort( id )
            .writeUnsigned( time.seconds - GARMIN_EPOCH, 4 );
    }

    /** The text, at most 199 characters, with its null terminator. */
    private static byte[] toText( final String text ) {
        return new StringBuffer( StringUtil.truncate( text, 199 ) ).append( '\0' ).toString().getBytes();
    }

    /** The four bytes in reverse order. */
    private static byte[] reversed( final byte[] value ) {
        return new byte[] { value[ 3 ], value[ 2 ], value[ 1 ], value[ 0 ] };
    }
}
