import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 and 5: GPS tracking from NMEA sentences, the GpsProcessor's decisions, and the
 * ignition and input pins. In a location packet the byte at 18 holds the flags: 0x08 ignition,
 * 0x04 moving, 0x02 ping, 0x01 GPS fix.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTrackingTest extends Tracker {

    /** Latitude of a location packet, from its packed position bytes. */
    static double latitude(byte[] packet) {
        return (((packet[12] & 0xf0) << 20) | (packet[9] & 0xff) << 16 | (packet[10] & 0xff) << 8 | (packet[11] & 0xff)) / 1e6;
    }

    static double longitude(byte[] packet) {
        return (((packet[12] & 0x0f) << 24) | (packet[13] & 0xff) << 16 | (packet[14] & 0xff) << 8 | (packet[15] & 0xff)) / 1e6;
    }

    @Test
    public void a_nmeaFixAndMovementBringLocationReports() throws Exception {
        int lines = Tracker.lines();
        int mark = Tracker.mark();
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.00,ddMMyy");
        time.setTimeZone(TimeZone.getTimeZone("GMT"));
        long start = System.currentTimeMillis();
        for (int i = 0; i < 48; i++) {
            // 60 knots due north: a minute of latitude each minute
            String[] at = time.format(new Date(start + i * 1000L)).split(",");
            String lat = String.format(Locale.ROOT, "33%07.4f", i / 60.0);
            Tracker.gps("GPGGA," + at[0] + "," + lat + ",N,09700.0000,W,1,08,0.9,100.0,M,,,,",
                    "GPRMC," + at[0] + ",A," + lat + ",N,09700.0000,W,60.0,0.0," + at[1] + ",,,A");
            Thread.sleep(250);
        }
        Tracker.awaitLine(lines, "GPS fix acquired", 1000);
        Tracker.awaitLine(lines, "Module RTC set to GPS time", 1000);
        byte[] report = Tracker.awaitPacket(mark, 4, 15000, new Tracker.Match() {
            public boolean matches(byte[] packet) {
                return (packet[18] & 0x04) != 0 && latitude(packet) > 33.0;
            }
        });
        assertEquals(33.007, latitude(report), 0.007);
        assertEquals(97.0, longitude(report), 1e-6);
        assertEquals("GPS fix flag", 0x01, report[18] & 0x01);
        assertEquals("west: no east flag", 0, report[7] & 0x40);
    }

    private static TrackPoint point(double latitude, int mph, long millis) {
        DateTime time = new DateTime();
        time.calendar.setTime(new Date(millis));
        return TrackPoint.obtain(latitude, -98.0, (byte) mph, (short) 0, time);
    }

    private static double process(TrackPoint first, TrackPoint second) {
        GpsTracker.instance.addRecord(first);
        GpsTracker.instance.addRecord(second);
        GpsProcessor.processFrames(false);
        return TrackPoint.getShared(false).getLatitude();
    }

    @Test
    public void b_gpsProcessorKeepsThePositionOnDriftAndImpossibleJumps() throws Exception {
        long t = System.currentTimeMillis() + 86400000L;
        assertEquals("valid reads move the position", 34.0003, process(point(34.0, 20, t), point(34.0003, 20, t + 1000)), 1e-9);
        assertEquals("drift is ignored", 34.0003, process(point(34.0004, 0, t + 2000), point(34.0005, 0, t + 3000)), 1e-9);
        assertEquals("too far from the last position", 34.0003, process(point(35.0, 20, t + 4000), point(35.0003, 20, t + 5000)), 1e-9);
        assertEquals("valid again", 34.0033, process(point(34.003, 20, t + 40000), point(34.0033, 20, t + 41000)), 1e-9);
    }

    @Test
    public void c_ignitionUrcTurnsIgnitionOnAndOffAfterTheDelayWithATrackEach() throws Exception {
        int mark = Tracker.mark();
        new GpioPolarityCommand().ATEvent("^SCPOL: 0,0");
        Tracker.await("ignition on", 10000, new Tracker.Condition() {
            public boolean holds() {
                return GpsTracker.instance.isIgnitionOn();
            }
        });
        Tracker.awaitPacket(mark, 4, 10000, new Tracker.Match() {
            public boolean matches(byte[] packet) {
                return (packet[18] & 0x08) != 0;
            }
        });
        mark = Tracker.mark();
        new GpioPolarityCommand().ATEvent("^SCPOL: 0,1");
        Tracker.await("ignition off", 10000, new Tracker.Condition() {
            public boolean holds() {
                return !GpsTracker.instance.isIgnitionOn();
            }
        });
        Tracker.awaitPacket(mark, 4, 10000, new Tracker.Match() {
            public boolean matches(byte[] packet) {
                return (packet[18] & 0x08) == 0;
            }
        });
    }

    @Test
    public void d_pinTracksBeyondTheLimitPerMinuteAreDenied() throws Exception {
        ConfigManager.setProperty("extpin.default.toggle-delay", "0");
        try {
            int lines = Tracker.lines();
            for (int i = 0; i < 8; i++) new GpioPolarityCommand().ATEvent("^SCPOL: 0," + i % 2);
            Tracker.awaitLine(lines, "within one minute for IGN (GPIO1) is denied! Max allowed is [5]", 10000);
        } finally {
            ConfigManager.removeProperty("extpin.default.toggle-delay");
        }
    }
}
