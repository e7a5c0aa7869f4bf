/*
 * Background task that receives datagrams on the tracker's UDP connection and dispatches each by
 * its first byte. Replies to sent packets (ACK, NAK, hardware ID, IP, time, and dispatch types 38,
 * 39 and 41) go into pendingResponses, keyed by the packet ID. The sender thread collects them
 * there through takeResponse; the two sides meet on the UdpReceiver.class monitor, with notify in
 * storeResponse. Other types update ConfigManager, run remote AT or handler commands, or answer
 * the PacketChannel with built packets. Static start and stop keep at most one registered
 * instance.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class UdpReceiver extends AbstractTask {

    /**
     * The current task, or null when none is registered. It is cleared by stop(), so isRunning
     * reports this field and not the thread's actual state.
     */
    private static AbstractTask instance;

    /**
     * Packet ID (Byte) to the latest UdpResponse for it. A second reply with the same ID
     * overwrites the first until it is taken.
     */
    private static final Hashtable pendingResponses = new Hashtable();

    /**
     * Called by the sender after a send. sentAfter is the send time in milliseconds, and timeout
     * bounds the wait.
     */
    public static final synchronized UdpResponse takeResponse(final Byte packetId, final long sentAfter, final long timeout) {
        UdpResponse udpResponse;
        // A stored reply older than the last send belongs to an earlier attempt and is discarded.
        // For example, a reply stamped 1000 is dropped when sentAfter is 2000, and the method then
        // waits for a fresh one.
        if ((udpResponse = (UdpResponse) UdpReceiver.pendingResponses.remove(packetId)) != null && udpResponse.timestamp > sentAfter) {
            return udpResponse;
        }
        // wait until the receiver thread stores a response or the timeout passes
        DeviceCommands.waitOn(UdpReceiver.class, timeout);
        // After the wait, whatever is stored under the ID is removed and returned, or null when
        // nothing arrived; no timestamp check is made on this second take.
        return (UdpResponse) UdpReceiver.pendingResponses.remove(packetId);
    }

    public static synchronized void start() {
        if (UdpReceiver.instance == null) {
            UdpReceiver.instance = AbstractTask.startTask(new UdpReceiver());
        }
    }

    /**
     * The old task only sees its stop flag and finishes its loop. Clearing instance right away
     * lets start() register a new task immediately.
     */
    public static synchronized void stop() {
        if (UdpReceiver.instance == null) {
            return;
        }
        UdpReceiver.instance.stopRequested = true;
        UdpReceiver.instance = null;
    }

    public static synchronized boolean isRunning() {
        return UdpReceiver.instance != null;
    }

    private UdpReceiver() {
        super("UdpReceiver", (byte) 3);
    }

    @Override
    protected final void execute() {
        Datagram datagram = null;
        DatagramConnection datagramConnection = null;

        while (!stopRequested) {
            // The connection is opened lazily and kept across iterations. While GpsTracker cannot
            // supply one, the loop retries every 5 seconds until stopped.
            if (datagramConnection == null && (datagramConnection = GpsTracker.instance.openUdp()) == null) {
                Log.warn("UDPDatagramConnection is null, will try again after sleep", null);
                DeviceCommands.sleepFor(5000L);
            } else {
                if (datagram == null) {
                    try {
                        // One 255-byte datagram is allocated once and reused for every receive.
                        datagram = datagramConnection.newDatagram(255);
                    } catch (IOException ex) {
                        // Failures are wrapped in WahooException and leave execute, so they reach
                        // handleError below.
                        throw new WahooException("Could not create Datagram!", ex);
                    }
                }
                byte[] data = null;
                // The length is restored to 255 before each receive, because a previous receive
                // may have shrunk it to the size of that packet.
                datagram.setLength(255);
                long currentTimeMillis;
                try {
                    if (Log.isDebugEnabled()) {
                        Log.debug((Object) new StringBuffer().append("Receiving on ").append(ModemCommands.getConnInfo()).toString());
                    }
                    datagramConnection.receive(datagram);
                    data = datagram.getData();
                    // The receive time is taken here and becomes the response timestamp that
                    // takeResponse compares with the sender's last send time.
                    currentTimeMillis = System.currentTimeMillis();
                    MemoryProfiler.totalStats.addAndGet(datagram.getLength());
                } catch (IOException ex2) {
                    throw new WahooException("Interrupted during receive!", ex2);
                }
                if (data != null) {
                    Log.logTrace(true, new StringBuffer(ModemCommands.getRtcValue()).append(" Received UDP ").append(datagram.getLength()).append(" bytes: ").append(Util.toHexWithLength(data, datagram.getLength())).toString());
                    // Any received packet proves reception works: it cancels the pending "Blocked
                    // Reception" reboot and switches relay B on.
                    RebootTimer.cancelReboot("Blocked Reception");
                    RelaySwitch.relayB.setState(true);
                    // Byte 0 is the packet type. For reply types, byte 1 is the ID of the packet
                    // being answered.
                    byte packetType = data[0];

                    switch (packetType) {
                        case 1: // ACK
                        case 2: // NAK
                            boolean isAck = true;

                            if (data[0] == 2) { // NAK
                                isAck = false;
                            }

                            if (Log.isDebugEnabled()) {
                                Log.debug((Object) new StringBuffer().append("Received ").append(isAck ? "ACK" : "NAK").append(" ID ").append(Util.toHexByte((int) data[1])));
                            }

                            // Both ACK and NAK are stored under their type, so the waiting sender
                            // can tell them apart by response.type.
                            storeResponse(data[0], data[1], currentTimeMillis, null);

                            if (!isAck) {
                                // A NAK additionally raises an application event of kind 3
                                // carrying type 2.
                                AppTask.handleEvent(new Packet2((byte) 3, (byte) 2, 0, null));
                                break;
                            }

                            break;

                            // Hardware ID Response
                        case 6: {
                            if (Log.isDebugEnabled()) {
                                Log.debug((Object) "Received hardware response");
                            }
                            storeResponse(data[0], data[1], currentTimeMillis, null);
                            // The hardware ID is the value decoded from the packet header and is
                            // persisted as a config string.
                            ConfigManager.setProperty("hardware.id", String.valueOf(Packet3.readHeader(PacketBuffer.wrap(data)).value));
                            AppTask.handleEvent(new Packet2((byte) 3, (byte) 6, 0, null));
                            break;
                        }
                        case 8: // IP Response 
                        {
                            if (Log.isDebugEnabled()) {
                                Log.debug((Object) "Received IP response");
                            }

                            storeResponse(data[0], data[1], currentTimeMillis, null);

                            ParsedMessage v = Packet3.readServerAddresses(PacketBuffer.wrap(data));

                            ConfigManager.setProperty("app.primary-gateway-ip", v.strings[0]);
                            // Ports are read as signed shorts and masked to 0..65535, so a raw -1
                            // is stored as "65535".
                            ConfigManager.setProperty("app.primary-gateway-port", String.valueOf(v.shortValues[0] & 0xFFFF));
                            ConfigManager.setProperty("app.secondary-gateway-ip", v.strings[1]);
                            ConfigManager.setProperty("app.secondary-gateway-port", String.valueOf(v.shortValues[1] & 0xFFFF));
                            AppTask.handleEvent(new Packet2((byte) 3, (byte) 8, 0, null));

                            break;
                        }
                        case 0: {
                            if (Log.isDebugEnabled()) {
                                Log.debug((Object) "Received ping request");
                            }
                            // Type 0 is a ping request from the gateway and is only forwarded to
                            // the tracker; nothing is stored.
                            GpsTracker.instance.requestPing();
                            break;
                        }
                        case 12: // Time response
                        {
                            // The time reply carries 4 unsigned bytes from offset 2, boxed as an
                            // Integer. The sender turns it back into unsigned seconds with
                            // toUnsignedLong.
                            storeResponse(data[0], data[1], currentTimeMillis, new Integer(PacketBuffer.wrap(data).readUnsigned(2, 4)));
                            break;
                        }

                        case 104: // command for the command handler
                        case 13: // remote AT command
                        {
                            // Both command types share the name-response layout. strings[0] is the
                            // command, defaulting to "" if null, and v.type is the request ID
                            // echoed in the reply.
                            final ParsedMessage v = Packet3.readNameResponse(PacketBuffer.wrap(data));
                            final String command = StringUtil.orEmpty(v.strings[0]);
                            if (data[0] == 13) {
                                if (Log.isDebugEnabled()) {
                                    Log.debug((Object) "Received AT command request");
                                }
                                String response;
                                // Only text starting with "at", in any case, is sent to the modem.
                                // Anything else is answered with "Invalid command", so a reply is
                                // always queued.
                                if (command.toLowerCase().startsWith("at")) {
                                    // Before the OTAP command runs, tracks and state are persisted
                                    // through recordShutdown, and relay B is switched off if the
                                    // tracker is powered.
                                    if ("at^sjotap".equals(command.toLowerCase())) {
                                        if (Log.isDebugEnabled()) {
                                            Log.debug((Object) "Persisting tracks/state for OTAP execution");
                                        }
                                        GpsTracker.instance.recordShutdown("Software Update", true);
                                        if (GpsTracker.instance.isPowered()) {
                                            RelaySwitch.relayB.setState(false);
                                        }
                                    }
                                    response = ModemCommands.sendAt(command);
                                    if (Log.isDebugEnabled()) {
                                        Log.debug((Object) new StringBuffer("Executed remote AT command [").append(command).append("] with response [").append(response).append("]").toString());
                                    }
                                } else {
                                    response = "Invalid command";
                                    Log.warn(new StringBuffer().append("Invalid remote AT command [").append(command).append("]").toString(), null);
                                }
                                // The modem's answer goes back as a type-14 string packet tagged
                                // with the request ID.
                                GpsTracker.instance.enqueuePacket(Packet3.createStringPacket((byte) 14, v.type, response));
                                break;
                            }
                            if (Log.isDebugEnabled()) {
                                Log.debug((Object) "Received Nimbus command");
                            }
                            // Type 104 is handed to CommandHandler with the request ID boxed as a
                            // Byte.
                            CommandHandler.handle(null, command, new Byte(v.type));
                            break;
                        } // end case 104 & 13


                        case 15: // profile
                        {
                            if (Log.isDebugEnabled()) {
                                Log.debug((Object) "Received profile");
                            }

                            final PacketBuffer wrap = PacketBuffer.wrap(data);
                            // Profile layout: the type byte is skipped, the next byte is enqueued
                            // to the tracker, 3 bytes are skipped, and DeviceCommands.readProfile
                            // consumes the rest.
                            wrap.readByte();
                            GpsTracker.instance.enqueueByte(wrap.readByte());

                            wrap.readInt(3);
                            DeviceCommands.readProfile(wrap);

                            break;
                        }
                        default: {
                            // Copies every byte after the type, so signedBuffer[0] is the original
                            // data[1]. A 20-byte datagram gives a 19-byte buffer.
                            final byte[] signedBuffer = new byte[datagram.getLength() - 1];
                            System.arraycopy(data, 1, signedBuffer, 0, signedBuffer.length);
                            byte dispatchType;
                            // Types 38, 39 and 41 are replies to sent packets and are stored like
                            // ACKs. The sender treats 41 as a NAK.
                            if ((dispatchType = data[0]) == 38 || dispatchType == 39 || dispatchType == 41) {
                                storeResponse(dispatchType, signedBuffer[0], currentTimeMillis, null);
                                break;
                            }

                            final PacketChannel channel;
                            // All other dispatch types need an enabled PacketChannel; without one
                            // they are logged and dropped.
                            if ((channel = PacketChannel.instance) == null || !channel.enabled) {
                                if (Log.isInfoEnabled()) {
                                    Log.info("Received dispatch packet but Garmin is not configured or disconnected!");
                                }
                                break;
                            }
                            // The dispatch payload is recorded through PndSender before the reply
                            // packet is built for the channel.
                            PndSender.setAck(dispatchType, Packet2.extractPayload(dispatchType, signedBuffer));
                            switch (dispatchType) {
                                case 32: {
                                    channel.queuePacket(PacketFactory.buildCommand((short) 512));
                                    break;
                                }

                                case 17: {
                                    channel.queuePacket(PacketFactory.buildNameRequest(Packet2.decodeReply(signedBuffer)));
                                    break;
                                }
                                case 18:
                                case 19: {
                                    channel.queuePacket(PacketFactory.buildNameRequest(Packet2.decodeRecord(dispatchType, signedBuffer)));
                                    break;
                                }
                                case 20: {
                                    channel.queuePacket(PacketFactory.buildExtendedNameRequest(Packet2.decodeStop(signedBuffer)));
                                    break;
                                }
                                case 25: {
                                    final PacketBuffer request = PacketBuffer.wrap(signedBuffer);
                                    // Fields start at offset 7: a 4-byte timeout, then a byte
                                    // whose value minus 1 is min. A byte of 5 gives min 4, and max
                                    // is always -1.
                                    request.setPosition(7);

                                    final int timeout = request.readInt(4);
                                    final short min = (short) (request.readByte() - 1);
                                    final StatusInfo record = new StatusInfo(true, timeout, min, (short) -1);

                                    // The 10-byte reply is a 2-byte code (528, since enabled is
                                    // always true here), a 4-byte timeout, then min and max as
                                    // shorts.
                                    final PacketBuffer reply = PacketBuffer.allocateWithOrder(10, true);
                                    reply.writeShort(record.enabled ? (short) 528 : (short) 529);
                                    reply.writeUnsigned(record.timeout, 4);
                                    reply.writeShort(record.min);
                                    reply.writeShort(record.max);
                                    channel.queuePacket(new GarminPacket((byte) -95, reply));

                                    break;
                                }
                                case 21: {
                                    // Byte 11 of the payload is echoed in a 6-byte reply (code 560
                                    // plus 4 bytes). A payload of 11 bytes or fewer echoes 0.
                                    final byte replyByte = signedBuffer.length > 11 ? signedBuffer[11] : 0;

                                    final PacketBuffer reply = PacketBuffer.allocateWithOrder(6, true);
                                    reply.writeShort((short) 560);
                                    reply.writeUnsigned(replyByte, 4);
                                    // The buffer position is rewound to 0 after writing, before
                                    // the reply is queued.
                                    reply.position = 0;

                                    channel.queuePacket(new GarminPacket((byte) -95, reply));

                                    break;
                                }
                                default:
                                    break;
                            }
                            continue;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final boolean handleError(final Throwable t) {
        super.handleError(t);
        // The result is computed before stop() and is true only when no stop had been requested at
        // the time of the error. stop() then clears the singleton so a later start() can create a
        // new receiver.
        final boolean b = !this.stopRequested;
        stop();
        return b;
    }

    private static final synchronized void storeResponse(final byte type, final byte packetId, final long timestamp, final Integer payload) {
        UdpReceiver.pendingResponses.put(new Byte(packetId), new UdpResponse(type, timestamp, payload));
        // wake up a sender waiting in takeResponse
        UdpReceiver.class.notify();
    }
}
