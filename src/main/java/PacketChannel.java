/* Holds the outbound packet queue and the enabled state of the tracker. */
public final class PacketChannel {
    public static PacketChannel instance;

    private SyncQueue outbound;
    public boolean enabled;

    private String deviceInfo;

    public PacketChannel() {
        new PacketFactory();

        new PacketHandler();

        outbound = new SyncQueue();
    }

    /**
     * Brings the tracker to an operational state; does nothing if it was already started.
     */
    public static synchronized void start() {
        if (instance != null) return;
        instance = new PacketChannel();

        // Make sure the serial connection is at the correct speed for proper communication.
        SerialPort.getInstance().setBaudRate(9600);
    }

    /**
     * Stops the tracker; does nothing if it was not started.
     */
    public static synchronized void stop() {
        if (instance == null) return;

        /* There are no resources that need closing. */
        instance = null;
    }

    /**
     * Stores the given state and reports the change to the server as a status packet.
     * @param enable enable or disable the features on the tracker with this call
     */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        deviceInfo = ModemCommands.getRtcValue();

        /* Send the state change to the tracker server as a normal status packet. */
        GpsTracker gps = GpsTracker.instance;
        boolean state = enabled;
        byte id = gps.nextSequence();
        Packet packet = new Packet(new Byte(id), true);
        Packet3.buildHeader((byte)0x61, id, true, packet);
        DateTime dt = ModemCommands.getRtcTime();
        PacketBuffer buf = PacketBuffer.allocateWithOrder(7, false);
        buf.writeUnsigned((dt != null? (int) (dt.getTimeMillis() / 1000) : 0), 4);
        buf.writeByte((byte) 0x01);
        buf.writeByte((byte) 0x01);
        buf.writeByte(state? (byte) 11 : (byte) 10);
        packet.payload = buf.array();
        gps.enqueuePacket(packet);
    }

    /**
     * @return true if the tracker was enabled; if false, it was disabled.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return the RTC value read when the enabled state last changed.
     */
    public final String getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Queues the command packet built for code 0.
     */
    public final void requestStatus() {
        queuePacket(PacketFactory.buildCommand((short) 0));
    }

    /* Stores the given packet at the front of the outbound packet queue. */
    public final void pushPacket(GarminPacket packet) {
        outbound.addFirst(packet);
    }

    /* Stores the given packet at the end of the outbound packet queue. */
    public final void queuePacket(GarminPacket packet) {
        outbound.add(packet);
    }

    /* Waits for the timeout period for a new packet to be added to the queue.
    * Returns null if a packet could not be found after the timeout expires.
    */
    public final GarminPacket popPacket(int timeout) {
        try {
            return (GarminPacket) outbound.poll(timeout);
        } catch (Throwable t) {
            Log.error("Exception while popping Packet from outbound queue", t);
            return null;
        }
    }

}
