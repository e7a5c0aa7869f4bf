import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the names of all known application properties together with their default values.
 * Properties are either persistent (stored with the configuration) or dynamic.
 */
public final class AppProperty {
    /** Map of persistent property names with their default values. */
    private static final Hashtable persistentDefaults = new Hashtable( 68 );
    /** Map of non-persistent property names with their default values. */
    private static final Hashtable dynamicDefaults = new Hashtable( 6 );
    
    static {
        // add all persistent default values.
        persistentDefaults.put( "app.gps-read-interval", "2" );
        // Every default is a String, and ConfigManager's typed getters parse it on each read, so
        // each value here must parse as its getter expects.
        persistentDefaults.put( "app.gps-process-interval", "10" ); 
        persistentDefaults.put( "app.gps-valid-calc-mph", "130" ); // 130 mph
        persistentDefaults.put( "app.drift-ll-diff.no-ign", "0.0015" );
        persistentDefaults.put( "app.drift-ll-diff.ign", "0.001" );
        persistentDefaults.put( "app.min-moving-distance", "1.0" );
        persistentDefaults.put( "app.revert-ign-speed", "35" ); // revert to IGN-ON mode if > 35 mph for X minutes
        persistentDefaults.put( "app.revert-ign-max", "10" ); // number of consecutive readings above revert-ign-speed
        persistentDefaults.put( "app.pnd-attached", "false" ); // assume PND is not attached to start
        persistentDefaults.put( "app.nmea-serial-out", "false" );
        
        persistentDefaults.put( "extpin.default.valid", "false" );
        persistentDefaults.put( "extpin.default.toggle-delay", "3000" );
        persistentDefaults.put( "extpin.default.state-fires-track", "2" );
        persistentDefaults.put( "extpin.default.tracks-per-minute", "5" );
        // An empty default still makes the key known, which setProperty requires before it will
        // store a value.
        persistentDefaults.put( "extpin.map.config", "" );
        persistentDefaults.put( "extpin.map.valid", "" );
        persistentDefaults.put( "extpin.map.toggle-delay", "" );
        persistentDefaults.put( "extpin.map.state-fires-track", "" );
        persistentDefaults.put( "extpin.map.tracks-per-minute", "" );
        persistentDefaults.put( "outpin.alert-speed", "" );
        
        persistentDefaults.put( "prof.moving-report-rate", "120" );
        persistentDefaults.put( "prof.idle-report-rate", "0" ); // disabled
        persistentDefaults.put( "prof.report-gps-invalid", "1440" );
        persistentDefaults.put( "prof.dwell-speed", "3" ); // 3 mph
        persistentDefaults.put( "prof.alert-speed", "85" ); // 85 mph
        persistentDefaults.put( "prof.dwell-time", "180" ); // 3 minutes
        persistentDefaults.put( "prof.max-reports-allowed", "2500" );
        persistentDefaults.put( "prof.heading-drift-degrees", "35" ); // 35 degrees
        persistentDefaults.put( "prof.drift-speed", "5" ); // 5 mph
        persistentDefaults.put( "prof.retries-b4-ip-change", "3" ); // 3 retries
        
        persistentDefaults.put( "app.development.flag", "false" );
        persistentDefaults.put( "app.logging.level", "warn" ); // default app logging level
        
        // default retry interval is 15 minutes
        persistentDefaults.put( "app.nak-retry-interval", "900" );
        // Six retries at the 900-second nak-retry-interval span 5400 seconds, the hour and a half
        // noted here.
        persistentDefaults.put( "app.nak-max-retries", "6" ); // every 15 minutes for 1 hr 30m
        persistentDefaults.put( "app.powersave", "false" );
        persistentDefaults.put( "app.powersave-delay", "14400" );
        persistentDefaults.put( "app.powercut-detection", "false" );
        persistentDefaults.put( "app.low-rssi-max-delay", "600" );
        persistentDefaults.put( "app.min-rssi-for-tx", "10" ); // minimum rssi to tx at
        persistentDefaults.put( "app.no-gps-reset-delay", "240" );
        persistentDefaults.put( "app.packets-per-file", "25" );
        persistentDefaults.put( "app.unack-max-retries", "50" );
        persistentDefaults.put( "app.unack-delay", "30" );
        persistentDefaults.put( "app.track-tx-interval", "120" );
        persistentDefaults.put( "app.report-sim-urc", "true" ); // report all sim urc responses
        
        // Packet3.createRtcPacket reads this as minutes: 180 * 60 * 1000 puts the expiry
        // 10,800,000 ms ahead.
        persistentDefaults.put( "rtc.reset-interval", "180" ); // default interval (3 hours)
        persistentDefaults.put( "rtc.reset-interval-powersave", "480" ); // ignition off (8 hours)
        persistentDefaults.put( "rtc.server-wait", "10" ); // wait 10 second to re-send time request
        persistentDefaults.put( "rtc.server-retries", "3" ); // maximum number of retries
        
        persistentDefaults.put( "ping.timeout", "180" );
        persistentDefaults.put( "udp.timeout-powersave", "180" );
        persistentDefaults.put( "udp.admin-max-retries", "10" ); // allow 10 retries for administrative commands
        persistentDefaults.put( "err.udp-conn-timer", "240" );
        persistentDefaults.put( "err.no-tx-timer", "240" ); // timer for last successful tx
        persistentDefaults.put( "err.tx-fail-timer", "240" ); // timer for fail after successful tx
        persistentDefaults.put( "err.no-rx-timer", "240" ); // timer for last successful rx (ack)
        persistentDefaults.put( "err.udp-conn-count", "60" );
        persistentDefaults.put( "err.gps-io-count", "60" );
        persistentDefaults.put( "err.max-track-pool", "500" ); // maximum size for track pool
        
        persistentDefaults.put( "hardware.id", "0" );
        persistentDefaults.put( "legacy-cleanup-done", "false" );
        
        persistentDefaults.put( "update-re-on-e", "true" );
        persistentDefaults.put( "shortcode", "10958,DISCRETE," );
        
        // Hashtable keys are case-sensitive, so these upper-case names must be looked up exactly
        // as written.
        persistentDefaults.put( "APP.UDP-LOCAL-PORT", "54320" );
        persistentDefaults.put( "REPORTING-ENV", "" );
        persistentDefaults.put( "DEFAULT-APN", "" );
        persistentDefaults.put( "DEFAULT-PRIMARY-IP", "" );
        persistentDefaults.put( "DEFAULT-PRIMARY-PORT", "" );
        
        // add all dynamic default values
        dynamicDefaults.put( "app.version", "unknown" );
        // dynamic version used to specify the current access point to be used
        dynamicDefaults.put( "app.access-point", "" );
        // Dynamic keys are never returned by getPersistentKeys, so ConfigManager.save never writes
        // their values.
        dynamicDefaults.put( "app.primary-gateway-ip", "" );
        // This is the same port as the APP.UDP-LOCAL-PORT default.
        dynamicDefaults.put( "app.primary-gateway-port", "54320" );
        dynamicDefaults.put( "app.secondary-gateway-ip", "" );
        dynamicDefaults.put( "app.secondary-gateway-port", "54320" );
        
        // This runs once, when the class is first loaded, so Log must already be usable then.
        if( Log.isInfoEnabled() ) {
            Log.info( new StringBuffer( "AppProperty contains " )
                .append( persistentDefaults.size() )
                .append( " persistent and " )
                .append( dynamicDefaults.size() )
                .append( " dynamic properties" )
                .toString() );
        }
    }
    
    /**
     * Returns true if the String is unchanged by conversion to upper case.
     * @param value the string to check
     * @return true if the string contains no lower-case characters
     */
    public static final boolean isUpperCase( final String value ) {
        // A null value throws NullPointerException; text with no letters, such as "54320", counts
        // as upper case.
        return value.equals( value.toUpperCase() );
    }
    
    /**
     * Returns true if the given property name is known to be valid by this class.
     * Should be run on all values passed to this app.
     * @param name the property name to check
     * @return true if the name is valid; returns false otherwise
     */
    public static final boolean isKnownProperty( final String name ) {
        // Hashtable rejects null keys, so a null name throws NullPointerException instead of
        // returning false.
        return (persistentDefaults.containsKey( name ) || dynamicDefaults.containsKey( name ));
    }
    
    /**
     * Returns true if the given property name is a persistent property name.
     * @param name the property name to check
     * @return true if the name is valid and persistent; returns false otherwise
     */
    public static final boolean isPersistent( final String name ) {
        return persistentDefaults.containsKey( name );
    }
    
    /**
     * Returns all known persistent property names as an Enumeration.
     * @return an Enumeration of all known persistent property names
     */
    public static final Enumeration getPersistentKeys() {
        // The Enumeration has no defined order; callers that need sorted names use findKeys.
        return persistentDefaults.keys();
    }
    
    /**
     * Returns the default value of the property with the given name.
     * If the given name does not correspond to a defined property
     * null is returned (this should not be possible under normal conditions).
     * @param name the property name to fetch the default value of
     * @return the default value associated with the given property name
     */
    public static final String getDefault( final String name ) {
        // Persistent defaults win; no key currently appears in both maps.
        String value = (String)persistentDefaults.get( name );
        return (value != null) ? value : (String)dynamicDefaults.get( name );
    }
    
    /**
     * Returns all persistent keys as a list of Strings with names like the given key.
     * In other words, you can search for all names beginning with
     * "app." by passing in "app.". The returned elements will be sorted.
     * @return an array of all property keys that correspond to the given name, or null if none match
     */
    public static final String[] findKeys( final String name, final boolean likeBegin ) {
        // This stays null unless something matches, so no match returns null rather than an empty
        // array.
        Vector keys = null;
        for( Enumeration e = persistentDefaults.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            // likeBegin selects a prefix match, otherwise a match anywhere in the key; an empty
            // name matches every persistent key.
            if( ((likeBegin == true) && (key.startsWith( name ) == true))
                || ((likeBegin == false) && (key.indexOf( name ) >= 0)) ) {
                if( keys == null ) {
                    // Sized to the whole map so the Vector never has to grow.
                    keys = new Vector( persistentDefaults.size() );
                    keys.addElement( key );
                } else {
                    int i;
                    // Insertion sort that stops at the first stored key greater than this one.
                    // compareTo orders by character code, so "APP.UDP-LOCAL-PORT" sorts before any
                    // "app." key.
                    for( i = 0; (i < keys.size()) && (key.compareTo( (String)keys.elementAt( i )) >= 0); i++ );
                    keys.insertElementAt( key, i );
                }
            }
        }
        if( keys == null ) {
            return null;
        }
        String[] list = new String[ keys.size() ];
        keys.copyInto( list );
        return list;
    }
}
