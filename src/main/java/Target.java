/**
 * Pairs an EpochClock endpoint with a host string, both public and mutable.
 */
public final class Target {
    
    public EpochClock endpoint;
    public String host;
    
    public Target( EpochClock endpoint, String host ) {
        this.endpoint = endpoint;
        this.host = host;
    }
}
