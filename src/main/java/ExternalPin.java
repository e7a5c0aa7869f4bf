/**
 * Wrapper class for the input/output functionality associated with the external pins on the tracker.
 */
public final class ExternalPin {
    public static final ExternalPin IGNITION= new ExternalPin((byte) 0, 'i', "IGN");
    private static      ExternalPin pin1    = new ExternalPin((byte) 3, '1', "PIN1");
    private static      ExternalPin pin2    = new ExternalPin((byte) 1, '2', "PIN2");
    private static      ExternalPin pin3    = new ExternalPin((byte) 4, '3', "PIN3");
    private static      ExternalPin pin4    = new ExternalPin((byte) 2, '4', "PIN4");

    /**
     * configure addresses pins by position here, with index 3 as PIN3 and index 4 as PIN4, so this
     * order must stay.
     */
    public static final ExternalPin[] ALL_PINS = new ExternalPin[] { IGNITION, pin1, pin2, pin3, pin4 };

    /* Constants used for reference to the hardware pins. */
    private byte gpioIndex;

    private final char  symbol;
    private final String label; // the human readable label, e.g. IGN or PIN1.

    // overrides the configured default validity when set
    private Boolean validOverride = null;
    private boolean outputActive= false;
    private DateTime[] tracks; // timestamps stored while the pin waits for its toggle task.
    private int toggleDelay = -1; // the currently configured delay before a demanded toggle is actually performed.

    private DelayedToggleTask pendingTask;

    /** Decides which state changes fire a tracking event;
     * -1 means "use the configured default".
     */
    protected byte stateFiresTrack = -1;
    /**
     * Sets the maximum number of tracking events that can be triggered per minute;
     * Values are encoded as an unsigned byte, and a value of 0 indicates no limit.
     */
    private byte tracksPerMinute = -1;
    protected long lastTrackTime = 0;
    protected byte trackCount = 0;

    /**
     * @param ioIndex the GPIO index of the pin
     * @return the valid pin using that GPIO index, or null if there is none.
     */
    public static final ExternalPin forIndex(byte ioIndex) {
        for (int i = 0; i < ALL_PINS.length; i ++) {
            if (ALL_PINS[i].isValid() && ALL_PINS[i].gpioIndex == ioIndex) return ALL_PINS[i];
        }
        return null;
    }

    /**
     * Reads the pin mapping from the configuration;
     * on reboot also locks the pins that have no validity override.
     */
    public static final synchronized void configure(boolean reboot) {
        if (reboot) {
            // When powered off, PIN3 takes GPIO index 2, which PIN4 also uses, and PIN4 is forced
            // invalid so that forIndex resolves index 2 to PIN3.
            if (GpsTracker.instance.isPoweredOff()) {
                synchronized (ALL_PINS) {
                    ALL_PINS[3].gpioIndex = 2;
                    ALL_PINS[4].validOverride = Boolean.FALSE;
                    GpsTracker.instance.setExternalPin(4, false);
                }
            }
            // Pins with a validity override are left unlocked here.
            for (int i = 0; i < ALL_PINS.length; i ++) if (ALL_PINS[i].validOverride == null) {
                ModemCommands.setPinLock(true, ALL_PINS[i].gpioIndex, false);
            }
        }

        ExternalPin[] mapping = null;
        // Each entry picks a pin by its first non-blank character; position i in the other
        // extpin.map arrays then refers to that same pin. Blank or unmatched entries stay null.
        String[] cVals = ConfigManager.getStringArray("extpin.map.config");
        if (cVals != null && cVals.length > 0) {
            mapping = new ExternalPin[cVals.length];

            for (int i = 0; i < cVals.length; i ++) {
                if (StringUtil.hasText(cVals[i])) {
                    char symbol = cVals[i].trim().charAt(0);
                    for (int x = 0; x < ExternalPin.ALL_PINS.length; x ++) {
                        if (ExternalPin.ALL_PINS[x].symbol == symbol) {
                            mapping[i] = ExternalPin.ALL_PINS[x];
                            break;
                        }
                    }
                }
            }
        }
        if (mapping != null) {
            applyMapping("extpin.map.valid", mapping);
            applyMapping("extpin.map.toggle-delay", mapping);
            applyMapping("extpin.map.state-fires-track", mapping);
            applyMapping("extpin.map.tracks-per-minute", mapping);
        }

        if (!reboot) {
            AppTask.handleEvent(new Packet2((byte) 0x05, (byte) 54, 0, null));
            // An invalid ignition pin cannot report motion, so motion is forced on.
            if (!IGNITION.isValid()) {
                GpsTracker.instance.onMotionDetected(true);
                AppTask.handleEvent(new Packet2((byte) 0x08, (byte) 1, 0, null));
            }
        }
    }
    /**
     * Entries beyond the mapping length, null entries and unmapped positions are ignored, so a
     * short list changes only the leading pins.
     */
    private static void applyMapping(String mapName, ExternalPin[] mapArray) {
        if ("extpin.map.valid".equals(mapName)) {
            String[] valid = ConfigManager.getStringArray(mapName);
            if (valid != null && valid.length > 0) {
                for (int i = 0; i < valid.length; i ++) {
                    if (StringUtil.hasText(valid[i]) && mapArray.length > i && mapArray[i] != null) {
                        // Any text that isTrue does not accept becomes a FALSE override.
                        mapArray[i].validOverride = (StringUtil.isTrue(valid[i])? Boolean.TRUE : Boolean.FALSE);
                        if (Log.isDebugEnabled()) Log.debug("Setting " + mapName + " for " + mapArray[i]
                                + " to " + mapArray[i].validOverride.booleanValue());
                    }
                }
            }
        } else {
            Integer[] values = ConfigManager.getIntegerArray(mapName);
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i ++) {
                    if (values[i] != null && mapArray.length > i && mapArray[i] != null) {
                        if ("extpin.map.toggle-delay".equals(mapName)) {
                            mapArray[i].toggleDelay = values[i].intValue();
                            if (Log.isDebugEnabled()) Log.debug("Setting " + mapName + " for " + mapArray[i]
                                    + " to " + mapArray[i].toggleDelay);
                        } else if ("extpin.map.state-fires-track".equals(mapName)) {
                            // byteValue keeps the low 8 bits; for example 255 becomes -1, which
                            // means "use the configured default".
                            mapArray[i].stateFiresTrack = values[i].byteValue();
                            if (Log.isDebugEnabled()) Log.debug("Setting " + mapName + " for " + mapArray[i]
                                    + " to " + mapArray[i].stateFiresTrack);
                        } else if ("extpin.map.tracks-per-minute".equals(mapName)) {
                            // Values from 128 to 255 become negative here, and getTracksPerMinute
                            // then falls back to the default.
                            mapArray[i].tracksPerMinute = values[i].byteValue();
                            if (Log.isDebugEnabled()) Log.debug("Setting " + mapName + " for " + mapArray[i]
                                    + " to " + mapArray[i].tracksPerMinute);
                        }
                    }
                }
            }
        }
    }
    private ExternalPin(byte ioIndex, char ch, String lbl) {
        this.gpioIndex  = ioIndex;
        this.symbol     = ch;
        this.label      = lbl;
    }
    /**
     * An override wins; without one, ignition is valid and the other pins follow
     * extpin.default.valid.
     */
    public final boolean isValid() { // IgnitionPin kann invalid sein
        if (this.validOverride != null) return this.validOverride.booleanValue();
        else if (this == IGNITION) return true;
        else return ConfigManager.getBoolean("extpin.default.valid");
    }
    public final byte getTracksPerMinute() {
        if (this.tracksPerMinute < (byte) 0) return ConfigManager.getByte("extpin.default.tracks-per-minute");
        return this.tracksPerMinute;
    }
    /**
     * Uses the same rule as the track check in DelayedToggleTask: 2 gives "on/off", 1 gives "on",
     * 0 gives "off" and -1 gives "never".
     */
    public final String describeState() {
        byte fire = stateFiresTrack == -1? ConfigManager.getByte("extpin.default.state-fires-track") :
            stateFiresTrack;
        String desc = ((fire > 0)? "on" : null);
        String mnus = (fire % 2 == 0? "off" : null);
        if (desc != null && mnus != null) return desc + '/' + mnus;
        else if (desc != null) return desc;
        else if (mnus != null) return mnus;
        else return "never";
    }
    public final int getToggleDelay() {
        // A negative pin delay means the configured default applies; 0 selects the
        // queued-timestamp path in scheduleToggle.
        return toggleDelay < 0? ConfigManager.getInt("extpin.default.toggle-delay") : toggleDelay;
    }

    public final String getLabel() { return label; }
    public final char getSymbol() { return symbol; }
    public final String toString() { return label + " (GPIO" + (1 + gpioIndex) + ')'; }

    /**
     * With a nonzero delay the new task replaces the pending one, so only the latest state is
     * applied. With zero delay the timestamps stay queued, and a replacing task still drains all
     * of them 3000 ms later, in order.
     */
    public final void scheduleToggle(boolean active) {
        if (pendingTask != null) pendingTask.cancel();

        int delay = getToggleDelay();
        if (delay == 0) {
            DateTime timeStamp = ModemCommands.getRtcTime();
            // A millisecond of 1 is how DelayedToggleTask later recognizes an activation.
            if (active) timeStamp.setMillisecond((byte) 1);
            // append the timestamp for the pending task to drain
            synchronized (this) {
                // The array is copied on append under the pin lock, which drainTracks also holds.
                if (tracks == null) tracks = new DateTime[] { timeStamp };
                else {
                    DateTime[] twin = new DateTime[tracks.length + 1];
                    System.arraycopy(tracks, 0, twin, 0, tracks.length);
                    twin[tracks.length] = timeStamp;
                    tracks = twin;
                }
            }

            pendingTask = new DelayedToggleTask(this);
            delay = 3000;
            if (GpsTracker.instance.isPowered()) {
                RelaySwitch.relayB.setState(false);
            }
        } else pendingTask = new DelayedToggleTask(this, active);
        // The delay is in milliseconds.
        GpsTracker.instance.getTimer().schedule(pendingTask, delay);
    }
    /**
     * Hands back a copy and clears the queue, so each timestamp is applied once; returns null when
     * nothing is queued.
     */
    public final synchronized DateTime[] drainTracks() {
        if (tracks == null) return null;
        DateTime[] result = new DateTime[tracks.length];
        System.arraycopy(tracks, 0, result, 0, tracks.length);
        tracks = null;
        return result;
    }

    /**
     * Passes the inverted state to the tracker, as ignition or as the external pin numbered by the symbol.
     *
     * @return the tracker's result for the change.
     */
    public final boolean applyState(boolean active) {
        if (this == IGNITION) {
            return GpsTracker.instance.setIgnition(!active);
        }
        // The symbol digit is the tracker's pin number, for example '3' gives 3; ignition, whose
        // symbol is 'i', is handled above.
        return GpsTracker.instance.setExternalPin(StringUtil.parseInt("" + (char) symbol), !active);
    }

    /**
     * If not already activated, and valid, this pin will be activated and its input
     * state applied; an active pin that is no longer valid is released.
     */
    public final void refresh() {
        if (this.isValid()) {
            // outputActive makes the input read and the policy setup run once until release clears
            // it.
            if (!outputActive) {
                applyState(ModemCommands.readInput(gpioIndex));
                ModemCommands.setSimPolicy(true, gpioIndex);
                outputActive = true;
            }
        } else if (outputActive) release();
    }

    public final void release() {
        ModemCommands.setSimPolicy(false, gpioIndex);
        outputActive = false;
    }

}
