import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: watchdog, memory profiler, the boot state and the legacy storage cleanup. */
public class HealthTest extends Tracker {

    @Test
    public void watchdogPulsesItsRelayAndTheMemoryProfilerRuns() throws Exception {
        Tracker.awaitLine(0, "MODEM: output pin 8 set to 1", 10000);
        Tracker.awaitLine(0, "MemoryProfiler: ", 60000);
    }

    @Test
    public void bootIsCountedDirtyUntilAShutdownAndLegacyStorageIsCleanedOnce() throws Exception {
        assertTrue(Tracker.command("cmd=SYSTEM-STATUS").indexOf("RB=(1 since ") != -1);
        assertTrue(Tracker.flashFile("app.cfg").indexOf("legacy-cleanup-done=true") != -1);
    }
}
