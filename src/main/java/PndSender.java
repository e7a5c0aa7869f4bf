/**
 * Task that pops packets from PacketChannel, frames them to the PND, checks the PND's reply and
 * reports ACK or NAK to the gateway.
 */
public final class PndSender extends AbstractTask {
    private static PndSender instance;
    private static final Object lock = new Object();

    private boolean retry = false;

    private byte failCount;

    private Byte ackByte;
    private byte[] ackData;

    public static final synchronized void start() {
        if (instance == null) {
            instance = (PndSender) AbstractTask.startTask(new PndSender());
        }
    }

    public static final synchronized void stop() {
        if (instance == null) {
            return;
        }
        instance.stopRequested = true;
        instance = null;
    }

    /**
     * Set response byte and data to be reported to the gateway as ACK/NAK.
     */
    public static final synchronized void setAck(final byte responseByte, final byte[] responseData) {
        if (instance == null) {
            return;
        }
        instance.ackByte = new Byte(responseByte);
        instance.ackData = responseData;

        /* Queue a null-mode packet so the connectivity gets checked */
        if (PacketChannel.instance != null) {
            PacketChannel.instance.pushPacket(PacketFactory.buildCommand((short) 0));
        }
    }

    private PndSender() {
        super("PndSender", (byte) 8);
    }

    protected final void execute() {
        int ackTimeoutMillis = 60 * 1000;

        GarminPacket packet = null;

        while (!stopRequested) {
            /* This is where we consult the replies from the PND */
            if (packet != null && !retry) {
                final Byte pndResponse = PndReceiver.waitForResponse();

                /* null In general means garmin is not connected */
                if (pndResponse == null) {
                    sendAck(false, "disconnected");

                    // Only isSuccess packets change whether the channel is enabled.
                    if (packet.isSuccess()) {
                        PacketChannel.instance.setEnabled(false);
                    }
                } else {
                    // The PND's reply byte must equal the sent packet's type.
                    if (packet.type != pndResponse.byteValue()) {
                        sendAck(false, "wrong ACK");
                    } else {
                        sendAck(true, "connected");
                    }

                    if (packet.isSuccess()) {
                        PacketChannel.instance.setEnabled(true);
                    }
                }

                /* In all conditions, we're now done with this packet - either it failed or was successful */
                packet = null;
            }

            if (stopRequested) {
                break;
            }

            if (packet == null) {
                packet = PacketChannel.instance.popPacket(ackTimeoutMillis);
            }

            if (stopRequested) {
                break;
            }

            // This timeout applies to the next popPacket. It is shortened to 10 s while the
            // ignition is on and the channel is disabled.
            if (GpsTracker.instance.isIgnitionOn() && !PacketChannel.instance.enabled) {
                ackTimeoutMillis = 10 * 1000;
            } else {
                ackTimeoutMillis = 60 * 1000;
            }

            if (packet == null) {
                if (GpsTracker.instance.isIgnitionLatchActive() && !PacketChannel.instance.enabled) {
                    /* Sit with device disabled until GpsTracker tells us to enable it again. */
                    ackTimeoutMillis = 600 * 1000;
                    continue;
                } else if (stopRequested) {
                    /* Check we're not in the middle of shutdown. */
                    break;
                }

                if (Log.isDebugEnabled()) {
                    Log.debug("Nothing to send, checking connectivity");
                }

                /* We use this packet simply to determine if garmin is alive. */
                packet = PacketFactory.buildCommand((short) 0);
            }

            try {
                /*
                 * Build the frame (DLE, type, length, body, checksum, DLE, ETX) with every
                 * DLE inside doubled, send it to the PND and log it after success.
                 */
                synchronized (lock) {
                    final byte type = packet.type;
                    final byte[] body = packet.body.bytes;

                    // Six bytes are added for DLE, type, length, checksum, DLE and ETX. The frame
                    // grows by one byte for each DLE that is doubled.
                    byte[] frame = new byte[body.length + 6];
                    frame[0] = 16;
                    int checksum = 0;
                    int pos = 1;

                    /* Index -2 is the type, -1 the body length, the rest is the body */
                    for (int index = -2; index < body.length; index++) {
                        final byte value = index >= 0 ? body[index] : index == -2 ? type : (byte) body.length;
                        checksum += value;
                        frame[pos++] = value;
                        // A data DLE is doubled so the receiver does not take it for a frame
                        // marker. Only the first pos bytes are copied into the grown frame.
                        if (value == 16) {
                            final byte[] grown = new byte[frame.length + 1];
                            System.arraycopy(frame, 0, grown, 0, pos);
                            frame = grown;
                            grown[pos++] = value;
                        }
                    }

                    // The checksum is negated so that type, length, body and checksum sum to 0 mod
                    // 256. For type 10 with body 50, 0 the sum is 62, the checksum is 194, and 10
                    // + 2 + 50 + 194 = 256.
                    final byte checksumByte = (byte) -checksum;
                    frame[pos++] = checksumByte;
                    if (checksumByte == 16) {
                        final byte[] grown = new byte[frame.length + 1];
                        System.arraycopy(frame, 0, grown, 0, pos);
                        frame = grown;
                        grown[pos++] = checksumByte;
                    }

                    // The closing DLE ETX is never doubled.
                    frame[pos++] = 16;
                    frame[pos] = 3;

                    final SerialPort port = SerialPort.getInstance();
                    port.write(frame);
                    port.flush();
                    Log.logPacketBytes(false, frame);
                }

                /* Handle simplex packets - they don't expect a reply so are fire and forget */
                if (packet.isReply()) {
                    packet = null;
                }

                retry = false;
                failCount = 0;
            } catch (final Throwable t) {
                // retry keeps the same packet for another send. After 3 failures in a row the
                // packet is pushed back unless it is a reply or success packet, and the task ends
                // through handleError.
                failCount++;
                retry = true;

                Log.error("Exception while sending - " + t, null);
                if (failCount >= 3) {
                    Log.error("Failed to send same packet [" + failCount + "] times - giving up", null);

                    if (!packet.isReply() && !packet.isSuccess()) {
                        PacketChannel.instance.pushPacket(packet);
                    }
                    throw new WahooException(null, t);
                }
            }
        }
    }

    /**
     * This does nothing unless setAck left a pending ACK. A positive ACK uses header 38 when the
     * data is at least 16 bytes and 39 otherwise. A NAK uses 41 and sends 16 zero bytes when there
     * is no data.
     */
    private final void sendAck(final boolean ack, final String status) {
        if (ackByte != null) {
            if (Log.isInfoEnabled()) {
                Log.info("Garmin " + status + ", sending " + (ack ? "ACK" : "NAK 0x29") + " to gateway");
            }

            Packet packet;

            if (ack) {
                final byte type = ackByte.byteValue();
                final byte[] data = ackData;
                packet = new Packet(null, false);
                Packet3.buildHeader(data != null && data.length >= 16 ? (byte) 38 : (byte) 39, type, true, packet);
                if (data != null) {
                    packet.payload = data;
                }
            } else {
                final byte type = ackByte.byteValue();
                byte[] data = ackData;
                packet = new Packet(null, false);
                Packet3.buildHeader((byte) 41, type, true, packet);
                if (data == null) {
                    data = new byte[16];
                }
                packet.payload = data;
            }

            GpsTracker.instance.removePacket(packet);

            // This uses the same monitor as the static synchronized setAck, so clearing the ACK
            // cannot interleave with storing a new one.
            synchronized (PndSender.class) {
                ackByte = null;
                ackData = null;
            }
        }
    }

    /**
     * Overridden to augment error handling, and halt thread execution on error
     */
    protected final boolean handleError(final Throwable t) {
        // Any error stops the sender, so start() will create a fresh one.
        final boolean retval = super.handleError(t);
        if (t != null) {
            PndSender.stop();
        }
        return retval;
    }
}
