/**
 * Listens for ^SCPOL unsolicited results and turns each one into a scheduled toggle on the
 * matching ExternalPin. enable refreshes every pin and disable releases every pin, both while
 * holding the lock of the shared ALL_PINS array, so the two sweeps never interleave with each
 * other.
 */
public final class GpioPolarityCommand extends UrcListener
{
    public GpioPolarityCommand() {
        super("^SCPOL");
    }
    
    @Override
    public final void enable() {
        synchronized (ExternalPin.ALL_PINS) {
            for (int i = 0; i < ExternalPin.ALL_PINS.length; ++i) {
                ExternalPin.ALL_PINS[i].refresh();
            }
        }
    }
    
    @Override
    public final void disable() {
        synchronized (ExternalPin.ALL_PINS) {
            for (int i = 0; i < ExternalPin.ALL_PINS.length; ++i) {
                ExternalPin.ALL_PINS[i].release();
            }
        }
    }
    
    @Override
    protected final void handleUrc(final String str, final String line) {
        final String cleanLine = StringUtil.cleanLine(line);
        byte pinIndex;
        try {
            // The pin index is the first character of the cleaned line. A line "3,1" gives pin 3,
            // and the text from index 2, "1", is passed to isTrue as the new state. An empty line
            // or a non-digit is caught, logged and the URC is dropped.
            pinIndex = Byte.parseByte(cleanLine.substring(0, 1));
        }
        catch (Throwable t) {
            Log.error(new StringBuffer().append("Could not parse GPIO pin [").append(str).append(": ").append(cleanLine).append("]: ").append(t).toString(), null);
            return;
        }
        final ExternalPin pin;
        if ((pin = ExternalPin.forIndex(pinIndex)) == null) {
            Log.error(new StringBuffer().append("Unknown GPIO pin: ").append(pinIndex).toString(), null);
            return;
        }
        pin.scheduleToggle(StringUtil.isTrue(cleanLine.substring(2)));
    }
}
