import java.util.TimerTask;

public abstract class LoggedTimerTask extends TimerTask {
    /** Name of the task, used in log messages */
    private String taskName;

    /** Type of error reported if the task terminates due to an uncaught Throwable */
    private byte logType;

    /**
     * Ensures the outcome is logged once, however often cancel or an error reaches finish.
     */
    private boolean cancelled = false;

    /**
     * @param taskName See {@link #taskName}
     * @param logType See {@link #logType}
     */
    protected LoggedTimerTask(final String taskName, final byte logType) {
        this.taskName = taskName;
        this.logType = logType;
    }

    /**
     * A successful execute leaves the task scheduled; an error cancels it before the event is
     * raised, so it never runs again.
     */
    public final void run() {
        try {
            execute();
        } catch (Throwable th) {
            finish(th);
            AppTask.handleEvent(new Packet2((byte) 2, this.logType, 0, th));
        }
    }

    protected abstract void execute();

    /** Logs the outcome once, then cancels the task. */
    private final boolean finish(final Throwable err) {
        if (!cancelled) {
            cancelled = true;
            if (err != null) {
                Log.warn(new StringBuffer(String.valueOf(taskName)).append(" has erred: ").append(err).toString(), null);
            } else if (Log.isDebugEnabled()) {
                Log.debug((Object) new StringBuffer(String.valueOf(taskName)).append(" completed normally").toString());
            }
        }
        return super.cancel();
    }

    public final boolean cancel() {
        // Routed through finish so an explicit cancel also logs completion.
        return finish(null);
    }
}
