import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Jobs 1 and 2: start-up through to the HWID request, and the gateway registration. */
public class StartupTest extends Tracker {

    @Test
    public void startupSendsHwidWithTheModemsNumbersAndBootReason() throws Exception {
        byte[] hwid = Tracker.awaitPacket(0, 5, 1000);
        String[] fields = new String(hwid, 2, hwid.length - 3).split("\0");
        assertEquals("354310000000017", fields[0]);
        assertEquals("310410555000123", fields[1]);
        assertEquals("89014104255500001234", fields[2]);
        assertTrue(fields[3], fields[3].startsWith("1.0.0.WAHOO2."));
        assertTrue(fields[4], fields[4].startsWith("Power Up"));
        assertTrue(new File(System.getProperty("flash.dir"), "state.txt").exists());
    }

    @Test
    public void hardwareIdResponseIsStoredAndAnsweredWithTheVersion() throws Exception {
        byte[] version = Tracker.awaitPacket(0, 7, 10000);
        assertArrayEquals(new byte[] { 0x00, 0x12, 0x34 }, new byte[] { version[2], version[3], version[4] });
        assertTrue(Tracker.text(version).startsWith("1.0.0.WAHOO2."));
        assertEquals("4660", ConfigManager.getProperty("hardware.id"));
        assertTrue(Tracker.flashFile("app.cfg").indexOf("hardware.id=4660") != -1);
    }

    @Test
    public void addressResponseSetsTheGatewaysAndANakSwitchesBetweenThem() throws Exception {
        assertEquals("127.0.0.1:" + Tracker.GATEWAY_PORT, GpsTracker.instance.gatewayAddress());
        assertEquals(String.valueOf(Tracker.GATEWAY_PORT), ConfigManager.getProperty("app.secondary-gateway-port"));
        final boolean secondary = GpsTracker.instance.isSecondaryGateway();
        Tracker.gateway.send(new byte[] { 2, 0x55 });
        Tracker.await("gateway switch", 10000, new Tracker.Condition() {
            public boolean holds() {
                return GpsTracker.instance.isSecondaryGateway() != secondary;
            }
        });
    }
}
