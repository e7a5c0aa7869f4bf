/**
 * Timer task that pulses relay D for about 100 ms, runs the CLEAR-SMS command when hasSmsStorage()
 * is true, then pulses relay D again; pulseWatchdog is static and can run outside the timer.
 */
public final class WatchdogTask extends LoggedTimerTask {

    public WatchdogTask() {
        super("WatchdogTask", (byte)1);
    }

    @Override
    protected final void execute() {
        pulseWatchdog();
    }


    public static final void pulseWatchdog() {
        RelaySwitch.relayD.setState(true);
        DeviceCommands.sleepFor(100L);
        RelaySwitch.relayD.setState(false);
        if (ModemCommands.hasSmsStorage()) {
            CommandHandler.handle(null, "cmd=CLEAR-SMS", null);
        }
        RelaySwitch.relayD.setState(true);
        DeviceCommands.sleepFor(100L);
        RelaySwitch.relayD.setState(false);
    }
}
