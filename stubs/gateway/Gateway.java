/*
 * Stand-in for the tracking gateway: a small UDP program on a loopback port.
 * Usage: java -cp target/classes gateway.Gateway [port] [hardware id]   (defaults 5400, 4660)
 * It prints every datagram from the device and answers it after 20 ms: HWID request 5 with hardware-id response 6,
 * version packet 7 with an ACK and IP response 8 (its own address), time request 11 with the
 * time response 12, a Garmin wrapper 98 with an ACK of the wrapped packet's header byte, and every
 * other datagram with an ACK of its byte 1. Lines typed on standard input are sent to the device:
 * "cmd TEXT" (command 104), "at TEXT" (remote AT command 13), "ping" (0) and "hex XX XX ..." (raw).
 */
package gateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;

public class Gateway {
    private final DatagramSocket socket;
    private final int hardwareId;
    private SocketAddress device;
    private int commandId;

    public Gateway(int port, int hardwareId) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        this.hardwareId = hardwareId;
    }

    public static void main(String[] args) throws IOException {
        final Gateway gateway = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 5400,
                args.length > 1 ? Integer.parseInt(args[1]) : 4660);
        System.out.println("GATEWAY: listening on 127.0.0.1:" + gateway.socket.getLocalPort());
        Thread console = new Thread("console") {
            public void run() {
                gateway.readConsole();
            }
        };
        console.setDaemon(true);
        console.start();
        gateway.serve();
    }

    public void serve() throws IOException {
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            synchronized (this) {
                device = packet.getSocketAddress();
            }
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(buffer, 0, data, 0, data.length);
            System.out.println("GATEWAY: received type " + (data[0] & 0xff) + " (" + data.length + " bytes): " + hex(data));
            if (data.length > 5 && (data[0] == 3 || data[0] == 5 || data[0] == 7 || data[0] == 14 || data[0] == 105)) {
                int start = data[0] == 5 ? 2 : 5;
                System.out.println("GATEWAY:   text: " + new String(data, start, data.length - start, "ISO-8859-1").replace('\0', '|'));
            }
            try {
                // answer after a short delay, as a gateway across the network does
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            answer(data);
        }
    }

    protected void answer(byte[] data) throws IOException {
        byte seq = data.length > 1 ? data[1] : 0;
        switch (data[0]) {
            case 5:
                send(header(6, seq).toByteArray());
                break;
            case 7: {
                send(new byte[] { 1, seq });
                ByteArrayOutputStream ip = header(8, seq);
                for (int i = 0; i < 2; i++) {
                    ip.write(socket.getLocalAddress().getAddress());
                    ip.write(socket.getLocalPort() >> 8);
                    ip.write(socket.getLocalPort());
                }
                ip.write("internet.example".getBytes());
                ip.write(0);
                send(ip.toByteArray());
                break;
            }
            case 11: {
                int now = (int) (System.currentTimeMillis() / 1000);
                send(new byte[] { 12, seq, (byte) (now >> 24), (byte) (now >> 16), (byte) (now >> 8), (byte) now });
                break;
            }
            case 98:
                send(new byte[] { 1, data.length > 13 ? data[13] : 0 });
                break;
            default:
                send(new byte[] { 1, seq });
        }
    }

    private ByteArrayOutputStream header(int type, byte seq) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(seq);
        out.write(hardwareId >> 16);
        out.write(hardwareId >> 8);
        out.write(hardwareId);
        return out;
    }

    private void readConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null;) {
                command(line.trim());
            }
        } catch (IOException e) {
            System.out.println("GATEWAY: console closed: " + e);
        }
    }

    /** Sends a typed line to the device: cmd TEXT, at TEXT, ping or hex XX XX ... */
    public void command(String line) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (line.startsWith("cmd ") || line.startsWith("at ")) {
            out.write(line.startsWith("cmd ") ? 104 : 13);
            out.write(++commandId);
            out.write(new byte[3]);
            out.write(line.substring(line.indexOf(' ') + 1).getBytes());
            out.write(0);
        } else if (line.equals("ping")) {
            out.write(new byte[2]);
        } else if (line.startsWith("hex ")) {
            String[] bytes = line.substring(4).trim().split("\\s+");
            for (int i = 0; i < bytes.length; i++) out.write(Integer.parseInt(bytes[i], 16));
        } else {
            System.out.println("GATEWAY: type cmd TEXT, at TEXT, ping or hex XX XX ...");
            return;
        }
        send(out.toByteArray());
    }

    public synchronized void send(byte[] data) throws IOException {
        if (device == null) {
            System.out.println("GATEWAY: no device has reported yet");
            return;
        }
        socket.send(new DatagramPacket(data, data.length, device));
        System.out.println("GATEWAY: sent type " + (data[0] & 0xff) + ": " + hex(data));
    }

    private static String hex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
