/**
 * A time as whole seconds since 1970-01-01 00:00 UTC, as the gateway sends it.
 */
public final class EpochClock {
    public final int seconds;

    public EpochClock( int seconds ) {
        this.seconds = seconds;
    }
}
