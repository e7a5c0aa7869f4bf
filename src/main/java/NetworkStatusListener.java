/**
 * Constructed with a null prefix, so it sees every URC and selects its own in matchesUrc. It
 * caches the +CREG status so getRegStatus avoids a modem query.
 */
public final class NetworkStatusListener extends UrcListener {

    /**
     * Last network registration status received via the +CREG URC. Initial value -1 means none
     * received yet.
     */
    private static int regStatus = -1;

    /**
     * Retrieves the current network registration status, querying the modem directly if no URC
     * has been received yet.
     *
     * @return The registration status last received from the network, or the queried one.
     */
    public static final synchronized int getRegStatus() {
        // regStatus is -1 until the first +CREG URC, and again after one with empty data.
        if (regStatus == -1) {
            return ModemCommands.queryRegStatus();
        }
        return regStatus;
    }

    /**
     * Type of the URC last matched: 1 = +CGREG, 2 = +CREG, 3 = ^SCKS, 0 = any other.
     */
    private byte urcType;

    /**
     * Constructs the network status URC listener.
     */
    public NetworkStatusListener() {
        super(null);
    }

    /**
     * Enables GPRS, CREG and SIM presence indication URC events.
     */
    public final void enable() {
        ModemCommands.sendAt("AT+CGREG=2\r");
        ModemCommands.sendAt("AT+CREG=2\r");
        ModemCommands.sendAt("AT^SCKS=1\r");
    }

    /**
     * Disables the GPRS, CREG and SIM event reporting.
     */
    public final void disable() {
        ModemCommands.sendAt("AT+CGREG=0\r");
        ModemCommands.sendAt("AT+CREG=0\r");
        ModemCommands.sendAt("AT^SCKS=0\r");
    }

    /**
     * {@inheritDoc}
     */
    protected final boolean matchesUrc(final String name) {
        // This listener handles several URC types, so remember which one matched.
        if ("+CGREG".equals(name)) {
            urcType = 1;
        } else if ("+CREG".equals(name)) {
            urcType = 2;
        } else if ("^SCKS".equals(name)) {
            urcType = 3;
        } else {
            // Reset so a type left from an earlier URC is never handled.
            urcType = 0;
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected final void handleUrc(final String name, final String data) {
        final String clean = StringUtil.cleanLine(data);
        // urcType is instance state set by matchesUrc just before this call. The two must run as a
        // pair for each URC, as ATEvent does.
        switch (urcType) {
            case 1:
            case 2:
                if (urcType == 2) {
                    synchronized (NetworkStatusListener.class) {
                        // Takes the first character of the cleaned data as the status digit. A
                        // non-digit gives -1, the same as no URC yet.
                        regStatus = clean.length() > 0 ? Character.digit(clean.charAt(0), 10) : -1;
                    }
                }
                // Each registration change also issues RSSI and RTC queries from inside the URC
                // handler.
                Log.logAlways(new StringBuffer(urcType == 1 ? "GPRS CGREG=" : "NETWORK CREG=")
                        .append(clean)
                        .append(" RSSI=")
                        .append(ModemCommands.getRssi())
                        .append(" UTC=")
                        .append(ModemCommands.getRtcValue())
                        .append(" LL=")
                        .append(TrackPoint.getShared(false)));
                break;
            case 3:
                // 1 is reported as inserted. Any other number is reported as removed.
                final int state = StringUtil.parseIntOr(clean, -1);
                if (state != -1) {
                    final String insertState = new StringBuffer(ModemCommands.getRtcValue())
                            .append(" SIM card ")
                            .append(state == 1 ? "inserted" : "removed")
                            .toString();
                    if (Log.isWarnEnabled()) {
                        Log.warn(insertState, null);
                    }
                    if (ConfigManager.getBoolean("app.report-sim-urc")) {
                        GpsTracker.instance.enqueueText(insertState);
                    }
                }
                break;
            default:
                break;
        }
    }
}
