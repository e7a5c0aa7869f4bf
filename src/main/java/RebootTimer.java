/*
 * Keeps at most one pending one-shot timer per name on the tracker's shared timer; when it fires
 * it logs the name through DeviceCommands and removes its entry so the same name can be scheduled
 * again.
 */
import java.util.Hashtable;
import java.util.TimerTask;

/**
 * Named one-shot timer that fires once a condition has persisted for a
 * configured number of minutes.
 */
public final class RebootTimer extends TimerTask {
    private static final Hashtable pendingTimers = new Hashtable(4);

    public static final synchronized void schedule(final String timerName, final String confProperty) {
        // Don't create a new timer if one is already pending
        if (pendingTimers.get(timerName) instanceof RebootTimer) return;
        final int minutes = ConfigManager.getInt(confProperty);
        // Zero or negative minutes in the property disable the timer.
        if (minutes <= 0) return;
        if (Log.isDebugEnabled()) Log.debug(new StringBuffer("Started reboot timer ")
                .append(timerName).append(", expires in ").append(minutes).append(" minutes"));
        final RebootTimer timer = new RebootTimer(timerName);
        // 30 minutes gives 30 * 60000 = 1,800,000 ms; the int product is masked to a non-negative
        // long.
        GpsTracker.instance.getTimer().schedule(timer, minutes * (1000 * 60) & 0xffffffffL);
        pendingTimers.put(timerName, timer);
    }

    public static final synchronized void cancelReboot(final String timerName) {
        final Object obj = pendingTimers.remove(timerName);
        if (!(obj instanceof RebootTimer)) return;
        ((RebootTimer)obj).cancel();
        if (Log.isDebugEnabled()) Log.debug(new StringBuffer("Canceled reboot timer ").append(timerName));
    }

    private String key;

    private RebootTimer(final String key) {
        this.key = key;
    }

    public final void run() {
        try {
            Log.logAlways(new StringBuffer("Reboot timer expired: ").append(key).toString());
            DeviceCommands.logMessage(key);
        } finally {
            // Runs even if logging throws, so the entry is removed and the name can be scheduled
            // again.
            cancelReboot(key);
        }
    }
}
