import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: stop-and-wait delivery to the gateway. */
public class DeliveryTest extends Tracker {

    @Test
    public void unansweredPacketIsSentAgainAndTracksQueuedMeanwhileGoAsOneBlock() throws Exception {
        int mark = Tracker.mark();
        Tracker.answerNext(3, null);
        GpsTracker.instance.enqueueText("delivery check");
        byte[] first = Tracker.awaitPacket(mark, 3, 10000);
        mark = Tracker.mark();
        // these reports come before the first GPS fix (GpsTrackingTest runs later): no position
        for (int i = 0; i < 3; i++) GpsTracker.instance.sendTrackPoint(null, null, false);
        assertArrayEquals(first, Tracker.awaitPacket(mark, 3, 30000));
        byte[] block = Tracker.awaitPacket(mark, 64, 15000);
        assertEquals(4, block[5]);
        assertEquals(16, block[6]);
        assertTrue(block.length >= 7 + 3 * 16 && (block.length - 7) % 16 == 0);
        assertArrayEquals(new byte[7], java.util.Arrays.copyOfRange(block, 11, 18));
    }

    @Test
    public void nakedPacketIsSentAgainAfterTheRetryInterval() throws Exception {
        ConfigManager.setProperty("app.nak-retry-interval", "1");
        try {
            int mark = Tracker.mark();
            Tracker.answerNext(3, new byte[] { 2, 0 });
            GpsTracker.instance.enqueueText("nak check");
            byte[] first = Tracker.awaitPacket(mark, 3, 10000);
            mark = Tracker.mark();
            assertArrayEquals(first, Tracker.awaitPacket(mark, 3, 10000));
        } finally {
            ConfigManager.removeProperty("app.nak-retry-interval");
        }
    }

    @Test
    public void expiredPacketIsDropped() throws Exception {
        int mark = Tracker.mark();
        Packet expired = Packet3.createTextPacket("expired");
        expired.expiryTime = new Long(System.currentTimeMillis() - 1);
        GpsTracker.instance.enqueuePacket(expired);
        GpsTracker.instance.enqueueText("fresh");
        assertEquals("fresh", Tracker.text(Tracker.awaitPacket(mark, 3, 10000)));
    }
}
