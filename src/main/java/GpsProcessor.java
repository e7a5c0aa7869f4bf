/**
 * Runs a repeating timer that drains buffered GPS track points from GpsTracker, drops reads whose
 * implied or reported speed is too high, and reduces each batch to its newest valid point, an
 * average speed, a maximum or alert speed and a distance. processFrames first measures distance
 * and time gaps between reads, starting from the shared last known point. It then walks the reads
 * backwards to keep the inliers, and applies drift, far-jump and ignition-motion checks before
 * publishing the point and calling GpsTracker.onSample. Static state is shared under the class
 * lock: the timer, the interval read in start, a dwell counter that turns repeated slow samples
 * into an ignition-off verdict, and three ignition flags. Those flags need a set order:
 * setIgnition(false), then latchIgnition, then setIgnition(true), after which one batch skips the
 * drift check.
 */
public final class GpsProcessor extends LoggedTimerTask {

    /**
     * Replaced on every start and cleared by stop; null means no processing is scheduled.
     */
    private static java.util.Timer timer;

    /**
     * Time to run timer task in seconds.
     */
    private static int intervalSeconds;

    /**
     * Counts consecutive samples that qualify as dwelling; it is reset by start and by any sample
     * that counts as motion.
     */
    private static int dwellCount;

    /**
     * Raised by setIgnition(false) and cleared only when consumeIgnitionEvent fires.
     */
    private static boolean ignitionOff;

    /**
     * Copy of ignitionOff taken by latchIgnition; a later setIgnition(true) confirms only if this
     * copy is set.
     */
    private static boolean ignitionOffLatched;
    private static boolean ignitionConfirmed;

    /**
     * Cancels any earlier timer so only one schedule runs, then schedules a fresh task at a fixed
     * rate whose first run comes one interval after start; an interval of 30 gives a run every
     * 30000 ms.
     */
    public static final synchronized void start() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new java.util.Timer();
        intervalSeconds = ConfigManager.getInt("app.gps-process-interval");
        // Dwell counting starts over with each new schedule.
        dwellCount = 0;

        timer.scheduleAtFixedRate(new GpsProcessor(), intervalSeconds * 1000, intervalSeconds * 1000);
    }

    /**
     * Cancels the schedule and releases every point still buffered, so none are left waiting for a
     * later run.
     */
    public static final synchronized void stop() {
        if (timer == null) {
            return;
        }

        if (Log.isInfoEnabled()) {
            Log.info("Canceling GpsProcessor");
        }

        timer.cancel();

        timer = null;

        /* Make sure to dispose of unprocessed records, if any */
        final TrackPoint[] tracks = GpsTracker.instance.drainRecords();
        if (tracks != null && tracks.length > 0) {
            for (int i = 0; i < tracks.length; i++) {
                TrackPoint.release(tracks[i]);
            }
        }
    }

    /**
     * Off only raises ignitionOff; on copies the latched state into ignitionConfirmed, so only the
     * order off, latch, on confirms the event.
     */
    public static final synchronized void setIgnition(final boolean on) {
        if (!on) {
            ignitionOff = true;
        } else {
            ignitionConfirmed = ignitionOffLatched;
        }
    }

    public static final synchronized void latchIgnition() {
        ignitionOffLatched = ignitionOff;
    }

    /**
     * Fires once, when off, latched and confirmed are all set, and clears all three so the same
     * event is never consumed twice.
     */
    private static final synchronized boolean consumeIgnitionEvent() {
        if (ignitionOff && ignitionOffLatched && ignitionConfirmed) {
            ignitionOff = false;
            ignitionOffLatched = false;
            ignitionConfirmed = false;
            return true;
        }

        return false;
    }

    private GpsProcessor() {
        super("GpsProcessor", (byte) 6);
    }

    /**
     * Timer runs always count dwell; a caller passing false feeds a sample without changing the
     * ignition state.
     */
    protected final void execute() {
        processFrames(true);
    }

    /**
     * Validates given NMEA read against the linear distance & time
     *
     * @return true if the read is valid
     */
    private static final boolean isValidSpeed(final TrackPoint newPoint, final double pStraightDist, final int pTimeDiff, final double maxSpeedMph) {
        if (Util.isValidPoint(newPoint)) {
            // A zero or negative time gap always fails, which rejects reads with equal timestamps
            // or a missing fix source. For example, 0.5 distance over 20000 ms is 0.025 per second
            // and passes a limit of 120, since 120 / 3600 is about 0.033.
            if (pTimeDiff > 0 && pStraightDist / (pTimeDiff / 1000.0) < maxSpeedMph / 3600.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drains the tracker, so every drained point must end up released or published. Invalid reads
     * and older valid ones are released in the reverse pass, and the single kept point is released
     * on each early return or published as the shared position.
     */
    public static final void processFrames(final boolean runDwell) {
        StringBuffer sBuffer = null;

        final TrackPoint[] tracks = GpsTracker.instance.drainRecords();

        if (tracks != null && tracks.length > 0) {
            final int batchSize = tracks.length;

            if (Log.isDebugEnabled()) {
                Log.debug((sBuffer = resetBuffer(sBuffer))
                    .append("GpsProcessor")
                    .append(": Processing ")
                    .append(batchSize)
                    .append(" NMEA frames")
                    .toString());
            }

            final double[] diffDists;
            final int[] diffTimes;

            double totalDistance = 0;

            int avgSpeedSum = 0;
            byte avgSpeed;
            int inlierCount = 0;

            byte maxSpeed = 0;
            boolean overdrive = false;

            // The shared last known point seeds the first distance and time gap, and later serves
            // as the reference for the drift and jump checks.
            TrackPoint falseLkp = TrackPoint.getShared(false);
            TrackPoint prevRead = falseLkp;

            diffDists = new double[batchSize];
            diffTimes = new int[batchSize];

            /* Populate temporal and distance data */
            for (int i = 0; i < batchSize; i++) {
                final TrackPoint read = tracks[i];

                // Entry 0 is the distance from the last known point; each later entry is the
                // distance from the read before it.
                diffDists[i] = Util.distanceKm(prevRead, read);

                // The gap stays 0 when either fix source is missing, and isValidSpeed then rejects
                // that read.
                if (prevRead != null && read.getFixSource() != null && prevRead.getFixSource() != null) {
                    diffTimes[i] = (int) (read.getFixSource().getTimeMillis() - prevRead.getFixSource().getTimeMillis());
                }

                prevRead = read;
            }

            /* Start in reverse to determine number of valid reads and their speeds */
            TrackPoint firstValid = null;
            final int maxValidMph = ConfigManager.getInt("app.gps-valid-calc-mph");
            final int alertSpeed = ConfigManager.getInt("prof.alert-speed");
            // Going from newest to oldest makes firstValid the newest inlier, and every older
            // inlier is released at once.
            for (int i = batchSize - 1; i >= 0; i--) {
                final TrackPoint read = tracks[i];
                /* Unsigned byte */
                final int mph = (read.getFlag()) & 255;

                // A read counts only when both its implied speed and its own reported speed are
                // within the configured limit.
                if (isValidSpeed(read, diffDists[i], diffTimes[i], maxValidMph) && mph <= maxValidMph) {
                    inlierCount++;

                    totalDistance += diffDists[i];

                    avgSpeedSum += mph;

                    if (firstValid == null) {
                        firstValid = read;
                    } else {
                        TrackPoint.release(read);
                    }

                    /* Remember the first speed reaching the alert speed */
                    if (!overdrive && alertSpeed != 0 && (overdrive = mph >= alertSpeed)) {
                        // An alert speed of 0 turns this off. Otherwise the newest read at or
                        // above the alert speed sets maxSpeed: reads of 70, 80 and 60, oldest
                        // first, with an alert of 65 give 80.
                        maxSpeed = (byte) mph;
                    }
                } else {
                    if (Log.isDebugEnabled()) {
                        sBuffer = resetBuffer(sBuffer);
                        sBuffer.append("GpsProcessor");
                        sBuffer.append(": Invalid read LL=");
                        sBuffer.append(read);
                        sBuffer.append(" MILES=");
                        sBuffer.append(StringUtil.formatDouble(diffDists[i]));
                        sBuffer.append(" REL.TIME=");
                        sBuffer.append(diffTimes[i]);
                        sBuffer.append(" SPD=");
                        sBuffer.append(mph);
                        Log.debug(sBuffer.toString());
                    }

                    TrackPoint.release(read);
                }
            }

            if (firstValid != null) {
                if (!overdrive) {
                    // Without an alert, maxSpeed is the newest valid read's own speed byte, not
                    // the batch maximum.
                    maxSpeed = firstValid.getFlag();
                }

                // inlierCount is at least 1 here. For example, inliers at 30, 31 and 33 sum to 94,
                // and 94 / 3 rounds to 31.
                avgSpeed = Util.roundToByte((float) avgSpeedSum / inlierCount);
            } else {
                if (Log.isDebugEnabled()) {
                    sBuffer = resetBuffer(sBuffer);
                    sBuffer.append("GpsProcessor");
                    sBuffer.append(": No valid NMEA frames found!");
                    Log.debug(sBuffer.toString());
                }
                // Nothing is held at this point, because the reverse pass released every read.
                return;
            }

            /*
             * Drift is only checked when no ping is pending and no ignition event was consumed.
             */
            final boolean didPing = GpsTracker.instance.isPingPending();
            // Because || short-circuits, a pending ping leaves the ignition event unconsumed, and
            // it is kept for a later batch.
            final boolean forceUpdate = didPing || consumeIgnitionEvent();

            boolean ignoreRead = false;

            /* CheckForDrift */if (!forceUpdate) {
                if (falseLkp != null) {
                    final boolean offLatched = GpsTracker.instance.isIgnitionOffLatched();

                    // Without a latched ignition-off, a position within the no-ignition range of
                    // the last known point counts as drift.
                    if (!offLatched && isLocationStable(false, firstValid, falseLkp)) {
                        ignoreRead = true;
                    } else if ((avgSpeed & 255) < ConfigManager.getInt("prof.drift-speed")) {
                        // Heading gap between the newest read and the last known point. With a
                        // drift setting of 30, codes 10 and 120 give 110 and the read is ignored.
                        // Codes 350 and 10 give 340, which is not below 330, so the read passes as
                        // a wrap-around.
                        final int courseDiff = (int) Util.abs((double) (firstValid.getCode() - falseLkp.getCode()));
                        final int driftDegrees = ConfigManager.getInt("prof.heading-drift-degrees");

                        // A drift setting of 0 or less turns the heading test off.
                        if (driftDegrees > 0
                            && courseDiff > driftDegrees
                            && courseDiff < 360 - driftDegrees) {
                            ignoreRead = true;
                        } else if (offLatched && isLocationStable(true, firstValid, falseLkp)) {
                            ignoreRead = true;
                        }
                    }
                }
            }

            if (ignoreRead) {
                if (Log.isDebugEnabled()) {
                    sBuffer = resetBuffer(sBuffer);
                    sBuffer.append("GpsProcessor");
                    sBuffer.append(": Drift detected, position NOT updated");
                    Log.debug(sBuffer.toString());
                }
                // Releasing the kept point leaves the last known position unchanged.
                TrackPoint.release(firstValid);

                // A batch that drifts before any movement ends here. Once moving, it still reaches
                // dwell counting with zero speeds and distance, so a stopped vehicle that drifts
                // can still reach the dwell limit.
                if (!GpsTracker.instance.isMoving()) {
                    /* Haven't started moving, and drift detected */
                    return;
                } else {
                    if (Log.isDebugEnabled()) {
                        sBuffer = resetBuffer(sBuffer);
                        sBuffer.append("GpsProcessor");
                        sBuffer.append(": Check dwell since moving");
                        Log.debug(sBuffer.toString());
                    }
                    /* Let through 'off' states for consideration */
                    avgSpeed = 0;
                    maxSpeed = 0;
                    totalDistance = 0;
                    overdrive = false;
                }
            } else {
                double distFromLast = 0;
                /* used in validity filtering and heading changes */
                if (falseLkp != null) {
                    // Straight-line distance from the last known point to the newest valid read.
                    // It is tested against the elapsed time unless a ping forces the read through.
                    distFromLast = Util.distanceKm(falseLkp, firstValid);

                    /* Make sure that the valid LatLon isn't too far from the last known position for the speed we're moving */
                    if (!didPing && !isValidSpeed(firstValid, distFromLast, (int) (firstValid.getFixSource().getTimeMillis() - falseLkp.getFixSource().getTimeMillis()), maxValidMph)) {
                        if (Log.isDebugEnabled()) {
                            sBuffer = resetBuffer(sBuffer);
                            sBuffer.append("GpsProcessor");
                            sBuffer.append(": GPS data too far from LKP, throwing out all reads!");
                            Log.debug(sBuffer.toString());
                        }

                        /* Make sure we properly release allocated LatLon */
                        TrackPoint.release(firstValid);
                        return;
                    }
                }

                /* Choose linear distance when it exceeds the summed distance */
                final boolean straightLine = distFromLast > totalDistance;
                // For example, reads summing to 0.8 that lie 1.2 from the last known point report
                // 1.2.
                if (straightLine) {
                    totalDistance = distFromLast;
                }

                /*
                 * This is our check on the validity of ignition change
                 */
                /* InferMotionFromDist */if (!forceUpdate && runDwell && GpsTracker.instance.isIgnitionLatchActive() && !GpsTracker.instance.isMoving()) {
                    // This runs only while the ignition latch is active and the vehicle is not
                    // moving. Short distance at low speed confirms the ignition is off and drops
                    // the batch. Anything else counts as motion, and when onMotionDetected returns
                    // false a warning text is queued.
                    if (!(totalDistance >= ConfigManager.getDouble("app.min-moving-distance")) && (avgSpeed & 255) < ConfigManager.getInt("app.revert-ign-speed")) {
                        TrackPoint.release(firstValid);

                        if (Log.isDebugEnabled()) {
                            sBuffer = resetBuffer(sBuffer);
                            sBuffer.append("GpsProcessor");
                            sBuffer.append(": Ignition confirmed off, discarding GPS data");
                            Log.debug(sBuffer.toString());
                        }

                        return;
                    } else {
                        if (!GpsTracker.instance.onMotionDetected(false)) {
                            /* Report driving while the state of ignition is being ignored */
                            final String msgText = ModemCommands.getRtcValue() + " Ignoring state of ignition due to motion detection: " + "AVGSPD=" + (avgSpeed & 255) + ", " + "DIST=" + StringUtil.formatDouble(totalDistance);

                            if (Log.isWarnEnabled()) {
                                sBuffer = resetBuffer(sBuffer);
                                sBuffer.append("GpsProcessor");
                                sBuffer.append(": ");
                                sBuffer.append(msgText);
                                Log.warn(sBuffer, null);
                            }

                            /* Send a message to report this condition */
                            GpsTracker.instance.enqueueText(msgText);
                        }
                    }
                }

                /* Update last known position */
                if (Log.isDebugEnabled()) {
                    sBuffer = resetBuffer(sBuffer);
                    sBuffer.append("GpsProcessor");
                    sBuffer.append(": Updating LKP using ");
                    sBuffer.append(straightLine ? "straight line" : "point-to-point sum");
                    sBuffer.append(" distance");
                    Log.debug(sBuffer.toString());
                }

                // addSpeed receives the chosen distance before the point becomes the shared
                // position.
                GpsTracker.instance.addSpeed(totalDistance);

                // Publishing hands the kept point to the shared slot in place of releasing it.
                TrackPoint.publishShared(firstValid);
            }

            // The ping is marked received after the position update; the empty ping is sent only
            // after onSample has run.
            if (didPing) {
                GpsTracker.instance.markPingReceived();
            }

            if (runDwell) {
                // Copied into finals for the finally block, so onSample is still called if a
                // config lookup throws.
                final double dist = totalDistance;
                final boolean maxAlert = overdrive;
                final byte mSpeed = maxSpeed;
                final byte aSpeed = avgSpeed;
                Boolean turnedOn = null;

                try {
                    // An active ignition latch counts as dwelling, as does a low average speed
                    // with distance under the moving minimum; anything else counts as motion and
                    // resets the counter.
                    if (GpsTracker.instance.isIgnitionLatchActive() || ((aSpeed & 255) <= ConfigManager.getInt("prof.dwell-speed") && !(dist >= ConfigManager.getDouble("app.min-moving-distance")))) {
                        ++dwellCount;

                        /* Round the dwell time up to whole intervals */
                        final int dwellTime = ConfigManager.getInt("prof.dwell-time");
                        // The dwell time is rounded up to whole intervals: 65 with an interval of
                        // 30 gives 2 plus 1, so 3 samples are needed before turnedOn becomes
                        // FALSE.
                        int dwellIterations = dwellTime / intervalSeconds;
                        if (dwellTime % intervalSeconds != 0) {
                            ++dwellIterations;
                        }

                        if (dwellCount >= dwellIterations) {
                            turnedOn = Boolean.FALSE;
                        }
                    } else {
                        turnedOn = Boolean.TRUE;
                        dwellCount = 0;
                    }
                } finally {
                    // turnedOn stays null while dwelling is below the limit, which reports no
                    // ignition change.
                    GpsTracker.instance.onSample(turnedOn, aSpeed, mSpeed, maxAlert);
                }
            } else {
                /* Inhibit any changing of the ignition state here */
                GpsTracker.instance.onSample(null, avgSpeed, maxSpeed, overdrive);
            }

            if (didPing) {
                GpsTracker.instance.sendEmptyPing();
            }
        } else {
            if (Log.isDebugEnabled()) {
                sBuffer = resetBuffer(sBuffer);
                sBuffer.append("GpsProcessor");
                sBuffer.append(": No NMEA frames to process!");
                Log.debug(sBuffer.toString());
            }
        }
    }

    /**
     * Lets each call of processFrames reuse one buffer, created only when the first log line is
     * built.
     */
    private static final StringBuffer resetBuffer(StringBuffer sBuffer) {
        if (sBuffer == null) {
            sBuffer = new StringBuffer(150);
        } else {
            sBuffer.delete(0, sBuffer.length());
        }
        return sBuffer;
    }

    private static final boolean isLocationStable(final boolean ignition, final TrackPoint curr, final TrackPoint last) {
        final double stabilityRange = ConfigManager.getDouble(ignition
            ? "app.drift-ll-diff.ign"
            : "app.drift-ll-diff.no-ign");

        // Both the latitude and the longitude gap must be strictly below the range; the ignition
        // argument picks which configured range applies.
        if (Util.abs(curr.getLatitude() - last.getLatitude()) < stabilityRange
            && Util.abs(curr.getLongitude() - last.getLongitude()) < stabilityRange) {
            return true;
        }

        return false;
    }
}
