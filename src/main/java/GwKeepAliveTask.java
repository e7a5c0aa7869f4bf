import java.util.TimerTask;

/**
 * <p>Periodically sends a keepalive packet carrying the hardware id to the gateway.</p>
 */
public final class GwKeepAliveTask extends TimerTask {
    private static GwKeepAliveTask instance;
    private static int currentRate;

    public static final synchronized void setReportRate(final int reportRate) {
        // A nonzero rate within the valid range stops the keepalive, anything else uses the max rate
        final int profileRate = ConfigManager.getInt("prof.moving-report-rate");
        final int maxRate = Math.max(profileRate, ConfigManager.getInt("app.track-tx-interval"));
        // E.g. profile 60 and tx interval 120 give maxRate 120: a report rate of 30 cancels the
        // keepalive, while 0 or 300 sends one every 120 s.
        final int rate = (reportRate != 0 && reportRate <= maxRate) ? 0 : maxRate;

        if (rate == currentRate) return;
        currentRate = rate;

        // delete short interval timer
        if (instance != null) {
            instance.cancel();
            instance = null;
        }

        if (rate > 0) {
            instance = new GwKeepAliveTask();
            GpsTracker.instance.getTimer().scheduleAtFixedRate(instance, rate * 1000, rate * 1000);
        }
    }

    /** {@inheritDoc} **/
    public final void run() {
        try {
            if (PacketChannel.instance == null || !PacketChannel.instance.enabled) return;

            // While the device is asleep, reset the keepalive rate
            if (GpsTracker.instance.isAsleep()) {
                // With maxRate at least 1, a rate of 1 resolves to 0, so this cancels the
                // keepalive.
                setReportRate(1);
                return;
            }

            // Send a keepalive carrying the hardware id
            final GpsTracker gps = GpsTracker.instance;
            final Packet packet = new Packet(null, false);
            // Four bytes: type 103, then the hardware id in three unsigned bytes.
            packet.data = PacketBuffer.allocateWithOrder(4, false).writeByte((byte) 103)
                    .writeUnsigned(ConfigManager.getInt("hardware.id"), 3).bytes;
            gps.enqueuePacket(packet);
        } catch (Throwable th) {
            // Everything is caught because an exception escaping a TimerTask ends the shared Timer
            // thread and all its tasks.
            Log.error("GwKeepAliveTask error!!", th);
        }
    }
}
