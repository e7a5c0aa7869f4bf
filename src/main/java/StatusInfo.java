/** A wrapper class which describes the status specific data for a status type. */
public final class StatusInfo {
    /** Specifies if the status type is enabled. */
    public final boolean enabled;
    /** Defines the timeout for the status type. */
    public final int timeout;
    /** The definition for the minimum. */
    public final short min;
    /** The definition for the maximum. */
    public final short max;
    
    /**
     * All four fields are final, so an instance cannot change after construction.
     */
    public StatusInfo( boolean enabled, int timeout, short min, short max ) {
        this.enabled = enabled;
        this.min = min;
        this.timeout = timeout;
        this.max = max;
    }
}
