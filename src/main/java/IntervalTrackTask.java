import java.util.TimerTask;

/**
 * <p>Periodically sends the currently recorded GPS track to the gateway.</p>
 * <p>A pending track is forced out with its saved time during the next cycle.</p>
 */
public final class IntervalTrackTask extends TimerTask {
    private static IntervalTrackTask instance;
    private static int intervalSeconds;
    private static boolean trackPending;
    private static DateTime pendingTrack;

    /**
     * @param timerSeconds Length of interval in seconds, or zero for none
     * @param sendNow If true, the recorded GPS track will be sent immediately
     */
    public static final synchronized void setInterval(int timerSeconds, final boolean sendNow) {
        // Sent before the unchanged-interval check, so sendNow works even when the interval stays
        // the same.
        if (sendNow) GpsTracker.instance.sendTrackPoint(null, null, false);

        // An unchanged interval keeps the running timer and skips the keepalive update.
        if (timerSeconds == intervalSeconds) return;
        intervalSeconds = timerSeconds;

        // delete short interval timer
        if (instance != null) {
            instance.cancel();
            instance = null;
        }

        // If the new value wasn't zero, create the new timer
        if (timerSeconds > 0) {
            instance = new IntervalTrackTask();
            GpsTracker.instance.getTimer().scheduleAtFixedRate(
                    instance, timerSeconds * 1000, timerSeconds * 1000);
        }

        // If we're using a PND, set the gateway keep alive rate to the same time
        if (ConfigManager.getBoolean("app.pnd-attached")) {
            GwKeepAliveTask.setReportRate(timerSeconds);
        }
    }

    public static final synchronized int getInterval() {
        return intervalSeconds;
    }

    public static final synchronized void setTrackPending(final boolean isPending) {
        trackPending = isPending;
        // The RTC time when the track became pending is the time run later sends.
        if (trackPending) pendingTrack = ModemCommands.getRtcTime();
    }

    /** {@inheritDoc} **/
    public final void run() {
        try {
            // Send a track packet if one was deemed to be needed
            if (trackPending) {
                GpsTracker.instance.sendTrackPoint(Boolean.TRUE, pendingTrack, true);
                pendingTrack = null;

                // Now that the track has been forced, set a timer for
                // resetting to the default interval value if GPS continues to be invalid
                final int invldReportTime = ConfigManager.getInt("prof.report-gps-invalid") * 60; // minutes to seconds
                // false param prevents recursive call to sendTrackPoint()
                setInterval(invldReportTime, false);
            }
            // After a possible pending track has been forced, send another track packet
            GpsTracker.instance.sendTrackPoint(null, null, true);
        } catch (Throwable th) {
            // Throwable is caught so the shared Timer thread keeps running.
            Log.error("IntervalTrackTask error!!", th);
        }
    }
}
