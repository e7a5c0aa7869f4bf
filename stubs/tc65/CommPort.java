/*
 * Stand-in for the module's serial ports (comm:<port>[;params]): a CommConnection over a
 * loopback TCP socket. The port number comes from system property comm.<port>; the port
 * listens on 127.0.0.1 and takes one peer at a time, a new one when the old one leaves.
 * Reads block until a peer sends; writes with no peer are dropped.
 */
package tc65;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import javax.microedition.io.CommConnection;

public class CommPort implements CommConnection {
    private static final Hashtable peers = new Hashtable();

    private final String name;
    private int baudRate = 9600;
    private boolean closed;

    public static synchronized CommPort open(String url) throws IOException {
        String[] parts = url.substring(5).split(";");
        CommPort port = new CommPort(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) port.baudRate = Integer.parseInt(parts[i].substring(9));
        }
        if (!peers.containsKey(port.name)) {
            String number = System.getProperty("comm." + port.name);
            if (number == null) throw new IOException("No system property comm." + port.name + " for " + url);
            final ServerSocket server = new ServerSocket(Integer.parseInt(number), 1, InetAddress.getByName("127.0.0.1"));
            final String name = port.name;
            peers.put(name, new Socket[1]);
            Thread acceptor = new Thread("comm:" + name) {
                public void run() {
                    accept(server, name);
                }
            };
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return port;
    }

    /** Takes one peer at a time, and the next one once it has left. */
    private static void accept(ServerSocket server, String name) {
        Socket[] peer = (Socket[]) peers.get(name);
        while (true) {
            try {
                synchronized (peer) {
                    while (peer[0] != null) peer.wait();
                }
                Socket socket = server.accept();
                socket.setSoTimeout(500);
                synchronized (peer) {
                    peer[0] = socket;
                    peer.notifyAll();
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    private CommPort(String name) {
        this.name = name;
    }

    private Socket peer(boolean wait) throws InterruptedIOException {
        Socket[] peer = (Socket[]) peers.get(name);
        synchronized (peer) {
            while (wait && peer[0] == null && !closed) {
                try {
                    peer.wait(500);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return peer[0];
        }
    }

    private void drop(Socket socket) {
        Socket[] peer = (Socket[]) peers.get(name);
        synchronized (peer) {
            if (peer[0] == socket) {
                peer[0] = null;
                peer.notifyAll();
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public InputStream openInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                while (!closed) {
                    Socket socket = peer(true);
                    if (socket == null) continue;
                    try {
                        int b = socket.getInputStream().read();
                        if (b != -1) return b;
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (IOException e) {
                    }
                    drop(socket);
                }
                throw new InterruptedIOException("comm:" + name + " closed");
            }
        };
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] bytes, int offset, int length) {
                Socket socket = null;
                try {
                    socket = peer(false);
                    if (socket != null) socket.getOutputStream().write(bytes, offset, length);
                } catch (IOException e) {
                    drop(socket);
                }
            }
        };
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudRate) {
        int old = this.baudRate;
        this.baudRate = baudRate;
        return old;
    }

    public void close() {
        closed = true;
    }
}
