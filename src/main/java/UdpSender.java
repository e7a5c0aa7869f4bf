/*
 * Background task that takes packets from the GpsTracker queue, sends them to the gateway and
 * waits for each reply through UdpReceiver.takeResponse. The outstanding packet and its counters
 * (sendCount, failedSends, nakCount) live in locals across loop iterations. Each iteration first
 * settles the reply to the last successful send, then takes a new packet if none is pending,
 * applies expiry, track-interval, signal and daily-limit checks, and sends. Timeouts and NAKs keep
 * the packet for a resend. Retry limits either drop it, or remove it and throw WahooException to
 * end the task.
 */
import java.util.Date;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class UdpSender extends AbstractTask {


    private static AbstractTask instance;

    /**
     * Start of the current 24-hour reporting window, in milliseconds. It is 0 until the first send
     * attempt.
     */
    private static long lastReportTime;

    /**
     * Send attempts counted in the current window, including attempts that are then suppressed by
     * the limit.
     */
    private static int reportCount;

    /**
     * True once the daily limit has been announced with a text packet. Later over-limit packets
     * are dropped silently with a 60-second pause.
     */
    private static boolean limitExceeded;

    /**
     * Time of the last send of a packet whose retried flag is set. It spaces such packets by
     * app.track-tx-interval.
     */
    private static long lastTrackSendTime;

    public static synchronized void start() {
        if (UdpSender.instance == null) {
            UdpSender.instance = AbstractTask.startTask(new UdpSender());
        }
    }

    public static synchronized void stop() {
        if (UdpSender.instance == null) {
            return;
        }
        // The running task only sees its flag and stops at its next check, so start() may register
        // a new instance straight away.
        UdpSender.instance.stopRequested = true;
        UdpSender.instance = null;
    }

    private UdpSender() {
        super("UdpSender", (byte) 4);
    }

    @Override
    protected final void execute() {
        Datagram datagram = null;
        // Time of the last successful send. Replies stamped earlier than this are ignored by
        // takeResponse.
        long lastSendTime = 0L;
        // RSSI from the last signal check. It stays 0 until a check runs, which gives the longest
        // 60-second reply timeout.
        int rssi = 0;

        // datagram URL prefix; the gateway address is appended before each send
        final StringBuffer sb = new StringBuffer("datagram://");
        Packet packet = null;
        // Sends of the current packet since it was taken from the queue; reset only when a new
        // packet is taken.
        byte sendCount = 0;
        // Consecutive failed send attempts of the current packet; reset on every successful send.
        byte failedSends = 0;
        // Consecutive NAKs, reset only when an ACK arrives, so it carries across packets.
        byte nakCount = 0;


        while (!this.stopRequested) {
            final DatagramConnection datagramConnection;
            if ((datagramConnection = GpsTracker.instance.openUdp()) == null) {
                if (this.stopRequested) {
                    return;
                }
                Log.warn("UDPDatagramConnection is null, will try again after sleep", null);
                DeviceCommands.sleepFor(5000L);
            } else {
                // A reply is awaited only after a successful send (failedSends is 0). After a send
                // exception the packet is resent without waiting.
                if (packet != null && failedSends == 0) {
                    if (!UdpReceiver.isRunning()) {
                        if (this.stopRequested) {
                            return;
                        }
                        Log.warn(new StringBuffer().append("UdpReceiver").append(" was not running!").toString(), null);
                        UdpReceiver.start();
                    }
                    final boolean isTimeRequest = packet.firstByte() == 11;
                    // Time requests wait rtc.server-wait seconds, masked to unsigned. Other
                    // packets wait by signal strength: above 17 waits 10 s, 12–17 waits 30 s, and
                    // lower waits 60 s, so RSSI 15 gives 30000 ms.
                    final long responseTimeout = isTimeRequest ? (ConfigManager.getInt("rtc.server-wait") * 1000 & 0xFFFFFFFFL) : ((rssi > 17) ? 10000L : ((rssi > 11) ? 30000L : 60000L));
                    // packet.header is the ID that the receiver stores replies under.
                    final UdpResponse response = UdpReceiver.takeResponse(packet.header, lastSendTime, responseTimeout);
                    if (this.stopRequested) {
                        return;
                    }
                    final byte byteValue = packet.header;
                    if (response == null) {
                        RebootTimer.schedule("Blocked Reception", "err.no-rx-timer");
                        // packet.rawLength counts the packet's sends, and this count is checked
                        // against the retry limits. A time request is dropped after
                        // rtc.server-retries sends.
                        if (isTimeRequest && packet.rawLength >= ConfigManager.getInt("rtc.server-retries")) {
                            if (Log.isInfoEnabled()) {
                                Log.info("Time request invalid");
                            }
                            packet = null;
                        } else if (packet.rawLength >= ConfigManager.getInt("app.unack-max-retries")) {
                            // With app.unack-delay above 0, hitting the unacknowledged limit
                            // removes the packet, resets its count and ends the task with code 6.
                            // Otherwise the packet is only reported and dropped.
                            if (ConfigManager.getInt("app.unack-delay") > 0) {
                                DeviceCommands.reportUnacknowledged(packet.firstByte(), packet.rawLength, true);
                                packet.rawLength = 0;
                                GpsTracker.instance.removePacket(packet);
                                throw new WahooException((byte) 6, "", null);
                            }
                            DeviceCommands.reportUnacknowledged(packet.firstByte(), packet.rawLength, false);
                            packet = null;
                        }
                        else {
                            final int maxAdminRetries;
                            // Only applies when udp.admin-max-retries is positive. An unanswered
                            // type-5 packet (with a nonzero stored hardware ID) moves on to a
                            // version packet, and an unanswered type-7 packet starts tracking;
                            // either way the packet is dropped.
                            if ((maxAdminRetries = ConfigManager.getInt("udp.admin-max-retries")) > 0 && packet.rawLength >= maxAdminRetries && ((packet.firstByte() == 5 && ConfigManager.getInt("hardware.id") != 0) || packet.firstByte() == 7)) {
                                String s;
                                if (packet.firstByte() == 5) {
                                    GpsTracker.instance.enqueuePacket(Packet3.createVersionPacket());
                                    s = "moving to IP request";
                                } else {
                                    GpsTracker.instance.startTracking();
                                    s = "tracking mode on";
                                }
                                if (Log.isWarnEnabled()) {
                                    Log.warn(new StringBuffer().append("Admin packet not ACKed [").append(maxAdminRetries).append("] times, ").append(s).toString(), null);
                                }
                                packet = null;
                            } else if (sendCount >= ConfigManager.getByte("prof.retries-b4-ip-change")) {
                                RelaySwitch.relayB.setState(false);
                                GpsTracker.instance.removePacket(packet);
                                throw new WahooException((byte) 1, new StringBuffer().append("UdpSender stuck waiting for response ID ").append(Util.toHexByte((int) byteValue)).toString(), null);
                            }
                        }
                        if (Log.isDebugEnabled()) {
                            Log.debug((Object) new StringBuffer().append("Response ID ").append(Util.toHexByte((int) byteValue)).append(" not received within ").append(responseTimeout / 1000L).append(" seconds, ").append((packet != null) ? "attempting resend..." : "throwing away").toString());
                        }
                    } else if (response.type == 2 || response.type == 41) {
                        RelaySwitch.relayB.setState(false);
                        // The count is compared as unsigned. On reaching app.nak-max-retries, the
                        // packet is removed from the queue and a text report is queued, but the
                        // local packet is still resent after the pause below.
                        if ((++nakCount & 0xFF) >= ConfigManager.getInt("app.nak-max-retries")) {
                            GpsTracker.instance.removePacket(packet);
                            GpsTracker.instance.enqueueText(new StringBuffer(ModemCommands.getRtcValue()).append(" Too many consecutive NAKs ACTUAL=").append(Util.toUnsigned(nakCount)).append(", MAX=").append(ConfigManager.getProperty("app.nak-max-retries")).toString());
                            DeviceCommands.logMessage("Communication Denied");
                        }
                        final int retryInterval = ConfigManager.getInt("app.nak-retry-interval");
                        if (Log.isDebugEnabled()) {
                            Log.debug((Object) new StringBuffer().append("Packet ID ").append(Util.toHexByte((int) byteValue)).append(" NAKed ").append(Util.toUnsigned(nakCount)).append(" times! Will resend after ").append(retryInterval).append(" seconds...").toString());
                        }
                        // The NAK interval is in seconds and is converted to unsigned milliseconds
                        // before sleeping.
                        DeviceCommands.sleepFor(Util.toUnsignedLong(retryInterval * 1000));
                    }
                    else  // Acknowledgment is received
                    {
                        // An ACK to a time request carries seconds since 1970 in its payload. The
                        // RTC is set only if the decoded year is 2011 or later; earlier dates are
                        // logged as invalid.
                        if (isTimeRequest && response.type == 12 && response.payload != null) {
                            final DateTime dateTime = new DateTime();
                            final long unsignedLong = Util.toUnsignedLong(response.payload);
                            dateTime.calendar.setTime(new Date(unsignedLong * 1000L));
                            if (dateTime.getYear() >= 2011) {
                                ModemCommands.setRtc(dateTime.toString(), "SERVER");
                            } else if (Log.isWarnEnabled()) {
                                Log.warn(new StringBuffer().append("Received invalid time from gateway: ").append(dateTime.toString()).toString(), null);
                            }
                        }
                        if (Log.isDebugEnabled()) {
                            Log.debug((Object) new StringBuffer().append("Packet ID ").append(Util.toHexByte((int) byteValue)).append(" ACKed, sent ").append(Util.toUnsigned(sendCount)).append(" times").toString());
                        }
                        // packet.ack is a nullable Boolean. Only an explicit true raises the
                        // application event with the response type and the packet's first byte.
                        if (packet.ack != null && packet.ack) {
                            AppTask.handleEvent(new Packet2((byte) 3, response.type, packet.firstByte(), null));
                        }
                        packet = null;
                        nakCount = 0;
                    }
                }


                // A packet still set here is resent; otherwise the next queued packet is taken and
                // its send count starts from zero.
                if (packet == null) {  // Initializing the packet for sending
                    packet = GpsTracker.instance.takePacket();
                    sendCount = 0;
                }
                if (packet == null) {
                    if (Log.isDebugEnabled()) {
                        Log.debug((Object) "Nothing to send, continue waiting on outbound queue");
                    }
                }
                else {
                    // expiryTime is a nullable time in milliseconds. Packets without one never
                    // expire.
                    if (packet.expiryTime != null && packet.expiryTime < System.currentTimeMillis()) {
                        if (Log.isInfoEnabled()) Log.info(new StringBuffer().append("Discarding expired UDP packet type ").append(Util.toHexByte((int) packet.firstByte())).toString());
                        packet = null;
                    } else {
                        if (packet.retried) {
                            final int txInterval;
                            // With a positive interval, a retried packet within that many seconds
                            // of the last one is removed and the loop sleeps 10 s. For example,
                            // with an interval of 60 s and the last send 20 s ago, the packet is
                            // held back.
                            if ((txInterval = ConfigManager.getInt("app.track-tx-interval")) > 0 && UdpSender.lastTrackSendTime != 0L && System.currentTimeMillis() - UdpSender.lastTrackSendTime < Util.toUnsignedLong(txInterval * 1000)) {
                                if (Log.isDebugEnabled()) {
                                    Log.debug(new StringBuffer().append("Delaying send of track(s) until tx interval [").append(txInterval).append(" sec] reached"));
                                }
                                GpsTracker.instance.removePacket(packet);
                                packet = null;
                                if (!this.stopRequested) {
                                    DeviceCommands.sleepFor(10000L);
                                    continue;
                                } else {
                                    return;
                                }
                            } else {
                                UdpSender.lastTrackSendTime = System.currentTimeMillis();
                            }
                        }

                        // Without an IP address the connection is closed and the packet removed.
                        // The next iteration reopens the connection through openUdp.
                        if (ModemCommands.hasNoIp()) {
                            if (Log.isInfoEnabled()) {
                                Log.info("UDP connection expired, reconstructing...");
                            }
                            GpsTracker.instance.closeUdp(false);
                            GpsTracker.instance.removePacket(packet);
                            packet = null;
                        } else {
                            final boolean isTimeRequest = packet.firstByte() == 11;
                            // Packets with no expiry, and time requests, wait for a usable signal:
                            // at most app.low-rssi-max-delay/20 pauses of 20 s each, so 120 allows
                            // 6 pauses. After that the packet is sent anyway.
                            if (packet.expiryTime == null || isTimeRequest) {
                                int delays = 0;
                                rssi = ModemCommands.getRssi();
                                int regStatus = NetworkStatusListener.getRegStatus();
                                while (!this.stopRequested && !DeviceCommands.isSignalUsable(regStatus, rssi) && delays < ConfigManager.getInt("app.low-rssi-max-delay") / 20) {
                                    if (Log.isInfoEnabled()) {
                                        Log.info(new StringBuffer().append("CREG [").append(regStatus).append("], RSSI [").append(rssi).append("], delaying send ").append(new StringBuffer(String.valueOf(20)).append(" seconds").toString()).toString());
                                    }
                                    ++delays;
                                    DeviceCommands.sleepFor(20000L);
                                    rssi = ModemCommands.getRssi();
                                    // Registration is rechecked with an RSSI of -1, and relay B is
                                    // switched off while it is not usable.
                                    if (!DeviceCommands.isSignalUsable(regStatus = NetworkStatusListener.getRegStatus(), -1)) {
                                        RelaySwitch.relayB.setState(false);
                                    }
                                }
                                if (this.stopRequested) {
                                    GpsTracker.instance.removePacket(packet);
                                    return;
                                }
                            }

                            // The window is 86400000 ms (24 h). The first attempt after it lapses
                            // starts a new window with a count of 1 and clears limitExceeded.
                            if (UdpSender.lastReportTime != 0L && System.currentTimeMillis() - UdpSender.lastReportTime < 86400000L) {
                                ++UdpSender.reportCount;
                                final int maxReports;
                                // With prof.max-reports-allowed at 100, the 101st attempt in a
                                // window is over the limit. The queued packet is removed and, the
                                // first time only, replaced by a text packet announcing the limit.
                                if ((maxReports = ConfigManager.getInt("prof.max-reports-allowed")) > 0 && UdpSender.reportCount > maxReports) {
                                    GpsTracker.instance.removePacket(packet);
                                    if (UdpSender.limitExceeded) {
                                        packet = null;
                                        DeviceCommands.sleepFor(60000L);
                                        continue;
                                    }
                                    final String str = new StringBuffer(55).append(ModemCommands.getRtcValue()).append(" Maximum UDP packets [").append(maxReports).append("] exceeded!").toString();
                                    Log.logAlways(str);
                                    packet = Packet3.createTextPacket(str);
                                    UdpSender.limitExceeded = true;
                                } else {
                                    UdpSender.limitExceeded = false;
                                }
                            } else {
                                UdpSender.lastReportTime = System.currentTimeMillis();
                                UdpSender.reportCount = 1;
                                UdpSender.limitExceeded = false;
                            }
                            if (isTimeRequest) {
                                // Each send of a time request gets a new sequence ID, written both
                                // as the reply key and into byte 1 of the data, so a late reply to
                                // an earlier attempt cannot match.
                                final byte nextSequence = GpsTracker.instance.nextSequence();
                                packet.header = new Byte(nextSequence);
                                packet.data[1] = nextSequence;
                            }

                            final PacketBuffer packetBuffer;
                            (packetBuffer = PacketBuffer.allocate(packet.data.length + packet.getPayloadLength())).writeBytes(packet.data);

                            if (packet.getPayloadLength() > 0) {
                                packetBuffer.writeBytes(packet.payload);
                            }

                            final String gatewayAddress;
                            sb.delete(11, sb.length()).append(gatewayAddress = GpsTracker.instance.gatewayAddress());
                            try {
                                // The first datagram is created from the connection and reused
                                // afterwards; reset clears it before the new address and data are
                                // set.
                                if (datagram != null) {
                                    datagram.reset();
                                    datagram.setAddress(sb.toString());
                                    datagram.setData(packetBuffer.array(), 0, packetBuffer.array().length);
                                } else {
                                    datagram = datagramConnection.newDatagram(packetBuffer.array(), packetBuffer.array().length, sb.toString());
                                }
                                // The "Unqualified Delivery" reboot is cancelled before sending;
                                // "Blocked Delivery" is cancelled only after the send succeeds.
                                RebootTimer.cancelReboot("Unqualified Delivery");

                                datagramConnection.send(datagram);

                                lastSendTime = System.currentTimeMillis();
                                MemoryProfiler.freeStats.addAndGet(datagram.getLength());
                                Log.logTrace(false, new StringBuffer(ModemCommands.getRtcValue()).append(" Sent UDP to ").append(gatewayAddress).append(' ').append(datagram.getLength()).append(" bytes: ").append(Util.toHex(packetBuffer.array())).toString());
                                // The per-packet send count feeds the unacknowledged-retry checks
                                // in the next iteration.
                                ++packet.rawLength;
                                ++sendCount;
                                failedSends = 0;
                                RebootTimer.cancelReboot("Blocked Delivery");
                                // A packet without a header expects no reply, so it is finished as
                                // soon as it is sent.
                                if (packet.header == null) {
                                    packet = null;
                                }
                                // While the daily limit is exceeded, only the announcing text is
                                // sent once; the packet is then dropped and the task pauses 60 s.
                                if (UdpSender.limitExceeded) {
                                    packet = null;
                                    DeviceCommands.sleepFor(60000L);
                                }
                            } catch (Throwable t) {
                                ++failedSends;
                                Log.error(new StringBuffer().append("Exception while sending - ").append(t).toString(), null);
                                RebootTimer.schedule("Blocked Delivery", "err.tx-fail-timer");
                                // The first two failures retry the same packet on the next
                                // iteration. The third removes it from the queue and ends the task
                                // with the cause attached.
                                if (failedSends < 3) {
                                    continue;
                                }
                                Log.error(new StringBuffer().append("Failed to send same packet ").append(failedSends).append(" times - giving up").toString(), null);
                                GpsTracker.instance.removePacket(packet);
                                throw new WahooException(null, t);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final boolean handleError(final Throwable t) {
        final boolean handleError = super.handleError(t);
        // Any real error unregisters the task through stop() so a later start() can create a new
        // sender; super's verdict is returned unchanged.
        if (t != null) {
            stop();
        }
        return handleError;
    }
}
