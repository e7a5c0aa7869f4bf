import org.junit.Test;

/** Job 10: a ping from the gateway is answered, here with an empty ping once it times out. */
public class PingTest extends Tracker {

    @Test
    public void gatewayPingIsAnsweredWithAPingReport() throws Exception {
        ConfigManager.setProperty("ping.timeout", "1");
        try {
            int mark = Tracker.mark();
            Tracker.gateway.command("ping");
            Tracker.awaitPacket(mark, 4, 15000, new Tracker.Match() {
                public boolean matches(byte[] packet) {
                    return (packet[18] & 0x02) != 0;
                }
            });
        } finally {
            ConfigManager.removeProperty("ping.timeout");
        }
    }
}
