import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import gateway.Gateway;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Test helper: starts the tracker once per test run as README starts it (MicroEmulator's
 * headless host, the module stand-ins registered by tc65.Module, stubs/wahoo.jad), reporting to
 * the gateway stand-in, which here also records every datagram. The flash folder starts with an
 * app.cfg that points the tracker at the test ports. Test classes extend it to have it started.
 */
public class Tracker {
    static final int GATEWAY_PORT = 55400;

    /** Datagrams received by the gateway, in order. */
    private static final List<byte[]> received = new ArrayList<byte[]>();
    /** Lines printed by the tracker and the stand-ins. */
    private static final List<String> printed = new ArrayList<String>();
    /** Packet types whose next datagram the gateway answers otherwise (see answerNext). */
    private static final List<Object[]> answers = new ArrayList<Object[]>();

    static Gateway gateway;

    @BeforeClass
    public static void startTracker() throws Exception {
        start();
    }

    static synchronized void start() throws Exception {
        if (gateway != null) return;
        File flash = new File(System.getProperty("flash.dir"));
        File[] old = flash.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        flash.mkdirs();
        FileOutputStream cfg = new FileOutputStream(new File(flash, "app.cfg"));
        cfg.write(("DEFAULT-PRIMARY-IP=127.0.0.1\r\nDEFAULT-PRIMARY-PORT=" + GATEWAY_PORT
                + "\r\nDEFAULT-APN=internet.example\r\nAPP.UDP-LOCAL-PORT=55320").getBytes());
        cfg.close();

        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            public synchronized void write(int b) {
                console.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (printed) {
                    printed.add(line.toString());
                }
                line.reset();
            }
        }, true));

        gateway = new Gateway(GATEWAY_PORT, 4660) {
            protected void answer(byte[] data) throws IOException {
                synchronized (received) {
                    received.add(data);
                }
                synchronized (answers) {
                    for (int i = 0; i < answers.size(); i++) {
                        Object[] answer = answers.get(i);
                        if (((Integer) answer[0]).intValue() == data[0]) {
                            answers.remove(i);
                            byte[] reply = (byte[]) answer[1];
                            if (reply != null) {
                                reply[1] = data[1];
                                send(reply);
                            }
                            return;
                        }
                    }
                }
                super.answer(data);
            }
        };
        Thread serve = new Thread("gateway") {
            public void run() {
                try {
                    gateway.serve();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        serve.setDaemon(true);
        serve.start();
        Headless.main(new String[] { "--usesystemclassloader", "--impl", "tc65.Module",
                "--propertiesjad", "stubs/wahoo.jad", "WahooMidlet" });
        awaitPacket(0, 7, 30000);
    }

    /**
     * The gateway answers the next datagram of this type with these bytes, their second byte
     * replaced by the datagram's sequence byte; or, for null, not at all.
     */
    static void answerNext(int type, byte[] answer) {
        synchronized (answers) {
            answers.add(new Object[] { Integer.valueOf(type), answer });
        }
    }

    /** A mark in the received datagrams, to wait for what comes after it. */
    static int mark() {
        synchronized (received) {
            return received.size();
        }
    }

    /** The first datagram of the type received after the mark, waiting up to the timeout. */
    static byte[] awaitPacket(int mark, int type, long timeout) throws InterruptedException {
        return awaitPacket(mark, type, timeout, null);
    }

    /** The first datagram of the type that matches, received after the mark. */
    static byte[] awaitPacket(int mark, int type, long timeout, Match match) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (received) {
                for (int i = mark; i < received.size(); i++) {
                    byte[] packet = received.get(i);
                    if (packet[0] == (byte) type && (match == null || match.matches(packet))) return packet;
                }
            }
        }
        throw new AssertionError("no matching packet of type " + type + " within " + timeout + " ms");
    }

    /** The datagrams of the type received after the mark. */
    static List<byte[]> packets(int mark, int type) {
        List<byte[]> packets = new ArrayList<byte[]>();
        synchronized (received) {
            for (int i = mark; i < received.size(); i++) {
                if (received.get(i)[0] == (byte) type) packets.add(received.get(i));
            }
        }
        return packets;
    }

    interface Match {
        boolean matches(byte[] packet);
    }

    /**
     * Waits up to the timeout for a line printed after the mark that holds the text, and
     * returns the mark after that line.
     */
    static int awaitLine(int mark, String text, long timeout) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (printed) {
                for (int i = mark; i < printed.size(); i++) {
                    if (printed.get(i).indexOf(text) != -1) return i + 1;
                }
            }
        }
        throw new AssertionError("nothing printed with '" + text + "' within " + timeout + " ms");
    }

    static int lines() {
        synchronized (printed) {
            return printed.size();
        }
    }

    /** Sends a command from the gateway (104) and returns the text of the tracker's reply (105). */
    static String command(String text) throws Exception {
        int mark = mark();
        gateway.command("cmd " + text);
        return text(awaitPacket(mark, 105, 15000));
    }

    /** The null-terminated text that follows the five header bytes. */
    static String text(byte[] packet) {
        int end = 5;
        while (end < packet.length && packet[end] != 0) end++;
        return new String(packet, 5, end - 5);
    }

    /** A peer on one of the module's serial ports (comm.<port>), once the port listens. */
    static Socket connect(String port) throws Exception {
        for (int i = 0;; i++) {
            try {
                return new Socket("127.0.0.1", Integer.getInteger("comm." + port).intValue());
            } catch (java.net.ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static OutputStream gps;

    /** Sends NMEA sentences to the GPS port, as a GPS receiver does. */
    static synchronized void gps(String... sentences) throws Exception {
        if (gps == null) gps = connect("gps0").getOutputStream();
        for (int i = 0; i < sentences.length; i++) {
            String body = sentences[i];
            int sum = 0;
            for (int c = 0; c < body.length(); c++) sum ^= body.charAt(c);
            gps.write(("$" + body + "*" + Integer.toHexString(0x100 | sum).substring(1).toUpperCase() + "\r\n").getBytes());
        }
        gps.flush();
    }

    /** An SMS from 5551234567 as the modem hands it to the SMS listener. */
    static void sms(String text) {
        new SmsListener().ATEvent("+CMT: \"+15551234567\",,\"26/12/10,12:00:00+00\"\r\n" + text + "\r\n");
    }

    /** The text of a file in the flash folder. */
    static String flashFile(String name) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(new File(System.getProperty("flash.dir"), name).toPath()));
    }

    /** Waits until the condition holds, up to the timeout. */
    static void await(String what, long timeout, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.holds()) return;
        }
        throw new AssertionError(what + " not within " + timeout + " ms");
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
