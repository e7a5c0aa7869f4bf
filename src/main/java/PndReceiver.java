/*
 * Reads framed packets from the PND serial link on a task thread, collapsing doubled DLE bytes,
 * checking each frame's length and turning it into a GarminPacket. Replies are stored in the
 * single instance and wake a thread blocked in waitForResponse. Other packets are acknowledged
 * through PacketChannel and then handled by type. start and stop manage the one instance, and stop
 * only sets stopRequested, so the loop ends after its current read returns.
 */
import java.io.IOException;

public final class PndReceiver extends AbstractTask {
    private static PndReceiver instance;

    private static final Object lock = new Object();

    /**
     * The last byte returned by readByte, kept across calls so that a DLE pair is seen even when
     * the two bytes arrive in separate calls.
     */
    private static int previousByte;

    /**
     * Holds at most one pending reply byte; a newer reply overwrites one not yet read, and a
     * reader takes it and clears it.
     */
    private Byte response = null;

    public static final synchronized void start() {
        if (instance == null) {
            instance = (PndReceiver) AbstractTask.startTask(new PndReceiver());
        }
    }

    public static final synchronized void stop() {
        if (instance == null) {
            return;
        }
        instance.stopRequested = true;
        instance = null;
    }

    private PndReceiver() {
        super("PndReceiver", (byte) 7);
    }

    /**
     * Returns a stored reply at once. Otherwise it waits up to 5 seconds for setResponse to
     * notify, and returns null on a timeout or when there is no instance. If stop clears the
     * instance mid-call, the NullPointerException is caught and null is returned.
     */
    public static final Byte waitForResponse() {
        if (instance == null) {
            return null;
        }

        try {
            synchronized (instance) {
                if (instance.response != null) {
                    final Byte response = instance.response;
                    instance.response = null;
                    return response;
                }

                try {
                    // An interrupt ends the wait early and falls through to the second check.
                    instance.wait(5000);
                } catch (final InterruptedException ignored) {
                }

                if (instance.response != null) {
                    final Byte response = instance.response;
                    instance.response = null;
                    return response;
                }
            }
        } catch (final NullPointerException e) {
            /* NPE's are caught and logged here */
            Log.warn("Caught NPE in PndReceiver#waitForResponse()", null);
        }

        return null;
    }

    protected final void execute() {
        int failCount = 0;

        GarminPacket packet = null;
        PacketBuffer buffer = null;

        while (!stopRequested) {
            try {
                buffer = readPacket();

                if (buffer != null) {
                    Log.logPacketBytes(true, buffer.bytes);

                    // Position 1 skips the leading DLE; the frame is then read as type, a length
                    // byte of up to 255, that many body bytes, and a checksum byte.
                    final byte packetType = buffer.setPosition(1).readByte();
                    final byte length = buffer.readByte();
                    final byte[] bytes = new byte[length & 255];
                    buffer.readBytes(bytes);

                    packet = new GarminPacket(packetType, PacketBuffer.wrapBigEndian(bytes), buffer.readByte());

                    if (packet.isReply()) {
                        setResponse(packet);
                    } else {
                        /* Acknowledge the received packet type */
                        PacketChannel.instance.queuePacket(new GarminPacket((byte) 6, PacketBuffer.wrapBigEndian(new byte[] {packet.type})));

                        switch (packet.type) {
                            case 38:
                                int unitId = packet.body.readInt(4);

                                if (Log.isInfoEnabled()) {
                                    Log.info("Unit ID/ESN : " + unitId);
                                }
                                break;
                            case -95:
                                PacketHandler.handle(packet);
                                break;
                            case 51:
                                // This type is answered with a type 10 packet whose two-byte body
                                // holds 50.
                                final PacketBuffer body = PacketBuffer.allocateWithOrder(2, true);
                                body.writeShort((short) 50);
                                PacketChannel.instance.queuePacket(new GarminPacket((byte) 10, body));
                                break;
                            default:
                                if (Log.isInfoEnabled()) {
                                    Log.info("No handler set up for garmin packet ID : " + Util.toHexByte(packet.type));
                                }
                                break;
                        }
                    }

                    // A processed frame resets the IOException streak; 100 consecutive failures
                    // end the task with an exception.
                    failCount = 0;
                } else if (stopRequested) {
                    break;
                }
            } catch (final IOException e) {
                Log.warn(e.getMessage(), null);
                if (++failCount >= 100) {
                    throw new WahooException("PndReceiver counted " + failCount + " IOExceptions", e);
                }
            }
        }
    }

    /**
     * Read 1 byte from serial port, makes use of previously obtained
     * byte when in a garmin data escape situation.
     * <p/>
     * If this is not a datalink escape sequence, we simply return the
     * single byte.
     */
    private final static int readByte() {
        // When both the previous returned byte and the new one are 16, the new one is dropped and
        // the next byte is returned, so the stream 16, 16, 7 comes out as 16, 7.
        final int nextByte = SerialPort.getInstance().read();

        /* 16 is DLE - a doubled DLE stands for a single data byte */
        if (PndReceiver.previousByte == 16 && nextByte == 16) {
            return PndReceiver.previousByte = SerialPort.getInstance().read();
        } else {
            return PndReceiver.previousByte = nextByte;
        }
    }

    /**
     * Reads 1 incoming packet from the PND's data stream and returns it.
     */
    private final PacketBuffer readPacket() throws IOException {
        byte[] array;
        // The lock lets only one reader assemble a frame at a time. Reading starts only at a DLE,
        // and any other first byte returns null so the caller moves on to the next byte.
        synchronized (lock) {
            PacketBuffer returnBuffer = null;
            int prevValue = -1;

            int value = readByte();

            // A -1 from the port marks the end of the stream and aborts the read with an
            // exception.
            if (value == -1) {
                throw new WahooException((byte) 5, "End of stream reached", null);
            } else if (value != 16 || stopRequested) {
                return null;
            }

            array = new byte[0];

            while (true) {
                array = appendByte(value, array);

                prevValue = value;
                value = readByte();

                /* Check exit conditions - a packet ends with DLE ETX */
                if (stopRequested) {
                    break;
                } else if (value == 3 && prevValue == 16) {
                    array = appendByte(value, array);

                    // A frame is kept only when its total size equals the length byte plus 6 (DLE,
                    // type, length, checksum, DLE, ETX). A length byte of 4 needs 10 bytes; any
                    // other size returns null and the frame is dropped.
                    if (array.length > 5 && (array.length == 6 + (array[2] & 255))) {
                        returnBuffer = PacketBuffer.wrapBigEndian(array);
                    }

                    break;
                }
            }

            return returnBuffer;
        }
    }

    /**
     * Returns a new array 1 byte bigger, and with the byte added.
     */
    private final static byte[] appendByte(final int byteToAppend, final byte[] array) {
        // A new array is built on every call, so the caller must use the returned array.
        final byte[] newArray = new byte[1 + array.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = (byte) byteToAppend;
        return newArray;
    }


    /**
     * Any error also stops the receiver, so reading resumes only after a fresh start.
     */
    protected final boolean handleError(final Throwable t) {
        final boolean retval = super.handleError(t);
        if (t != null) {
            PndReceiver.stop();
        }
        return retval;
    }

    /**
     * Synchronized on the instance, the same monitor waitForResponse waits on, so notify wakes the
     * waiter; the reply is the first body byte.
     */
    private synchronized void setResponse(final GarminPacket packet) {
        response = new Byte(packet.body.bytes[0]);
        notify();
    }

}
