import java.util.TimerTask;

/**
 * Applies a pin state change after the pin's toggle delay
 * and fires a track if the pin is configured to do so.
 */
public final class DelayedToggleTask extends TimerTask {
    private final ExternalPin pin;
    private final Boolean forcedState; // null when the task drains the pin's stored timestamps

    /**
     * Stops when the tracker rejects the state change, so a rejected change never fires a track.
     */
    private static void applyToggle(ExternalPin pin, boolean active, DateTime timeStamp) {
        if (!pin.applyState(active)) return;

        /*
         * Determine if this state change should cause a track as well,
         * and construct the track event accordingly.
         */
        byte trackState = pin.stateFiresTrack == -1?
                ConfigManager.getByte("extpin.default.state-fires-track") :
                pin.stateFiresTrack;
        // Even values fire on activation and positive values on deactivation: 2 fires on both, 1
        // only on deactivation, 0 only on activation, -1 on neither.
        boolean fireTrack = (active && trackState % 2 == 0) || (!active && trackState > 0);
        if (fireTrack) {
            long currentTime = System.currentTimeMillis();
            // A new one-minute window opens on the first track or once 60000 ms have passed, and
            // the count restarts at 1.
            if (pin.lastTrackTime == 0 || (currentTime - pin.lastTrackTime) >= (60 * 1000)) {
                pin.lastTrackTime = currentTime;
                pin.trackCount = 1;
            } else {
                pin.trackCount ++;
                byte allowedTracks = pin.getTracksPerMinute();
                // Both sides are compared as unsigned bytes, so limits up to 255 work and a
                // wrapped trackCount is still ordered; a limit of 0 means unlimited.
                if (allowedTracks != 0 && (pin.trackCount & 0xff) > (allowedTracks & 0xff)) {
                    Log.warn("DelayedToggleTask: Track number [" + pin.trackCount + "] within one minute for "
                            + pin.toString() + " is denied! Max allowed is [" + allowedTracks + "]", null);

                    return;
                }
            }

            // "off" for active matches the inverted state that applyState passes to the tracker.
            if (Log.isInfoEnabled()) Log.info("DelayedToggleTask: " + pin.toString() + " turned "
                    + (active? "off" : "on") + ", firing track!");
            // timeStamp is null for tasks built with a forced state.
            GpsTracker.instance.sendTrackPoint(null, timeStamp, false);
        }
    }

    DelayedToggleTask(ExternalPin pin, boolean active) {
        this.pin = pin;
        this.forcedState = active? Boolean.TRUE : Boolean.FALSE;
    }

    DelayedToggleTask(ExternalPin pin) {
        this.pin = pin;
        this.forcedState = null;
    }

    public final void run() {
        try {
            if (forcedState == null) {
                DateTime[] stamps = pin.drainTracks();
                // a millisecond value of 1 marks a timestamp stored for activation
                if (stamps != null) for (int i = 0; i < stamps.length; i ++) {
                        // Field 14 is Calendar.MILLISECOND.
                        applyToggle(pin, (stamps[i].calendar.get(14) == 1), stamps[i]);
                }
            } else applyToggle(pin, forcedState.booleanValue(), null);
        } finally {
            /* Each DelayedToggleTask runs once only. */
            cancel();
        }
    }
}
