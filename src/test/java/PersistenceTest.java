import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 14: packets kept in flash (ob*.bin files) are reloaded and sent while tracking. */
public class PersistenceTest extends Tracker {

    /** A packet file as FlashFileEntry writes it: each packet as [length][type][payload]. */
    private static void writeFile(String name, String text) throws Exception {
        byte[] payload = (text + "\0").getBytes();
        FileOutputStream out = new FileOutputStream(new File(System.getProperty("flash.dir"), name));
        out.write(payload.length + 1);
        out.write(3);
        out.write(payload);
        out.close();
    }

    @Test
    public void packetFilesAreReloadedOldestFirstFollowingTheirPointers() throws Exception {
        writeFile("ob002003.bin", "third");
        writeFile("ob000001.bin", "first");
        writeFile("ob001002.bin", "second");
        FlashFileEntry.loadCache();
        int mark = Tracker.mark();
        assertEquals("3 cached files (ob000001.bin - ob002003.bin), 0 uncached files", Tracker.command("cmd=FILES"));
        Tracker.awaitPacket(mark, 3, 60000, new Tracker.Match() {
            public boolean matches(byte[] packet) {
                return Tracker.text(packet).equals("third");
            }
        });
        List<String> texts = new ArrayList<String>();
        for (byte[] packet : Tracker.packets(mark, 3)) {
            // the gateway may see a packet twice: the sender takes any response as a wake-up
            if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(Tracker.text(packet))) texts.add(Tracker.text(packet));
        }
        assertEquals("[first, second, third]", texts.toString());
    }

    @Test
    public void queuedPacketsSavedAtShutdownAreReloadedWhole() throws Exception {
        int mark = Tracker.mark();
        Tracker.answerNext(3, null);
        GpsTracker.instance.enqueueText("hold");
        Tracker.awaitPacket(mark, 3, 10000);
        mark = Tracker.mark();
        GpsTracker.instance.enqueueText("saved text");
        PacketHandler.handle(new GarminPacket((byte) -95, PacketBuffer.wrapBigEndian(new byte[] { 0x25, 0x00, 0x07 })));
        GpsTracker.instance.recordShutdown(null, false);
        int lines = Tracker.lines();
        Tracker.sms("cmd=FILES");
        Tracker.awaitLine(lines, "MODEM: SMS to 5551234567: 1 cached files (ob000001.bin), 0 uncached files", 10000);
        Tracker.awaitPacket(mark, 3, 30000, new Tracker.Match() {
            public boolean matches(byte[] packet) {
                return Tracker.text(packet).equals("saved text");
            }
        });
        byte[] wrapper = Tracker.awaitPacket(mark, 98, 30000);
        assertEquals((byte) 0xA1, wrapper[13]);
        assertArrayEquals(new byte[] { 0x25, 0x00, 0x07 }, new byte[] { wrapper[wrapper.length - 3], wrapper[wrapper.length - 2], wrapper[wrapper.length - 1] });
    }
}
