import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 6, 7, 8, 18 and 19: commands by SMS and from the gateway, remote AT commands, the
 * profile download, LED and pin patterns, and the firmware update.
 */
public class CommandTest extends Tracker {

    @Test
    public void gatewayCommandIsAnsweredWithPacket105() throws Exception {
        assertEquals("RSSI is 25", Tracker.command("cmd=GET-RSSI"));
    }

    @Test
    public void smsCommandIsAnsweredBySms() throws Exception {
        int mark = Tracker.lines();
        Tracker.sms("cmd=GET-RSSI");
        Tracker.awaitLine(mark, "MODEM: SMS to 5551234567: RSSI is 25", 10000);
    }

    @Test
    public void propertyUpdateIsAppliedSavedAndQueried() throws Exception {
        assertEquals("Updated 'prof.dwell-time' to '120';prof.dwell-time=120;DEFAULT prof.dwell-time=180",
                Tracker.command("prof.dwell-time=120;qry=prof.dwell-time;def=prof.dwell-time"));
        assertEquals(120, ConfigManager.getInt("prof.dwell-time"));
        assertTrue(Tracker.flashFile("app.cfg").indexOf("prof.dwell-time=120") != -1);
        assertEquals("app.unack-delay=30,app.unack-max-retries=50", Tracker.command("ls=app.unack"));
        assertEquals("Profile properties reset to default values", Tracker.command("cmd=RESET-PROFILE"));
        assertEquals(180, ConfigManager.getInt("prof.dwell-time"));
    }

    @Test
    public void unknownCommandsPropertiesAndBadPinsAreRefused() throws Exception {
        assertEquals("Unknown CMD command: NOPE;Invalid property: nope.key;Invalid property 'nope';"
                + "Invalid pins;Invalid pin command;Invalid AT command",
                Tracker.command("cmd=NOPE;nope.key=1;qry=nope;pin=9:h;pin=4;atc=hello"));
    }

    @Test
    public void atcCommandRunsOnTheModem() throws Exception {
        assertTrue(Tracker.command("atc=AT+CSQ").startsWith("+CSQ: 25,99"));
    }

    @Test
    public void remoteAtCommandIsAnsweredWithPacket14() throws Exception {
        int mark = Tracker.mark();
        Tracker.gateway.command("at AT+CSQ");
        assertEquals("+CSQ: 25,99\r\n\r\nOK\r\n", Tracker.text(Tracker.awaitPacket(mark, 14, 15000)));
        mark = Tracker.mark();
        Tracker.gateway.command("at hello");
        assertEquals("Invalid command", Tracker.text(Tracker.awaitPacket(mark, 14, 15000)));
    }

    @Test
    public void profileDownloadSetsTheProfileAndIsAcknowledged() throws Exception {
        int mark = Tracker.mark();
        Tracker.gateway.send(new byte[] { 15, 0x33, 0x00, 0x12, 0x34, 0, 60, 1, 44, 2, (byte) 208, 4, 90, 0, (byte) 240,
                0, 100, 0, 0, 0, 0, 40, 6, 4 });
        assertEquals(0x33, Tracker.awaitPacket(mark, 1, 15000)[1]);
        Tracker.await("profile", 5000, new Tracker.Condition() {
            public boolean holds() {
                return ConfigManager.getInt("prof.retries-b4-ip-change") == 4;
            }
        });
        assertEquals(60, ConfigManager.getInt("prof.moving-report-rate"));
        assertEquals(300, ConfigManager.getInt("prof.idle-report-rate"));
        assertEquals(720, ConfigManager.getInt("prof.report-gps-invalid"));
        assertEquals(4, ConfigManager.getInt("prof.dwell-speed"));
        assertEquals(90, ConfigManager.getInt("prof.alert-speed"));
        assertEquals(240, ConfigManager.getInt("prof.dwell-time"));
        assertEquals(100, ConfigManager.getInt("prof.max-reports-allowed"));
        assertEquals(40, ConfigManager.getInt("prof.heading-drift-degrees"));
        assertEquals(6, ConfigManager.getInt("prof.drift-speed"));
        Tracker.command("cmd=RESET-PROFILE");
    }

    @Test
    public void blinkAndPinCommandsDriveTheOutputs() throws Exception {
        int mark = Tracker.lines();
        assertEquals("Blinking GPS and COM LEDs", Tracker.command("cmd=BLINK"));
        Tracker.awaitLine(mark, "MODEM: output pin 6 set to", 5000);
        Tracker.awaitLine(mark, "MODEM: output pin 9 set to", 5000);
        assertEquals("Pin 4 toggled high", Tracker.command("pin=4:h"));
        assertTrue(ModemCommands.readInput((byte) 4));
        assertEquals("Pin 4 toggled low", Tracker.command("pin=4:t"));
        assertTrue(!ModemCommands.readInput((byte) 4));
    }

    @Test
    public void firmwareUpdateConfiguresAndRunsOtapAfterSavingState() throws Exception {
        int mark = Tracker.lines();
        Tracker.sms("cmd=UPDATE-FW");
        mark = Tracker.awaitLine(mark, "MODEM: OTAP at^sjotap=,\"http://", 10000);
        mark = Tracker.awaitLine(mark, "MODEM: SMS to 5551234567: Downloading http://", 10000);
        Tracker.awaitLine(mark, "MODEM: OTAP at^sjotap", 10000);
        assertTrue(Tracker.flashFile("state.txt").indexOf("shutdown.reason=Software Update") != -1);
    }
}
