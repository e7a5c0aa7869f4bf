import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 16, the PND link: gateway dispatches and PND commands end as FMI packets on the serial
 * link, and FMI packets from the PND reach the gateway in 98 wrappers. A PND peer on the serial
 * port reads the Garmin frames and acknowledges each.
 */
public class PndLinkTest extends Tracker {
    private static final byte[] HWID = { 0x00, 0x12, 0x34 };
    private static final LinkedBlockingQueue<byte[]> fmi = new LinkedBlockingQueue<byte[]>();
    private static OutputStream toTracker;
    /** All that the PND peer has read from the serial port. */
    private static final StringBuffer serial = new StringBuffer();

    @BeforeClass
    public static void attachPnd() throws Exception {
        assertEquals("Updated 'app.pnd-attached' to 'true'", Tracker.command("app.pnd-attached=true"));
        Socket pnd = Tracker.connect("com0");
        final InputStream in = new FilterInputStream(pnd.getInputStream()) {
            public int read() throws IOException {
                int b = super.read();
                serial.append((char) b);
                return b;
            }
        };
        toTracker = pnd.getOutputStream();
        Thread peer = new Thread("PND") {
            public void run() {
                try {
                    while (true) {
                        byte[] frame = readFrame(in);
                        if (frame[0] == 6) continue;
                        writeFrame(6, new byte[] { frame[0], 0 });
                        if (frame[0] == (byte) 0xA1) fmi.add(frame);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.setDaemon(true);
        peer.start();
        enable();
    }

    /** Sends the FMI enable request, which the PND acknowledges: the gateway is told it is connected. */
    private static void enable() throws Exception {
        int mark = Tracker.mark();
        assertEquals("Enable FMI sent to PND", Tracker.command("cmd=PND-SEND-ENABLE"));
        byte[] state = Tracker.awaitPacket(mark, 0x61, 20000);
        assertEquals("PND connected state", 11, state[state.length - 1]);
    }

    @Before
    public void forgetEarlierFrames() {
        fmi.clear();
    }

    /** The next FMI packet the PND receives with this FMI id: [type, length, body...]. */
    private static byte[] nextFmi(int id) throws InterruptedException {
        for (byte[] frame; (frame = fmi.poll(20, TimeUnit.SECONDS)) != null;) {
            if ((frame[2] & 0xff | (frame[3] & 0xff) << 8) == id) return frame;
        }
        throw new AssertionError("no FMI packet " + Integer.toHexString(id));
    }

    /** Reads one frame (DLE, type, length, body, checksum, DLE, ETX), with doubled DLEs undone. */
    static byte[] readFrame(InputStream in) throws Exception {
        while (in.read() != 0x10) {
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            if (b == 0x10) {
                b = in.read();
                if (b == 0x03) break;
            }
            frame.write(b);
        }
        byte[] bytes = frame.toByteArray();
        assertEquals("frame length", bytes.length - 3, bytes[1] & 0xff);
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) sum += bytes[i];
        assertEquals("checksum", 0, sum & 0xff);
        return bytes;
    }

    /** Writes one frame to the tracker, with its checksum and each DLE doubled. */
    static synchronized void writeFrame(int type, byte[] body) throws Exception {
        byte[] raw = concat(new byte[] { (byte) type, (byte) body.length }, body);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x10);
        int sum = 0;
        for (int i = 0; i <= raw.length; i++) {
            int b = i < raw.length ? raw[i] & 0xff : -sum & 0xff;
            sum += b;
            frame.write(b);
            if (b == 0x10) frame.write(0x10);
        }
        frame.write(0x10);
        frame.write(0x03);
        toTracker.write(frame.toByteArray());
        toTracker.flush();
    }

    static byte[] le(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) out.write(parts[i], 0, parts[i].length);
        return out.toByteArray();
    }

    static byte[] body(byte[] frame) {
        byte[] body = new byte[frame.length - 3];
        System.arraycopy(frame, 2, body, 0, body.length);
        return body;
    }

    @Test
    public void gatewayTextMessageBecomesFmiOpenTextAndIsAcknowledgedWithItsId() throws Exception {
        byte[] id = "message-id-00017".getBytes();
        int mark = Tracker.mark();
        Tracker.gateway.send(concat(new byte[] { 17, 1, 0, 0, 0, 0, 0, 0 }, new byte[] { 0x65, 0x53, (byte) 0xF1, 0x00 },
                id, "Hello driver\0".getBytes()));
        assertArrayEquals(concat(new byte[] { 0x21, 0x00 }, le(1700000000 - 631065600), "Hello driver\0".getBytes()),
                body(nextFmi(0x0021)));
        byte[] ack = Tracker.awaitPacket(mark, 38, 20000);
        assertArrayEquals(concat(new byte[] { 38, 17 }, HWID, id), ack);
    }

    @Test
    public void gatewayStopBecomesFmiStopWithThePositionLowestByteFirst() throws Exception {
        int mark = Tracker.mark();
        Tracker.gateway.send(concat(new byte[] { 20, 1, 0, 0, 0, 0, 0, 0 }, new byte[] { 0, 0, 0, 42 },
                new byte[] { 0x65, 0x53, (byte) 0xF1, 0x00 }, new byte[] { 0x17, 0x76, 0x4E, 0x20 },
                new byte[] { (byte) 0xBA, (byte) 0xF1, 0x6C, 0x11 }, "Depot\0".getBytes()));
        assertArrayEquals(concat(new byte[] { 0x01, 0x01 }, le(1700000000 - 631065600), new byte[] { 0x20, 0x4E, 0x76, 0x17 },
                new byte[] { 0x11, 0x6C, (byte) 0xF1, (byte) 0xBA }, le(42), "Depot\0".getBytes()), body(nextFmi(0x0101)));
        assertArrayEquals(concat(new byte[] { 39, 20 }, HWID, new byte[] { 0, 0, 0, 42 }), Tracker.awaitPacket(mark, 39, 20000));
    }

    @Test
    public void txtCommandSendsTheTextToThePnd() throws Exception {
        assertEquals("Text message sent to PND", Tracker.command("txt=Call the office"));
        byte[] body = body(nextFmi(0x0021));
        assertEquals("Call the office\0", new String(body, 6, body.length - 6));
    }

    @Test
    public void fmiPacketFromThePndReachesTheGatewayInAWrapper() throws Exception {
        int mark = Tracker.mark();
        byte[] fmiBytes = { 0x25, 0x00, 0x10, 0x07 };
        writeFrame(0xA1, fmiBytes);
        byte[] wrapper = Tracker.awaitPacket(mark, 98, 20000);
        assertEquals(98, wrapper[0]);
        assertArrayEquals(HWID, new byte[] { wrapper[2], wrapper[3], wrapper[4] });
        byte[] payload = new byte[wrapper.length - 9];
        System.arraycopy(wrapper, 9, payload, 0, payload.length);
        assertArrayEquals(concat(new byte[] { 0x01, 0x01, 0x00, 12, (byte) 0xA1, 0, 0, 0, 4 }, HWID, fmiBytes), payload);
    }

    @Test
    public void nmeaSerialOutForwardsGpsSentencesInsteadOfThePnd() throws Exception {
        assertEquals("Updated 'app.nmea-serial-out' to 'true'", Tracker.command("app.nmea-serial-out=true"));
        try {
            assertEquals("false", ConfigManager.getProperty("app.pnd-attached"));
            // a byte lets the stopped PND receiver see that it was stopped
            toTracker.write(0);
            Tracker.gps("GPGGA,120000.00,3300.0000,N,09700.0000,W,1,08,0.9,100.0,M,,,,");
            Tracker.await("NMEA on the serial port", 10000, new Tracker.Condition() {
                public boolean holds() {
                    return serial.indexOf("$GPGGA,120000.00,3300.0000,N,09700.0000,W,1,08,0.9,100.0,M,,,,*") != -1;
                }
            });
        } finally {
            assertEquals("Updated 'app.pnd-attached' to 'true'", Tracker.command("app.pnd-attached=true"));
        }
        assertEquals("false", ConfigManager.getProperty("app.nmea-serial-out"));
        enable();
    }
}
