import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: start-up through to the HWID request, and the gateway registration. */
public class StartupTest {

    @BeforeClass
    public static void startTracker() throws Exception {
        Tracker.start();
    }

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
}
