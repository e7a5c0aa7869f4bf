/**
 * Used for components registered with the configuration manager
 * which are informed when configuration changes occur.
 */
public interface ConfigListener {
    /**
     * Provided to indicate to the ConfigManager if this listener should be notified
     * of all property changes or certain ones only. This provides efficiency when
     * we have a listener which is interested in only one property, but migh otherwise
     * be informed about all changes to properties.
     * @return true if this listener should be notifed about the current property; false otherwise
     */
    public boolean accepts( final String key );
    /**
     * Invoked if the given property has a change in value
     * by the ConfigManager.
     * @param key the key that changed
     * @param value the new value
     */
    public void propertyChanged( final String key, final String value );
}
