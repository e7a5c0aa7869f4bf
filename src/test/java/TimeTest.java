import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** Job 9: the clock from NITZ at boot and from the gateway's time response. */
public class TimeTest extends Tracker {

    @Test
    public void nitzTimeSetsTheClockAtBoot() throws Exception {
        Tracker.awaitLine(0, "Module RTC set to NITZ time: ", 1000);
    }

    @Test
    public void gatewayTimeResponseSetsTheClock() throws Exception {
        SimpleDateFormat clock = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
        clock.setTimeZone(TimeZone.getTimeZone("GMT"));
        long nextYear = System.currentTimeMillis() / 1000 + 366 * 86400L;
        String day = clock.format(new Date(nextYear * 1000)).substring(0, 8);
        Tracker.answerNext(11, new byte[] { 12, 0, (byte) (nextYear >> 24), (byte) (nextYear >> 16), (byte) (nextYear >> 8), (byte) nextYear });
        int lines = Tracker.lines();
        try {
            GpsTracker.instance.enqueuePacket(Packet3.createRtcPacket());
            Tracker.awaitLine(lines, "Module RTC set to SERVER time: " + day, 15000);
            assertTrue(ModemCommands.getRtcValue().startsWith(day));
        } finally {
            ModemCommands.setRtc(clock.format(new Date()), "test");
        }
    }
}
