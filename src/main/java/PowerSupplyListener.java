public final class PowerSupplyListener extends UrcListener {

    /**
     * Number of consecutive under-voltage readings that trigger the under-voltage event.
     */
    private static final byte WARNS_TILL_SHUTDOWN = 3;

    /**
     * Floor of the minimum voltage in mV; any reading below it triggers the event at once.
     */
    private static final int MV_WARN = 1080;

    /**
     * Number of voltage samples recorded so far.
     */
    private byte sampleCount;

    /**
     * Accumulates the samples for calculating an average.
     */
    private int sampleSum;

    /**
     * If true, the {@link #sampleSum} contains the minimum voltage derived from the 5 samples
     * recorded at start.
     */
    private boolean sampled;

    public PowerSupplyListener() {
        super("^SRADC");
    }

    /**
     * Enables the URCs that we listen to.
     */
    public final void enable() {
        ModemCommands.sendAt("AT^SRADC=0,1,1000\r");
    }

    /**
     * Disables the URCs that we listen to.
     */
    public final void disable() {
        ModemCommands.sendAt("AT^SRADC=0,0\r");
    }

    protected final void handleUrc(final String name, final String data) {
        final String clean = StringUtil.cleanLine(data);
        // The voltage in mV is the last comma-separated field of the URC.
        final int mv = StringUtil.parseInt(clean.substring(clean.lastIndexOf(',') + 1));
        // Zero readings are ignored.
        if (mv != 0) {
            // The first five nonzero readings set the threshold: their average less 500 mV,
            // clamped to 1080..1500. An average of 1900 gives 1400, 2200 gives 1500, and 1400
            // gives 1080.
            if (!sampled) {
                sampleCount++;
                sampleSum += mv;
                if (sampleCount == 5) {
                    // Minimum is the average less 500 mV, never below MV_WARN.
                    sampleSum = Math.max(sampleSum / 5 - 500, MV_WARN);
                    if (sampleSum > 1500) {
                        if (Log.isDebugEnabled()) {
                            Log.debug(new StringBuffer("PowerSupplyListener using ceiling 1500 since sampled value too high: ").append(sampleSum).toString());
                        }
                        sampleSum = 1500;
                    } else if (sampleSum == MV_WARN) {
                        if (Log.isDebugEnabled()) {
                            Log.debug(new StringBuffer("PowerSupplyListener using floor: ").append(sampleSum).toString());
                        }
                    } else if (Log.isDebugEnabled()) {
                        Log.debug(new StringBuffer("PowerSupplyListener using sampled value: ").append(sampleSum).toString());
                    }
                    sampled = true;
                    // From here on, sampleCount counts consecutive readings below the threshold.
                    sampleCount = 0;
                }
                return;
            }
            if (mv < sampleSum) {
                Log.warn(new StringBuffer("PowerSupplyListener low power MIN=")
                        .append(sampleSum)
                        .append("mv ACTUAL=")
                        .append(mv)
                        .append("mv").toString(), null);
                sampleCount++;
                // Fires after three consecutive low readings, or at once if the reading is below
                // 1080. Suspending afterwards makes ATEvent drop all later URCs, so it fires only
                // once.
                if (sampleCount >= WARNS_TILL_SHUTDOWN || mv < MV_WARN) {
                    AppTask.handleEvent(new Packet2((byte) 4, (byte) 0, mv, null));
                    super.suspended = true;
                }
            } else {
                // A reading at or above the threshold resets the run.
                sampleCount = 0;
            }
        }
    }
}
