import java.util.Hashtable;

public abstract class AbstractTask implements Runnable {
    /**
     * Maps each task name to the Counter that numbers its threads, so repeated starts of one name
     * get distinct thread names.
     */
    private static final Hashtable threads = new Hashtable(7);

    /** Set to true to request that the task cleanly stop processing */
    public boolean stopRequested;

    /** Name of the task, also used as the thread name with a counter */
    private String taskName;

    /** Type of error reported if the task terminates due to an uncaught Throwable */
    private byte logType;

    /** Starts the task in a new thread named after the task and a per-name counter. */
    public static final AbstractTask startTask(final AbstractTask task) {
        Counter counter;
        if ((counter = (Counter)threads.get(task.taskName)) == null) {
            counter = new Counter();
            threads.put(task.taskName, counter);
        }
        // The thread name is the task name, '-', and the counter value, which advances with each
        // start.
        new Thread(task, new StringBuffer(String.valueOf(task.taskName)).append('-')
                .append(counter.getAndIncrement()).toString()).start();
        return task;
    }

    /**
     * @param name See {@link #taskName}
     * @param errorLvl See {@link #logType}
     */
    protected AbstractTask(final String name, final byte errorLvl) {
        this.taskName = name;
        this.logType = errorLvl;
    }

    public final void run() {
        try {
            // Registered before onStart and removed on both exit paths below, so a finished or
            // failed task gets no more config callbacks.
            if (this instanceof ConfigListener) {
                ConfigManager.addListener((ConfigListener)this);
            }
            onStart();
            execute();
        } catch (Throwable th) {
            if (this instanceof ConfigListener) {
                ConfigManager.removeListener((ConfigListener)this);
            }
            // The termination event is raised only when handleError returns true; on normal
            // completion its result is ignored.
            if (handleError(th)) {
                AppTask.handleEvent(new Packet2((byte) 2, this.logType, 0, th));
            }
            return;
        }
        if (this instanceof ConfigListener) {
            ConfigManager.removeListener((ConfigListener)this);
        }
        handleError(null);
    }

    /** Additional steps that should occur right before execution starts. */
    protected void onStart() {
        if (Log.isInfoEnabled()) Log.info(new StringBuffer(String.valueOf(this.taskName)).append(" started").toString());
    }

    /**
     * When this method completes normally, the task will be considered to
     * have completed its tasks successfully.  Exceptions thrown will
     * cause the task to exit (although additional logic may be added to
     * {@link #handleError(Throwable)}.
     */
    protected abstract void execute();

    /**
     * @return {@code true} by default; {@code false} suppresses the termination event after an error
     */
    protected boolean handleError(final Throwable err) {
        if (err != null) {
            Log.warn(new StringBuffer(String.valueOf(taskName)).append(" has erred: ").append(err).toString(), null);
        } else if (Log.isInfoEnabled()) {
            Log.info(new StringBuffer(String.valueOf(taskName)).append(" completed normally").toString());
        }
        return true;
    }
}
