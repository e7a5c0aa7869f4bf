import java.util.Enumeration;
import java.util.Vector;

/**
 * This singleton handles all access to persistent application properties.
 * Values not set specifically or stored in the persistent values fall back
 * on the defaults of AppProperty.
 */
public final class ConfigManager {
    /** The contained configuration object. */
    private static final ConfigStore store = new ConfigStore( 60 );
    /** Vector of all listener objects. */
    private static final Vector listeners = new Vector( 5 );
    /** Determines if the application needs to save changes. */
    private static boolean saved = false;
    
    /**
     * Attempts to load the application configuration settings from the external app.cfg file.
     * If the external file is not found then the internal app.cfg file is checked. 
     * If neither is present then the defaults are used. The propertyChanged methods 
     * are also called as this virtually guarentees at least one method will be called per property 
     * (ignoring ordering), even if the value set is already present. All listener objects should 
     * already be initialized, and all other properties as well (a listener does need not to be
     * a class that deals with the property value, it could be any object that needs
     * initialization afterwards).
     * Unknown properties are ignored by setProperty.
     */
    public static final void load() {
        // The external file is tried first, then the internal one, then the defaults; the boolean
        // passed to ConfigStore.load selects which file, as the log messages state.
        if( Log.isInfoEnabled() ) {
            Log.info( "Loading external properties from app.cfg" );
        }
        ConfigStore cfg = ConfigStore.load( "app.cfg", false );
        if( cfg == null ) {
            if( Log.isInfoEnabled() ) {
                Log.info( "External file not found, loading internal properties from app.cfg" );
            }
            cfg = ConfigStore.load( "app.cfg", true );
            // Returning here notifies no listener, and the store keeps whatever it held before.
            if( cfg == null ) { // leave values at their defaults
                if( Log.isInfoEnabled() ) {
                    Log.info( "Internal file not found, using defaults" );
                }
                return; 
            }
        }
        // Each entry goes through setProperty, so unknown keys are dropped, listeners are told,
        // and saved becomes false even if the file matched.
        for( Enumeration e = cfg.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            ConfigManager.setProperty( key, cfg.get( key ) );
        }
    }
    
    /**
     * Attempts to save all persistent application configuration settings to the persistent store.
     * The configuration settings are not automatically persisted; nothing is
     * written if there were no changes since the last save.
     */
    public static final void save() {
        // saved means no change since the last successful save or reset.
        if( saved == true ) {
            return;
        }
        
        // copy all known persistable keys into a new configuration store
        ConfigStore cfg = new ConfigStore( store.size() );
        // Only AppProperty's persistent names are written; dynamic values stay in memory, and
        // defaults are not filled in here.
        for( Enumeration e = AppProperty.getPersistentKeys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            cfg.put( key, store.get( key ) );
        }
        // saved turns true only on success, so after a failure the next save tries again.
        if( ConfigStore.save( "app.cfg", cfg ) == true ) {
            if( Log.isDebugEnabled() ) {
                Log.debug( "Config successfully stored persistent properties" );
            }
            saved = true;
            return;
        }
        if( Log.isWarnEnabled() ) {
            Log.warn( "Config COULD NOT STORE persistent properties!", null );
        }
    }
    
    /**
     * Resets the configuration to the default (as if app had been first started).
     * Optionally causes the configuration to be re-initialized to its defaults.
     * If the configuration could not be deleted an error message is
     * queued. This is helpful when configuration settings have gotten out of range. 
     * The configuration is not saved at this time.
     */
    public static final void reset( final boolean reset ) {
        // A null store is passed, which the failure message calls a delete; on failure the
        // in-memory store is left untouched.
        if( ConfigStore.save( "app.cfg", null ) == false ) {
            GpsTracker.instance.enqueueText( "Delete config failed on reset attempt" );
            return;
        }
        // With the store empty, every getter falls back on AppProperty defaults.
        store.clear();
        // load runs before the event and ExternalPin.configure so that both see the reloaded
        // values.
        if( reset == true ) { // reload and announce the configuration
            ConfigManager.load();
            AppTask.handleEvent( new Packet2( (byte)6, (byte)0, 0, null ) );
            ExternalPin.configure( false );
        } else {
            // Marking saved stops the next save from recreating the deleted file until some
            // property is set again.
            saved = true;
        }
    }
    
    /**
     * Adds the given ConfigListener.
     * @param l the ConfigListener to add
     */
    public static final void addListener( final ConfigListener l ) {
        // check to see if listener was added already ...
        synchronized( listeners ) {
            // indexOf compares with equals, so registering the same listener twice has no effect.
            if( listeners.indexOf( l ) == -1 ) {
                listeners.addElement( l );
            }
        }
    }
    
    /**
     * Removes the given ConfigListener.
     * @param l the ConfigListener to remove
     */
    public static final void removeListener( final ConfigListener l ) {
        synchronized( listeners ) {
            listeners.removeElement( l );
        }
    }
    
    /**
     * Sets the given property to the given value. Nothing happens
     * if the property is unknown to the AppProperty object, intended
     * to be the same as "does not exist" in this application.
     * If the property is defined then all registered configuration listeners
     * accepting it will be informed so they can perform appropriate action if needed.
     * @param key the property name to set the value of
     * @param value the value to set the property to
     * @see AppProperty#isKnownProperty( String )
     */
    public static final void setProperty( final String key, final String value ) {
        // ignore if property is unknown
        if( AppProperty.isKnownProperty( key ) == false ) return;
        // The store and the saved flag are updated before any listener runs, so a listener that
        // calls getProperty sees the new value.
        store.put( key, value );
        saved = false;
        // Listeners run on the caller's thread while the listeners lock is held; every call
        // notifies accepting listeners, even when the value is unchanged.
        synchronized( listeners ) {
            for( Enumeration e = listeners.elements(); e.hasMoreElements(); ) { 
                ConfigListener l = (ConfigListener)e.nextElement();
                if( l.accepts( key ) == true ) {
                    l.propertyChanged( key, value );
                }
            }
        }
    }
    
    /**
     * Removes the given key from the in-memory store if it exists
     * and sets the saved status to false.
     * @param key the key to remove from the persistent store
     */
    public static final void removeProperty( final String key ) {
        // Unlike setProperty, this neither checks the key nor notifies listeners; later reads fall
        // back on the default.
        store.remove( key );
        saved = false;
    }
    
    /**
     * Returns the given property name as a String.
     * If the property name is not known an exception is thrown. If our
     * temporary store contains the property, it is that value which is
     * returned; otherwise the default value (if any) is returned.
     * These methods should be the only place where the default value is used.
     * @param key the property key to lookup
     * @return the property for the given key as a String
     */
    public static final String getProperty( final String key ) {
        // validate this is a known property
        if( AppProperty.isKnownProperty( key ) == false ) {
            throw new WahooException( new StringBuffer( "Attempt to get invalid config property: " )
                .append( key )
                .toString(), null );
        }
        // first check temporary store
        String value = store.get( key );
        // Only null falls through; a stored empty string is returned as is.
        if( value != null ) return value;
        // fall back on default
        return AppProperty.getDefault( key );
    }
    
    /**
     * Returns the given property name as an int.
     * If the property name is not known an exception is thrown. If our
     * temporary store contains the property, it is that value which is
     * returned; otherwise the default value (if any) is returned.
     * These methods should be the only place where the default value is used.
     * @param key the property key to lookup
     * @return the property for the given key as an int
     */
    public static final int getInt( final String key ) {
        return StringUtil.parseInt( getProperty( key ) );
    }
    
    /**
     * Returns the given property name as a byte.
     * These methods should be the only place where the default value is used.
     * @return the property for the given key as an byte
     */
    public static final byte getByte( final String key ) {
        // The cast keeps only the low 8 bits, so "200" reads back as -56.
        return (byte)StringUtil.parseInt( getProperty( key ) );
    }
    
    /**
     * Returns the given property name as a boolean.
     * If the property name is not known an exception is thrown. If our
     * temporary store contains the property, it is that value which is
     * returned; otherwise the default value (if any) is returned.
     * These methods should be the only place where the default value is used.
     * @param key the property key to lookup
     * @return the property for the given key as a boolean
     */
    public static final boolean getBoolean( final String key ) {
        return StringUtil.isTrue( getProperty( key ) );
    }
    
    /**
     * Returns the given property name as a double.
     * If the property name is not known an exception is thrown. If our
     * temporary store contains the property, it is that value which is
     * returned; otherwise the default value (if any) is returned.
     * These methods should be the only place where the default value is used.
     * @param key the property key to lookup
     * @return the property for the given key as a double
     */
    public static final double getDouble( final String key ) {
        return StringUtil.parseDouble( getProperty( key ) );
    }
    
    /**
     * Returns the given property name as an array of Strings.
     * This is only ever used if the property value is a comma-delimited
     * array value, so the comma is used as opposed to some other
     * character for splitting. This is a convenience method.
     * @param key the property key to lookup
     * @return the property for the given key as an array of String values
     */
    public static final String[] getStringArray( final String key ) {
        String items = getProperty( key );
        if( StringUtil.hasText( items ) == true ) {
            // When hasText is false the result is null rather than an empty array.
            return StringUtil.splitOnChar( items, ',' );
        }
        return null;
    }
    
    /**
     * Returns the given property name as an array of Integers.
     * This is only ever used if the property value is a comma-delimited 
     * array value, so the comma is used as opposed to some other
     * character for splitting. This is a convenience method.
     * Similar to getStringArray, only the values in the resultant array are wrapped.
     * @param key the property key to lookup
     * @return the property for the given key as an array of Integer values
     */
    public static final Integer[] getIntegerArray( final String key ) {
        String[] values = getStringArray( key );
        if( values == null ) return null;
        Integer[] list = new Integer[ values.length ];
        for( int i = 0; i < values.length; i++ ) {
            try {
                // Integer.valueOf does not trim, so " 7" fails too; a failing entry leaves null at
                // its index while the array keeps one slot per item.
                list[ i ] = Integer.valueOf( values[ i ] );
            } catch( NumberFormatException ignore ) {}
        }
        return list;
    }
}
