import java.util.Enumeration;
import java.util.Vector;

public final class Packet3 {
    public EpochClock ack;
    public String reply;
    public String error;
    public short length;
    
    public Packet3( short length, 
        EpochClock expires, String reply, String error ) {
        this.length = length;
        // The expires argument is stored in the field named ack.
        this.ack = expires;
        this.reply = reply;
        this.error = error;
    }
    
    public Packet3() {}
    
    /**
     * Builds the header for any command packet based on the
     * given parameters. The data array in the command is set via this method.
     * @param command the command to set the header values on
     * @param code the Packet function code
     * @param sequence the Packet sequence identifier
     * @param appendResendFlag set this to true to append the hardware id to the header
     */
    public static void buildHeader( final byte code, final byte sequence, final boolean appendResendFlag, final Packet command ) {
        // There are two header bytes, plus three for the hardware id when the flag is set; a
        // 3-byte field holds at most 16,777,215.
        PacketBuffer stream = PacketBuffer.allocateWithOrder( (appendResendFlag) ? 5 : 2, false );
        
        stream.writeByte( code ).writeByte( sequence );
        if( appendResendFlag == true ) {
            stream.writeUnsigned( ConfigManager.getInt( "hardware.id" ), 3 );
        }
        // This replaces data with the header alone; payloads are kept separately in payload.
        command.data = stream.bytes;
    }
    
    /**
     * Creates a new status packet and sets the specific header bytes.
     * The data array of the Packet command is set.
     * @param code the second header byte
     */
    public static Packet createStatusPacket( final byte code ) {
        Packet command = new Packet( null, false );
        buildHeader( (byte)1, code, true, command );
        return command;
    }
    
    /**
     * Creates a new packet and sets the specific header bytes and the payload.
     * The payload is the given text followed by a null terminator; a null text
     * is sent as an empty string. The data array of the Packet command is set.
     * @param code the packet function code to use
     * @param sub1 the second header byte
     * @param text the text to put in the payload
     */
    public static Packet createStringPacket( final byte code, final byte sub1, String text ) {
        Packet command = new Packet( null, false );
        buildHeader( code, sub1, true, command );
        // A null text still yields a payload of one terminator byte.
        if( text == null ) text = "";
        // getBytes uses the platform charset, while readString maps each byte to one char, so only
        // single-byte text round-trips.
        command.payload = new StringBuffer( text ).append( '\0' ).toString().getBytes();
        return command;
    }  
    
    /**
     * Builds an aggregate BLOCK packet of all the packets in the given list.
     * The packets are presumed to share the same version and payload length; the
     * expiry of the first packet is used for the aggregate. The aggregate is only
     * marked as retried if all the given packets are.
     * @param blocks the packets containing the data for the blocks to create the Packet with
     * @return the aggregate Packet
     */
    public static Packet createBlockPacket( final Vector blocks ) {
        // we presume that the packets are homogenous, i.e. all the same version and length
        Packet block = (Packet)blocks.firstElement();
        // firstElement throws NoSuchElementException on an empty Vector, so callers must pass at
        // least one packet.
        final byte version = block.firstByte();
        final int size = block.getPayloadLength();
        final int count = blocks.size();
        if( Log.isDebugEnabled() ) {
            Log.debug( new StringBuffer( "Creating BLOCK packet of " )
                .append( count )
                .append( " subpackets" ).toString() );
        }

        // 25 sub-packets of 16 bytes need 2 + 25 * 16 = 402 bytes; only lengths up to 255 fit the
        // size byte.
        PacketBuffer stream = PacketBuffer.allocateWithOrder( 2 + (size * count), false );
        stream.writeByte( version ).writeByte( (byte)size );
        
        // append the payloads of all the packets
        boolean resend = true;
        Packet command;
        for( Enumeration e = blocks.elements(); e.hasMoreElements(); ) {
            Packet sub = (Packet)e.nextElement();
            // Each payload is written whole and must be exactly size bytes to fill the buffer
            // computed above.
            stream.writeBytes( sub.payload );
            if( sub.retried == false ) resend = false;
        }
        
        byte sequence = GpsTracker.instance.nextSequence();
        command = new Packet( new Byte( sequence ), block.expires );
        buildHeader( (byte)64, sequence, true, command );
        command.payload = stream.bytes;
        command.retried = resend;
        
        return command;
    }
       
    /**
     * Creates a new text packet. If the given string is not null it is
     * sent as the null-terminated payload.
     * The data array of the Packet command is set.
     * @param text the text to put in the text message
     */
    public static Packet createTextPacket( String text ) {
        byte sequence = GpsTracker.instance.nextSequence();
        Packet command = new Packet( new Byte( sequence ), true );
        
        buildHeader( (byte)3, sequence, true, command );
        // A null text leaves payload unset, whereas createStringPacket still sends a lone
        // terminator.
        if( text != null ) {
            command.payload = new StringBuffer( text ).append( '\0' ).toString().getBytes();
        }
        
        return command;
    }
    
    /**
     * Creates the version number Packet.
     */
    public static Packet createVersionPacket() {
        byte sequence = GpsTracker.instance.nextSequence();
    	Packet command = new Packet( new Byte( sequence ), false );
    	buildHeader( (byte)7, sequence, true, command );
    	String version = (String)ConfigManager.getProperty( "app.version" );
    	command.payload = new StringBuffer( version ).append( '\0' ).toString().getBytes();
    	return command;
    }
    
    /**
     * Creates a packet to request the time.
     */
    public static Packet createRtcPacket() {
        Packet command = new Packet( new Byte( (byte)0 ), false );
        // Sequence 0 is both the identity and the header byte; the default 180 minutes puts the
        // expiry 10,800,000 ms ahead.
        buildHeader( (byte)11, (byte)0, true, command );
        // expires after the configured reset interval (in minutes)
        command.expiryTime = new Long( System.currentTimeMillis() 
            + Util.toUnsignedLong( ConfigManager.getInt( "rtc.reset-interval" ) * 60*1000 ) );
        return command;
    }
    
    /**
     * Reads a string from the given stream and returns it.
     * Bytes are read up to and including a null terminator, which is not
     * part of the returned string.
     * @param input the PacketBuffer to read from
     * @return the string read, or an empty string if no string present
     */
    public static String readString( final PacketBuffer input ) {
        StringBuffer sb = new StringBuffer();
        // Reading stops at the first zero byte; bytes above 0x7F sign-extend into chars from
        // 0xFF80 up.
        for( byte b = 0; (b = input.readByte()) != 0; ) {
            sb.append( (char)b );
        }
        return sb.toString();
    }
    
    /**
     * Reads a name response from the server and places it in a ParsedMessage.
     * The supplied command response is parsed after its header, and a structure
     * containing the name is returned so it can be examined outside of this method.
     */
//    cmd sequence name
    public static ParsedMessage readNameResponse( final PacketBuffer input ) {
        // readHeader consumes five bytes, the same layout that buildHeader writes with the
        // hardware id.
        ParsedMessage server = readHeader( input );
        server.strings = new String[] { 
            readString( input )  };
        return server;
    }
    
    /**
     * Reads a server response from the server and places it in a ParsedMessage.
     * The supplied command response is processed and then parsed out for the
     * addresses and ports, and a structure containing the values 
     * is returned so it can be examined outside of this method.
     * The values are also logged when debug logging is enabled.
     */
    /*
     cmd sequence iptype primary-ip(4) primary-port secondary-ip(4) secondary-port apnname 
     */
    public static ParsedMessage readServerAddresses( final PacketBuffer input ) {
        ParsedMessage addresses = readHeader( input );
        byte[] ip = new byte[ 4 ];
        // Reads follow the layout above; reusing ip works because each address becomes text before
        // the next read.
        input.readBytes( ip ); addresses.strings = new String[ 3 ]; addresses.shortValues = new short[ 2 ]; 
        addresses.strings[ 0 ] = Util.ipToString( ip );
        if( Log.isDebugEnabled() ) {
            Log.debug( new StringBuffer( "PRIMARY IP:     " )
                .append( addresses.strings[ 0 ] ).toString() );
        }
        // Ports are read as signed shorts; masking with 0xFFFF logs 54320 instead of -11216.
        addresses.shortValues[ 0 ] = input.readShort();
        if( Log.isDebugEnabled() ) {
            Log.debug( new StringBuffer( "PRIMARY PORT:   " )
                .append( addresses.shortValues[ 0 ] & 0xFFFF ).toString() );
        }
        input.readBytes( ip ); 
        addresses.strings[ 1 ] = Util.ipToString( ip );
        if( Log.isDebugEnabled() ) {
            Log.debug( new StringBuffer( "SECONDARY IP:   " )
                .append( addresses.strings[ 1 ] ).toString() );
        }
        addresses.shortValues[ 1 ] = input.readShort();
        if( Log.isDebugEnabled() ) {
            Log.debug( new StringBuffer( "SECONDARY PORT: " )
                .append( addresses.shortValues[ 1 ] & 0xFFFF ).toString() );
        }
        // The APN is still read so the stream position ends after the whole message.
        addresses.strings[ 2 ] = readString( input );
        if( Log.isDebugEnabled() ) {
            Log.debug( new StringBuffer( "APN (IGNORED):  " )
                .append( addresses.strings[ 2 ] ).toString() );
        }
        return addresses;
    }
    
    /**
     * Reads a header from the given PacketBuffer.
     */
    public static ParsedMessage readHeader( PacketBuffer input ) {
    	ParsedMessage server = new ParsedMessage();
        input.readByte(); // skipped
        server.type = input.readByte();
        server.value = input.readInt( 3 );
        return server;
    }
    
    /**
     * Creates a generic flag packet under the given type.
     * @param type the status type to use
     * @param confirm set to true if the response requires to be confirmed
     * @param queue set to true if the packet is to be queued
     * @return the Packet which contains this flag packet
     */
    public static Packet createFlagPacket( final byte type, boolean confirm, boolean queue ) {
        Packet command = new Packet( new Byte( type ), queue );
        buildHeader( (byte)4, type, true, command );
        command.retried = confirm;
        return command;
    }
    
    /**
     * Builds a location packet based on the given information and the given command.
     */
    public static void buildLocationPacket( final Packet packet, 
            final DateTime dt, final double latitude, final double longitude, byte speed, 
            final boolean valid, final short heading, byte cumulative, byte badCount, 
            final byte alertSpeed, final boolean isAlert, final boolean isMotion, final boolean isDwell, 
            final boolean inputOne, final boolean inputTwo, final boolean inputThree, final boolean outputOne, final boolean outputTwo ) {
    	PacketBuffer stream = PacketBuffer.allocateWithOrder( 16, false );
    	int head = (heading & 0xFFFF); // heading is unsigned short
        int day = DeviceCommands.dayNumber( dt.getMonth(), dt.getDay(), dt.getYear() );
        int hour = dt.getHour();
        int min = dt.getMinute();
        int sec = dt.getSecond();
        // the high bit of the seconds byte flags a heading above 255
        sec = (head <= 255) ? (sec & 0x3F) : (sec | 0x80);
        if( latitude < 0 )  { 
        	// Minutes fit in 6 bits, leaving bits 7 and 6 for the hemisphere flags; zero latitude
        	// counts as north and zero longitude as west.
        	min |= 0x80; // southern latitude flag
        }
        if( longitude > 0 ) { 
        	min |= 0x40; // eastern longitude flag
        }
        if( valid == true ) {
        	// The valid flag shares the speed byte, so speed must stay within 0-127.
        	speed |= 0x80;
        }
        // Day number 300 goes out as 44 with the hour's high bit set; hours 0-23 leave that bit
        // free.
        if( day > 255 ) { // if the day does not fit in a byte flag it in the hour
        	hour |= 0x80;
        	day -= 0xFF + 1;
        }
        
        // coordinates are sent as absolute values in millionths of a degree (the sign is in the minute byte);
        // the low nibble of the latitude's top byte is packed into the high nibble of loc[ 3 ]
        byte[] llat = new byte[ 4 ];
        byte[] llon = new byte[ 4 ];
        byte[] loc = new byte[ 7 ];
        // For example, 40.5 degrees gives 40,500,000 = 0x0269FB20. The limits of 90 and 180
        // degrees give 0x055D4A80 and 0x0ABA9500, so each top byte fits in four bits.
        int lat = (int)(Util.abs( latitude ) * 1000000.00);
        llat[ 0 ] = (byte)( lat >> 24 ); 
        llat[ 1 ] = (byte)( lat >> 16 ); 
        llat[ 2 ] = (byte)( lat >>  8 ); 
        llat[ 3 ] = (byte)( lat >>  0 );
        int lon = (int)(Util.abs( longitude ) * 1000000.00);
        llon[ 0 ] = (byte)( lon >> 24 );
        llon[ 1 ] = (byte)( lon >> 16 );
        llon[ 2 ] = (byte)( lon >>  8 );
        llon[ 3 ] = (byte)( lon >>  0 );
        
        byte shift = (byte)(llat[ 0 ] << 4);
        loc[ 0 ] = llat[ 1 ];
        loc[ 1 ] = llat[ 2 ];
        loc[ 2 ] = llat[ 3 ];
        // loc[3] carries the latitude's top nibble in its high half and the longitude's top byte
        // in its low half.
        loc[ 3 ] = llon[ 0 ]; loc[ 3 ] |= shift;
        loc[ 4 ] = llon[ 1 ];
        loc[ 5 ] = llon[ 2 ];
        loc[ 6 ] = llon[ 3 ];
        
        byte inputs = (byte)((isAlert == true) ? 1 : 0);
        inputs = (byte)((isMotion == true) ? inputs | 2 : inputs);
        inputs = (byte)((isDwell == true) ? inputs | 4 : inputs);
        inputs = (byte)((inputOne == true) ? inputs | 8 : inputs);
        inputs = (byte)((inputTwo == true) ? inputs | 16 : inputs);
        inputs = (byte)((inputThree == true) ? inputs | 32 : inputs);
        inputs = (byte)((outputOne == true) ? inputs | 64 : inputs);
        inputs = (byte)((outputTwo == true) ? inputs | 128 : inputs);
        
        // compress the cumulative value into the low nibble (15 if unavailable or above 98)
        if( cumulative > 98 || cumulative == (byte)255 ) {
            cumulative = (byte)0x0F; 
        } else {
            cumulative = (cumulative > 32) ?  (byte)0x0E
                : (cumulative > 8)  ? (byte)((cumulative / 3) + 3) 
                : (cumulative > 5)  ? (byte)0x06 : cumulative;
        }
        // note that only 4 bits are allowed in the high nibble
        badCount = (byte)Math.min( badCount, 15 );
        byte sats = (byte)(badCount << 4);
        sats = (byte)(sats | cumulative);
        
        // Sixteen bytes in order: day, hour, minute, second, seven location bytes, speed, heading
        // low byte, inputs, sats, alert speed.
        stream.writeByte( (byte)day  );
        stream.writeByte( (byte)hour );
        stream.writeByte( (byte)min  );
        stream.writeByte( (byte)sec  );
        stream.writeBytes( loc  );
        stream.writeByte( speed );
        stream.writeByte( (byte)head );
        stream.writeByte( inputs );
        stream.writeByte( sats );
        stream.writeByte( alertSpeed );
        packet.payload = stream.bytes;
    }
}
