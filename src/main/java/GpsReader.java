/*
 * Runs as a named task that reads the GPS input stream one byte at a time, builds lines in a
 * buffer and parses those starting with '$' as NMEA sentences. Fix sentences update the tracker's
 * fix state, while RMC-style sentences sync the clock and add track points, or put the GPS to
 * sleep when the modem is not awake. Each complete sentence can also be copied to the serial port
 * when serial output is enabled through the configuration listener and the GPS is built in. Read
 * errors are retried after sleeps, and the fifth I/O failure ends the task with an exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads and processes NMEA data from the GPS stream.  If the end of stream is
 * reached, this class keeps trying to read.  After {@link #readFailures}
 * reaches five, the task fails with an exception.
 */
public final class GpsReader extends AbstractTask implements ConfigListener {
    /**
     * Count of I/O read failures; the fifth one makes execute throw.
     */
    private byte readFailures;
    
    /** Number of output failures in a row - reset to zero upon success */
    private byte writeFailures;
    
    /** If this is true, the device's PND will be ignored */
    private boolean serialOutEnabled;

    /**
     * The last '$' line and the time it was stored, written by the reader thread for each
     * terminated sentence.
     */
    public static String lastSentence;
    public static long lastSentenceTime;
    
    public GpsReader() {
        // Error level 5 travels in the event that run() raises if execute throws.
        super("GpsReader", (byte) 5);
    }

    // Implementation of ConfigListener

    /** {@inheritDoc} */
    public final boolean accepts(final String key) {
        // Only the serial-output key is accepted.
        return "app.nmea-serial-out".equals(key);
    }

    /** {@inheritDoc} */
    public final void propertyChanged(final String key, final String val) {
        // onStart also calls this with the stored value, so the flag is set before the first read.
        this.serialOutEnabled = StringUtil.isTrue(val);
        if (Log.isInfoEnabled()) Log.info(new StringBuffer("NMEA serial output set to: ")
                .append(this.serialOutEnabled).toString());
        // Enabling output forces the PND-attached flag to false and sets 4800 baud; disabling
        // changes neither.
        if (this.serialOutEnabled) {
            // config setting takes priority over PND inserted detection
            ConfigManager.setProperty("app.pnd-attached", "false");
            SerialPort.getInstance().setBaudRate(4800);
        }
    }

    // Overrides of AbstractTask

    /** {@inheritDoc} */
    protected final void onStart() {
        super.onStart();
        propertyChanged("app.nmea-serial-out",
                ConfigManager.getProperty("app.nmea-serial-out"));
    }

    /** {@inheritDoc} */
    protected final void execute() {
        // Holds the current line; 80 is only the starting capacity.
        final StringBuffer sb = new StringBuffer(80);

        // Sampled once per run, so a power change after start doesn't affect forwarding.
        final boolean isBuiltIn = !GpsTracker.instance.isPowered();
        int ch;
        InputStream is;
        String sentence;
        while (!this.stopRequested) {
            // The stream is fetched on every pass; a null stream is retried every 5 seconds unless
            // a stop was requested.
            if ((is = GpsTracker.instance.openGps(true)) == null) {
                if (this.stopRequested) break;
                Log.warn("GPS InputStream is null, will try again after sleep", null);
                DeviceCommands.sleepFor(5000L);
                continue;
            }
            try {
                // Blocking single-byte read; stopRequested is only checked between reads.
                ch = is.read();
            } catch (final InterruptedIOException iioe) {
                // Caught before IOException because it is a subclass; if the modem is asleep
                // execute returns normally after flagging a restart, so run logs normal
                // completion, otherwise the read is retried.
                if (Log.isInfoEnabled()) Log.info(new StringBuffer("Read interrupted from sleep/wake cycle: ")
                        .append(iioe.getMessage()).toString());
                if (!ModemCommands.isAwake()) {
                    // Flag the GPS task for a restart
                    AppTask.gpsRestartPending = true;
                    return;
                }
                continue;
            } catch (final IOException ioe) {
                // Failures one to four log, sleep 1 s and retry, or return if a stop was
                // requested; the fifth logs an error and throws, which run turns into an error
                // event.
                this.readFailures++;
                if (this.readFailures < 5) {
                    Log.warn(new StringBuffer("Failed to read GPS stream ")
                                    .append(this.readFailures).append(" times: ")
                                    .append(ioe).toString(), null);
                    if (!this.stopRequested) {
                        DeviceCommands.sleepFor(1000L);
                        continue;
                    }
                    return;
                }
                Log.error(new StringBuffer("Failed to read GPS stream ").append(this.readFailures)
                        .append(" times, throwing exc").toString(), null);
                throw new WahooException(null, ioe);
            }
            // End of stream (-1) is not fatal; the loop waits 5 s and reads again.
            if (ch == -1) {
                Log.warn("End of GPS stream reached", null);
                DeviceCommands.sleepFor(5000L);
                continue;
            }
            // Length before this byte is appended, used by the checks below and for clearing.
            final int len = sb.length();
            if ('\r' != ch && '\n' != ch) {
                // A new '$' or UBX (0xB5) header after a long unterminated run: dump and discard it
                if (('$' == ch || 0xB5 == ch) && len > 7) {
                    // A '$' or 0xB5 arriving with more than 7 chars buffered means the previous
                    // run never got a line end; it is logged as hex and dropped, and the header
                    // byte is then appended below so it starts the next line.
                    final String receivedText = sb.toString();
                    if (Log.isInfoEnabled()) Log.info(new StringBuffer("GPS binary packet: ")
                            .append(Util.toHex(receivedText.getBytes())).toString());
                    sb.delete(0, len);
                }
            } else {
                // Skip blank lines
                if (len == 0) continue;

                // A terminated line not starting with '$' isn't cleared: its terminator is
                // appended and the text stays buffered until a later header dumps it.
                if ('$' == sb.charAt(0)) {
                    // Stored before parsing so the failure log and the forwarder both see this
                    // line.
                    sentence = lastSentence = sb.toString();
                    lastSentenceTime = System.currentTimeMillis();
                    try {
                        // GPGGA = fix information
                        // GPRMC = position, speed and date
                        //          $GPRMC,HHmmss,status,Lat,n,Lon,e,knots,deg,DDMMYY,
                        if ('T' == sentence.charAt(3) && Log.isInfoEnabled()) {
                            Log.info(new StringBuffer("NMEA info sentence: ")
                                    .append(lastSentence).toString());
                        }
                        final String[] ary;
                        // Field indexes follow the split, so ary[0] is the sentence id such as
                        // $GPGGA.
                        if ((ary = StringUtil.splitOnChar(sentence, ',')) != null) {
                            // Determine satellite and quality information
                            if ('G' == sentence.charAt(4)) {
                                // $GPGGA,HHMMSS,Lat,N,Lon,E,qual,satCount[...]
                                if (ary.length >= 9) {
                                    // charAt(4) == 'G' matches ids like $GPGGA; ary[6] and ary[7]
                                    // are passed on as satellite count and fix indicator, a
                                    // positive count meaning a fix.
                                    final int satelliteCount = StringUtil.parseInt(ary[6]);
                                    final int positionFixIndicator = StringUtil.parseInt(ary[7]);
                                    GpsTracker.instance.onFixChanged(satelliteCount > 0, (byte)positionFixIndicator);
                                }
                            } else if ('R' == sentence.charAt(3)) {
                                // $GPRMC,HHMMSS,status,Lat,n,Lon,e,knots,deg,DDMMYY,[...]
                                if (ary.length >= 10) {
                                    // Put the GPS to sleep while the device is not awake
                                    if (!ModemCommands.isAwake()) {
                                        // While the modem is asleep no time or track point is
                                        // taken from the sentence.
                                        GpsTracker.instance.sleepGps();
                                    } else {
                                        DateTime gpsTime = null;
                                        // Time of day followed by the date (DDMMYY)
                                        final String fullTime = new StringBuffer(String.valueOf(ary[1])).append(ary[9]).toString();
                                        if (fullTime.length() >= 15) {
                                            gpsTime = new DateTime();
                                            gpsTime.setYear(StringUtil.parseInt("20".concat(fullTime.substring(13, 15))));
                                            gpsTime.setMonth(StringUtil.parseByte(fullTime.substring(11, 13)));
                                            gpsTime.setDay(StringUtil.parseByte(fullTime.substring(9, 11)));
                                            gpsTime.setHour(StringUtil.parseByte(fullTime.substring(0, 2)));
                                            gpsTime.setMinute(StringUtil.parseByte(fullTime.substring(2, 4)));
                                            gpsTime.setSecond(StringUtil.parseByte(fullTime.substring(4, 6)));
                                            gpsTime.setMillisecond(StringUtil.parseByte(fullTime.substring(7, 9)));
                                        }
                                        // Store time sync and track positions
                                        if (gpsTime != null) {
                                            // Clock sync is checked first; a track point is added
                                            // only when both coordinates pass the check below.
                                            GpsTracker.instance.checkTimeSync(gpsTime);

                                            // The direction letter follows the value in the
                                            // sentence, so ary[4] and ary[6] are the letters.
                                            final double lat = parseCoordinate(true, ary[4], ary[3]);
                                            final double lon = parseCoordinate(false, ary[6], ary[5]);

                                            if (Util.bothNonZero(lat, lon)) {
                                                final double speed = StringUtil.parseDouble(ary[7]);
                                                final double heading = StringUtil.parseDouble(ary[8]);
                                                // The speed field is scaled by 1.150757 and rounded
                                                // to a byte; the heading is truncated to a short.
                                                GpsTracker.instance.addRecord(TrackPoint.obtain(
                                                        lat, lon, Util.roundToByte(speed * 1.150757),
                                                        (short)heading, gpsTime));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (final Throwable th) {
                        // Any parse error, such as a short field or bad number, is logged and the
                        // line is still forwarded and cleared.
                        Log.warn(new StringBuffer("Failed to parse NMEA [")
                                .append(lastSentence).append("] ")
                                .append(th).toString(), null);
                    }

                    // Forward the GPS data to serial port
                    if (isBuiltIn && this.serialOutEnabled) {
                        // The line goes out as its bytes plus one '\n', opening the output stream
                        // if it isn't open.
                        final String data = lastSentence;
                        final GpsReader task = this;
                        try {
                            final SerialPort serial = SerialPort.getInstance();
                            serial.write(data.getBytes());
                            if (serial.outputStream == null) serial.openOutput();
                            if (serial.outputStream != null) serial.outputStream.write('\n');
                            serial.flush();
                            // Success resets the streak; ten failures in a row turn forwarding off
                            // until the property is set again.
                            task.writeFailures = 0;
                        } catch (final IOException ioe) {
                            task.writeFailures++;
                            if (task.writeFailures >= 10) {
                                Log.error(new StringBuffer("Failed to write NMEA stream ")
                                        .append(task.writeFailures).append(" times, turning serial out off: ")
                                        .append(ioe).toString(), null);
                                task.serialOutEnabled = false;
                            }
                        }
                    }
                    // Clearing and continuing keeps the terminator out of the buffer.
                    sb.delete(0, len);
                    continue;
                }
            }
            // Each byte not consumed above is appended as a char of the same code, including
            // terminators of non-'$' lines.
            sb.append((char)ch);
        }
    }

    /**
     * Converts NMEA coordinate data into a degrees value.
     * @return Position in decimal degrees
     */
    private static final double parseCoordinate(final boolean isLatitude, final String dirLetter, final String pos) {
        // Missing letter or value gives 0; example "4807.038" with N gives 48 + 7.038/60 =
        // 48.1173, and "01131.000" with W gives -(11 + 31/60) = -11.5167; any other letter also
        // gives 0.
        if (!StringUtil.hasText(dirLetter) || !StringUtil.hasText(pos)) return 0;
        // Latitude has two degree digits, longitude three; the rest of the string is minutes.
        final int degLen = isLatitude ? 2 : 3;
        final double deg = Double.parseDouble(pos.substring(0, degLen));
        double mins = Double.parseDouble(pos.substring(degLen));
        mins /= 60;

        final int southLetter = isLatitude ? 'S' : 'W';
        final int northLetter = isLatitude ? 'N' : 'E';
        if (southLetter == dirLetter.charAt(0)) {
            return 0 - (deg + mins);
        } else if (northLetter == dirLetter.charAt(0)) {
            return deg + mins;
        } else {
            return 0;
        }
    }
}
