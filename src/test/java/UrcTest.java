import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12 and 13: power cut detection, and the network and SIM URCs. */
public class UrcTest extends Tracker {

    @Test
    public void thirdLowVoltageReadingSavesStateAndReportsThePowerCut() throws Exception {
        int mark = Tracker.mark();
        PowerSupplyListener supply = new PowerSupplyListener();
        // five readings set the minimum: their average less 500 mV, at most 1500 mV
        for (int i = 0; i < 5; i++) supply.ATEvent("^SRADC: 0,1,3000");
        supply.ATEvent("^SRADC: 0,1,1200");
        supply.ATEvent("^SRADC: 0,1,1200");
        boolean early = true;
        try {
            Tracker.awaitPacket(mark, 102, 1000);
        } catch (AssertionError none) {
            early = false;
        }
        assertFalse("power cut after two low readings", early);
        supply.ATEvent("^SRADC: 0,1,1200");
        byte[] powerCut = Tracker.awaitPacket(mark, 102, 15000);
        assertEquals(0x04, powerCut[5]);
        assertEquals((byte) 0xB0, powerCut[6]);
        String state = Tracker.flashFile("state.txt");
        assertTrue(state, state.indexOf("shutdown.reason=Power Cut") != -1 && state.indexOf("dirty.shutdown=0") != -1);
    }

    @Test
    public void simRemovalIsReportedAndRegistrationIsTracked() throws Exception {
        int mark = Tracker.mark();
        NetworkStatusListener network = new NetworkStatusListener();
        network.ATEvent("^SCKS: 0");
        Tracker.awaitPacket(mark, 3, 15000, new Tracker.Match() {
            public boolean matches(byte[] packet) {
                return Tracker.text(packet).endsWith(" SIM card removed");
            }
        });
        network.ATEvent("+CREG: 5");
        assertEquals(5, NetworkStatusListener.getRegStatus());
        network.ATEvent("+CREG: 1");
        assertEquals(1, NetworkStatusListener.getRegStatus());
    }
}
