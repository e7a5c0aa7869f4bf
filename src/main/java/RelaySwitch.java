/**
 * Wrapper class for the electronic relay switches on the tracker.
 */
public final class RelaySwitch {
    /**
     * A and B are latching, so readState answers from cachedState instead of reading the pin.
     */
    public static final RelaySwitch relayA = new RelaySwitch((byte) 0x06, true);
    public static final RelaySwitch relayB = new RelaySwitch((byte) 0x09, true);
    public static final RelaySwitch relayC = new RelaySwitch((byte) 0x05, false);
    public static final RelaySwitch relayD = new RelaySwitch((byte) 0x08, false);
    public static final RelaySwitch relayE = new RelaySwitch((byte) 0x04, false);
    public static final RelaySwitch relayF = new RelaySwitch((byte) 0x07, false);

    /* Constants used for reference to the hardware pins. */
    private byte ioIndex;
    private final boolean latching;
    private boolean enabled = true;
    private boolean activated = false;

    /**
     * Holds the last state written or sent for this relay; latching relays use it to skip repeated
     * writes.
     */
    private boolean cachedState = false;

    static {
        RelaySwitch[] all = { relayA, relayB, relayC, relayD, relayE, relayF };
    }

    /**
     * While powered, relayB moves to index 0x05 and relays C, E and F are disabled, so they read
     * false and ignore setState.
     */
    public static final synchronized void resetRelays() {
        if (GpsTracker.instance.isPowered()) {
            relayB.ioIndex = (byte) 0x05;
            relayC.enabled = false;
            relayE.enabled = false;
            relayF.enabled = false;
        }
    }
    /**
     * States is indexed alongside switches and must be at least as long; relayA and relayB give
     * one line "AT^SSIO=6,…;^SSIO=9,…" ended by a carriage return.
     */
    public static final void sendSwitchCommand(RelaySwitch[] switches, boolean[] states) {
        try {
            // all switch settings go into one AT command line
            StringBuffer buf = new StringBuffer("AT");
            for (int i = 0; i < switches.length; i ++) {
                if (i > 0) buf.append(';');
                buf.append("^SSIO=").append(switches[i].ioIndex).append(',').append(StringUtil.booleanToChar(states[i]));
                // Each cachedState is set while the line is built, before the command is sent.
                switches[i].cachedState = states[i];
            }
            ModemCommands.sendAt(buf.append('\r').toString());
        } catch (Throwable t) {
        }
    }

    private RelaySwitch(byte ioIndex, boolean latching) {
        this.ioIndex  = ioIndex;
        this.latching = latching;
    }
    public final boolean readState() {
        if (!enabled) return false;
        else if (latching) return cachedState;
        else {
            // Non-latching relays lock their pin first and then read the live input.
            activate();
            return ModemCommands.readInput(ioIndex);
        }
    }
    public final void enable() { enabled = true; }
    public final void disable() {
        // Written before clearing enabled, because setState does nothing once the relay is
        // disabled.
        setState(false);
        enabled = false;
    }
    public final void setState(boolean state) {
        if (enabled && !(latching && (cachedState == state))) {
            activate();
            try {
                ModemCommands.writeOutput(ioIndex, state);
                // The cache changes only if writeOutput returns without throwing.
                cachedState = state;
            } catch (Throwable t) {}
        }
    }
    public final void activate() {
        if (enabled && !activated) {
            try {
                // activated stays false if this throws, so the next call tries again.
                ModemCommands.setPinLock(true, ioIndex, true);
                activated = true;
            } catch (Throwable t) {}
        }
    }
}
