import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: sleep and wake by command, and power save after the ignition is turned off. */
public class PowerTest extends Tracker {

    private static void awaitAwake(final boolean awake) throws Exception {
        Tracker.await(awake ? "awake" : "asleep", 15000, new Tracker.Condition() {
            public boolean holds() {
                return ModemCommands.isAwake() == awake;
            }
        });
    }

    @Test
    public void sleepAndWakeCommandsStopAndRestartTheModule() throws Exception {
        int lines = Tracker.lines();
        Tracker.sms("cmd=GOTO-SLEEP");
        Tracker.awaitLine(lines, "MODEM: SMS to 5551234567: Putting device to sleep", 10000);
        lines = Tracker.awaitLine(lines, "MODEM: AT+CFUN=9", 10000);
        awaitAwake(false);
        Tracker.sms("cmd=WAKE-UP");
        Tracker.awaitLine(lines, "MODEM: AT+CFUN=1", 10000);
        awaitAwake(true);
        // the sender stopped by the sleep may still take (and lose) a packet queued after the wake
        String reply = null;
        for (int i = 0; reply == null; i++) {
            try {
                reply = Tracker.command("cmd=GET-RSSI");
            } catch (AssertionError lostToTheStoppedSender) {
                if (i == 2) throw lostToTheStoppedSender;
            }
        }
        assertEquals("RSSI is 25", reply);
    }

    @Test
    public void ignitionOffStartsThePowerSaveTimerAndTurningPowerSaveOffWakes() throws Exception {
        ConfigManager.setProperty("app.powersave-delay", "1");
        ConfigManager.setProperty("app.powersave", "true");
        try {
            new GpioPolarityCommand().ATEvent("^SCPOL: 0,0");
            Tracker.await("ignition on", 10000, new Tracker.Condition() {
                public boolean holds() {
                    return GpsTracker.instance.isIgnitionOn();
                }
            });
            new GpioPolarityCommand().ATEvent("^SCPOL: 0,1");
            awaitAwake(false);
        } finally {
            ConfigManager.setProperty("app.powersave", "false");
            ConfigManager.removeProperty("app.powersave-delay");
        }
        awaitAwake(true);
    }
}
