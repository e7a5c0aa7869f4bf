/**
 * Timer task that on each run logs free memory percentage, active threads and track pool size,
 * requests garbage collection below 15 % free, purges stale track points every fifth run, and
 * enqueues an RTC packet once the run count reaches the configured reset interval.
 */
public final class MemoryProfiler extends LoggedTimerTask {
    public static final Counter freeStats = new Counter();
    public static final Counter totalStats = new Counter();

    /**
     * Shared message buffer, emptied right after each log line.
     */
    private static final StringBuffer sb = new StringBuffer(128);

    private int runCount = 0;

    public MemoryProfiler() {
        super("MemoryProfiler", (byte) 2);
    }

    protected final void execute() {
        final Runtime runtime = Runtime.getRuntime();
        // note these are all long math
        final long totalMem = runtime.totalMemory();
        // Integer percentage: 2,900,000 free of 20,000,000 gives 14, which counts as low.
        final long freePercent = 100 * runtime.freeMemory() / totalMem;

        final boolean freeMemLow = freePercent < 15;
        Log.logAlways(sb.append("MemoryProfiler").append(": ").append(freePercent).append('%').append(" free out of ")
                .append(totalMem).append(" bytes").append(freeMemLow ? ", requesting GC" : "")
                .append(" / ").append(Thread.activeCount()).append(" active threads").append(
                " / ").append(TrackPoint.poolSize()).append(" pooled Tracks").toString());
        sb.delete(0, sb.length());

        // purge very old tracks every fifth run
        if (++runCount % 5 == 0) TrackPoint.purgeStale();
        if (freeMemLow) runtime.gc();

        int maxSize = ConfigManager.getInt("err.max-track-pool");
        // An oversized pool returns early, so runCount isn't reset and the RTC step is skipped
        // this run.
        if (maxSize > 0 && TrackPoint.poolSize() > maxSize) {
            Log.error(new StringBuffer("Track pool has grown too large SIZE=")
                    .append(TrackPoint.poolSize()).append(", MAX=").append(maxSize).toString(), null);
            DeviceCommands.logMessage("Rogue Pooling");
            return;
        }

        final int resetInterval = ConfigManager.getInt("rtc.reset-interval");
        // runCount counts runs since the last reset and is compared directly with the configured
        // interval.
        if (runCount < resetInterval) return;
        if (Log.isInfoEnabled()) Log.info(new StringBuffer("MemoryProfiler")
                .append(": RTC reset interval [").append(resetInterval).append(" min]").toString());

        // If battery is powered off, skip reset packet creation
        if (!GpsTracker.instance.isPoweredOff()) {
            GpsTracker.instance.enqueuePacket(Packet3.createRtcPacket());
        }
        runCount = 0;
    }
}
