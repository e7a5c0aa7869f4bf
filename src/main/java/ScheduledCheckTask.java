import java.util.TimerTask;

/**
 The ScheduledCheckTask class is used as a TimerTask to push an Event into the Event Queue once the timer expires.
 */
public final class ScheduledCheckTask extends TimerTask {

    /**
     The message that will be sent to this instance's task whenever a run() call is executed.
     */
    public final Packet2 message;

    /**
     Creates a new ScheduledCheckTask instance to send the supplied message into the event queue when the timer
     expires.

     @param msg  the message to push into the event queue
     */
    public ScheduledCheckTask(final Packet2 msg) {
        message = msg;
    }

    /**
     Sends the message into the event queue once, then cancels this task. A GPS reset message is reported first; a
     sleep message is dropped if power saving has been disabled in the meantime.
     */
    public final void run() {
        try {            

            // If we are processing a GPS reset message, report that no GPS fix was obtained.
            if (message.kind == 5 && message.flags == 52) {
                final String smsText;

                final StringBuffer messageBuffer = new StringBuffer(39);

                messageBuffer.append(ModemCommands.getRtcValue());
                messageBuffer.append(" No GPS fix for ");
                messageBuffer.append(ConfigManager.getProperty("app.no-gps-reset-delay"));
                messageBuffer.append("min");
                smsText = messageBuffer.toString();

                Log.logAlways(smsText);

                if (GpsTracker.instance.isIgnitionOn() || !GpsTracker.instance.isIgnitionOffLatched()) {
                    GpsTracker.instance.enqueueText(smsText);
                }
            } else if (message.kind == 7) {

                // Only enter sleep mode when power saving is still enabled.
                if (!ConfigManager.getBoolean("app.powersave")) {
                    if (Log.isInfoEnabled()) { Log.info("Power save disabled since timer started"); }
                    return;
                }

                if (Log.isInfoEnabled()) { Log.info("Ignition off for extended period, entering power save mode"); }
            }

            // Pass the message on so that action can be taken on it.
            AppTask.handleEvent(message);
        } finally {
            cancel();
        }
    }
}
