/*
 * Stand-in for the module's UDP connection (datagram://[host]:port[;params]) over
 * java.net.DatagramSocket: bound to the local port when the host is empty, the module-only
 * parameters (timeout, bearer_type, access_point) dropped. Datagram addresses are
 * datagram://host:port. A Datagram is a proxy that serves the members the code calls.
 */
package tc65;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

public class UdpConnection implements UDPDatagramConnection {
    private final DatagramSocket socket;
    private final InetSocketAddress target;

    public UdpConnection(String url) throws IOException {
        InetSocketAddress address = parse(url);
        if (address.getHostString().length() == 0) {
            socket = new DatagramSocket(address.getPort());
            target = null;
        } else {
            socket = new DatagramSocket();
            target = address;
        }
    }

    /** The host (empty when none) and port of a datagram:// URL. */
    static InetSocketAddress parse(String url) {
        String hostPort = url.substring(url.indexOf("//") + 2).split(";")[0];
        int colon = hostPort.lastIndexOf(':');
        return InetSocketAddress.createUnresolved(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    public void send(Datagram datagram) throws IOException {
        Packet packet = packet(datagram);
        InetSocketAddress address = packet.address != null ? packet.address : target;
        socket.send(new DatagramPacket(packet.data, packet.offset, packet.length,
                InetAddress.getByName(address.getHostString()), address.getPort()));
    }

    public void receive(Datagram datagram) throws IOException {
        Packet packet = packet(datagram);
        DatagramPacket received = new DatagramPacket(packet.data, packet.offset, packet.length);
        socket.receive(received);
        packet.length = received.getLength();
        packet.address = new InetSocketAddress(received.getAddress(), received.getPort());
    }

    public Datagram newDatagram(int size) {
        return newDatagram(new byte[size], size, null);
    }

    public Datagram newDatagram(int size, String address) {
        return newDatagram(new byte[size], size, address);
    }

    public Datagram newDatagram(byte[] buffer, int size) {
        return newDatagram(buffer, size, null);
    }

    public Datagram newDatagram(byte[] buffer, int size, String address) {
        Packet packet = new Packet();
        packet.data = buffer;
        packet.length = size;
        packet.address = address != null ? parse(address) : null;
        return (Datagram) Proxy.newProxyInstance(Datagram.class.getClassLoader(), new Class[] { Datagram.class }, packet);
    }

    private static Packet packet(Datagram datagram) {
        return (Packet) Proxy.getInvocationHandler(datagram);
    }

    public int getMaximumLength() {
        return 1500;
    }

    public int getNominalLength() {
        return 1500;
    }

    public String getLocalAddress() {
        return socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    /** The state of one Datagram, and the Datagram members the code calls. */
    private static class Packet implements InvocationHandler {
        byte[] data;
        int offset;
        int length;
        InetSocketAddress address;

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getData")) return data;
            if (name.equals("getLength")) return Integer.valueOf(length);
            if (name.equals("getOffset")) return Integer.valueOf(offset);
            if (name.equals("getAddress")) return address == null ? null : "datagram://" + address.getHostString() + ':' + address.getPort();
            if (name.equals("setLength")) length = ((Integer) args[0]).intValue();
            else if (name.equals("setAddress")) address = parse((String) args[0]);
            else if (name.equals("reset")) offset = length = 0;
            else if (name.equals("setData")) {
                data = (byte[]) args[0];
                offset = ((Integer) args[1]).intValue();
                length = ((Integer) args[2]).intValue();
            } else throw new UnsupportedOperationException(name);
            return null;
        }
    }
}
