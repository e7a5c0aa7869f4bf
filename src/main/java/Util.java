/**
 * This class serves both as a field holder, extended by AddressedPacket, and as a home for static
 * helpers.
 */
public class Util {
    public EpochClock endpoint;
    public byte[] payload;
    public byte[] extra;
    public String name;
    
    public Util( EpochClock endpoint, byte[] payload, byte[] extra, String name ) {
        this.endpoint = endpoint;
        this.payload = payload;
        this.extra = extra;
        this.name = name;
    }
    
    /**
     * Leaves every field null.
     */
    public Util() {}
    
    /**
     * Renders the lowest byte of the given int as hex, including '0x'.
     * Values with a single hex digit are padded with a leading zero.
     * @return the byte as hex
     */
    public static String toHexByte( final int b1 ) {
        String b2 = Integer.toHexString( b1 );
        StringBuffer sb = new StringBuffer( "0x" );
        // toHexString of a negative int has eight digits; keeping the last two gives 0xff for -1
        // and 0x05 for 5.
        sb.append( (b2.length() < 2) ? '0' + b2 : b2.substring( b2.length() - 2, b2.length() ) );
        return sb.toString();
    }
    
    /**
     * Returns the last digit of the given value rendered in base 36.
     * @return the last base-36 digit of the given value
     */
    public static char toBase36Char( final int base2 ) {
        String base36 = Integer.toString( base2, 36 );
        // The sign is dropped: -5 gives '5', and 37 ("11" in base 36) gives '1'.
        return base36.charAt( base36.length() - 1 );
    }
    
    /**
     * Renders a bytes as hex with space delimiters between each value.
     * This does nothing more than perform the same operation on each byte.
     * This method is input safe.
     * @param bytes
     * @return the given bytes in their hex representation, in the range [0-length]
     */
    public static String toHex( final byte[] bytes ) {
        // A null array reaches toHexWithLength, which returns "null".
        return toHexWithLength( bytes, (bytes != null) ? bytes.length : 0 );
    }
    
    /**
     * Renders a bytes as hex with space delimiters between each value.
     * This does nothing more than perform the same operation on each byte.
     * Renders bytes in the range [0-length)].
     * @param bytes the bytes to render
     * @param length length of the bytes to represent
     * @return the given bytes in their hex representation, in the range [0-length]
     */
    public static String toHexWithLength( final byte[] bytes, final int length ) {
    	if( bytes == null ) {
    		return "null";
    	}
    	// Lengths past the array are clamped; a negative length throws NegativeArraySizeException
    	// from the StringBuffer capacity.
    	int actual = (length > bytes.length) ? bytes.length : length;
    	StringBuffer sb = new StringBuffer( actual * 3 );
    	// Each byte adds two digits and a space, so the output ends with a space; 0x0A gives 266,
    	// "10a", cut to "0a".
    	for( int i = 0; i < actual; i++ ) {
    		// adding 0x100 keeps the leading zero, which is then cut off with the extra digit
    		sb.append( Integer.toString( (0xFF & bytes[ i ]) + 0xFF + 1, 16 ).substring( 1 ) )
    			.append( " " );
    	}
    	return sb.toString();
    }
    
    /**
     * Returns the given byte as an unsigned int.
     */
    public static int toUnsigned( final byte b ) {
    	return 0xff & b;
    }
    
    /**
     * Returns the given int as an unsigned long.
     */
    public static long toUnsignedLong( final int i ) {
    	// -1 becomes 4294967295.
    	return 0x00000000FFFFFFFFL & i;
    }
    
    /**
     * Returns the absolute value of the given double.
     */
    public static double abs( final double x ) {
        // Negative zero comes back as positive zero.
        return ((x > 0) ? x : -x);
    }
    
    /**
     * Renders the first four given bytes as IP address.
     * The bytes are converted to their unsigned values before rendering.
     * @return the IP address in dotted-form
     */
    public static String ipToString( final byte[] ip ) {
        // At least four bytes are needed, otherwise ArrayIndexOutOfBoundsException is thrown;
        // extra bytes are ignored.
        int i1 = 0xFF & ip[ 0 ];
        int i2 = 0xFF & ip[ 1 ];
        int i3 = 0xFF & ip[ 2 ];
        int i4 = 0xFF & ip[ 3 ];
        return new StringBuffer( String.valueOf( i1 ) )
            .append( '.' ).append( i2 )
            .append( '.' ).append( i3 )
            .append( '.' ).append( i4 )
            .toString();
    }
    
    /**
     * Rounds the given double floating-point number to a byte of the same value.
     * A fraction of .5 or more is rounded up, anything less is rounded down.
     * @param value the double value to round to a byte
     * @return the byte representation of the given value
     */
    public static byte roundToByte( final double value ) {
        // Halves round toward positive infinity: 2.5 gives 3 and -2.5 gives -2. The byte cast
        // wraps, so 200.0 gives -56.
        double lowRound = Math.floor( value );
        double high = (value - lowRound);
        if( high >= 0.5 ) {
            return (byte)Math.ceil( value );
        } else {
            return (byte)lowRound;
        }
    }
    
    /**
     * Returns true if both given numbers are non-zero's, false otherwise.
     */
    public static boolean bothNonZero( final double latitude, final double longitude ) {
        // A coordinate of exactly 0.0 counts as no fix, so points on the equator or prime meridian
        // are rejected.
        return ((latitude != 0.0) && (longitude != 0.0));
    }
    
    /**
     * Checks the given TrackPoint for existence and non-zero coordinates.
     * @param point the TrackPoint to check
     * @return true if the location is both present and valid; false otherwise
     */
    public static boolean isValidPoint( final TrackPoint point ) {
        return (point != null) && Util.bothNonZero( point.getLatitude(), point.getLongitude() );
    }
   
	/**
     * Returns the distance between Points in miles.
     * The distance between the Points is calculated using the Haversine formula.
     * @param from the first TrackPoint 
     * @param to the destination TrackPoint
     * @return the distance in miles between the Points, or 0 if either is invalid
     */
    public static double distanceKm( final TrackPoint from, final TrackPoint to ) {
        // Despite the name, the result is in miles: kilometres divided by 1.609344.
        if( Util.isValidPoint( from ) == false ) {
            return 0;
        }
        if( Util.isValidPoint( to ) == false ) {
            return 0;
        }
        
        if( from.getLatitude() == to.getLatitude() && from.getLongitude() == to.getLongitude() ) {
            return 0; // distance is zero miles
        }
        
        // convert to radians
        double lat = Math.toRadians( to.getLatitude() - from.getLatitude() );
        double lon = Math.toRadians( to.getLongitude() - from.getLongitude() );
        // perform calculation
        double a = Math.sin( lat / 2 ) * Math.sin( lat / 2 )
            + Math.cos( Math.toRadians( from.getLatitude() ) )
            * Math.cos( Math.toRadians( to.getLatitude() ) )
            * Math.sin( lon / 2 ) * Math.sin( lon / 2 );
        // use atan2 to solve for c
        double m = Math.sqrt( a );
        // a lies in 0..1 up to rounding, so m and n are non-negative and arcTan(m / n) matches
        // atan2. For example, a = 0.5 gives c = pi/4, 10007.5 km, about 6218 miles.
        double n = Math.sqrt( 1-a );
        double c = 0;
        if( m == 0 && n == 0 ) {
            // avoid any divisions by 0
            c = 0;
        } else if( n > 0 ) {
            c = arcTan( m / n );
        } else if( n < 0 ) {
            if( m < 0 ) {
                c = -(Math.PI - arcTan( m / n ));
            } else {
                c = (Math.PI - arcTan( -m / n ));
            }
        } else { // value is huge
            if( m < 0 ) {
                c = -(Math.PI/2);
            } else {
                c = (Math.PI/2);
            }
        }
        // compute
        double d = 6371 * 2 * c; // calculation result is in kilometers

        // convert result to miles
        return (d / 1.609344);
    }
    
    /**
     * Determines the arctangent of the given number. This method approximates
     * the arctan function by range reduction and a rational approximation.
     * The function is valid for values of x in the range [-inf..+inf].
     * @param value the value to perform the operation on
     * @return the arctangent of the given value
     */
    private static double arcTan( double x ) {
        // Negative inputs use arctan(-x) = -arctan(x), and inputs above 1 use arctan(x) = pi/2 -
        // arctan(1/x); both are undone at the end.
        boolean neg = false;
        boolean inv = false;
        int k = 0;
        
        // perform range reduction (if required)
        if( x < 0.0 ) {
            x = -x;
            neg = true;
        }
        if( x > 1.0 ) {
            x = 1.0/x;
            inv = true;
        }
        // reduce x below pi/12, counting the number of steps in k
        for( ; x > Math.PI/12.0; k++, x = ((x * Math.sqrt( 3 )) - 1) * (1.0/(x + Math.sqrt( 3 ))) );
        // compute approximation
        final double g = x * x;
        // Each reduction step applies arctan(x) = pi/6 + arctan((x*sqrt3 - 1)/(x + sqrt3)); the
        // rational formula here is applied only once x is at most pi/12.
        x *= ((0.55913709 / (g + 1.4087812)) + 0.60310579 - (g * 0.05160454));
        while( k > 0 ) {
            // each reduction step is undone by adding pi/6
            x += (Math.PI/6.0);
            k--;
        }
        if( inv == true ) {
            x = (Math.PI/2) - x;
        }
        if( neg == true ) {
            x = -x;
        }
        return x;
    }
    
    /**
     * Constucts a number out of the given little-endian byte array.
     * @param value the byte array to extarct the quantity from
     * @return the integer that represents the given value, or 0 if the array is not 4 bytes long
     */
    public static int bytesToLittleEndianInt( final byte[] value ) {
        // A null or wrong-length array gives 0, the same as four zero bytes.
        if( value == null || value.length != 4 ) return 0;
        // value[0] is least significant: {1,0,0,0} gives 1 and {0,0,0,0x80} gives
        // Integer.MIN_VALUE.
        return ((0xFF & value[3]) << 24)
               | ((0xFF & value[2]) << 16)
               | ((0xFF & value[1]) <<  8)
               | ((0xFF & value[0])      );
    }
}
