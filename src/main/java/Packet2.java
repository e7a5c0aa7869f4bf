/**
 * Carries a kind, flags, count and error, and supplies static helpers that pick fixed-size fields
 * out of raw bytes by kind, build an eight-byte header, and wrap a Packet in a type-98 container
 * holding a seconds timestamp. The decode methods skip the first seven payload bytes, then read a
 * four-byte time and the fields that follow.
 */
public final class Packet2 {
	public byte kind;
	public byte flags;
	public int count;
	public Throwable error;

	public Packet2(byte kind, byte flags, int count, Throwable error) {
		this.kind = kind;
		this.flags = flags;
		this.count = count;
		this.error = error;
	}

	public Packet2() {
	}

	/**
	 * The offset and length depend on kind: 0x25 copies bytes 12 to 27. Unknown kinds and null
	 * data give null, and data too short for the range throws.
	 */
	public static byte[] extractPayload(byte kind, byte[] data) {
		switch (kind) {
			case 0x11:
			case 0x12:
			case 0x13:
				return copy(data, 11, new byte[16]);

			case 0x14:
			case 0x15:
			case 0x17:
			case 0x19:
				return copy(data, 7, new byte[4]);

			case 0x20:
			case 0x21:
				return copy(data, 0, new byte[4]);

			case 0x24:
				return copy(data, 11, new byte[4]);

			case 0x25:
				return copy(data, 12, new byte[16]);

			case 0x26:
				return copy(data, 4, new byte[16]);

			case 0x27:
				return copy(data, 4, new byte[4]);

			default:
				return null;
		}
	}

	private static byte[] copy(byte[] source, int offset, byte[] dest) {
		if (source == null) {
			return null;
		}

		for (int i = 0; i < dest.length; i++) {
			dest[i] = source[i + offset];
		}
		return dest;
	}

	/**
	 * Kind, four-byte count and three-byte hardware id go into packet.data, which wrapPacket later
	 * writes as metadata.
	 */
	public static void encodeHeader(byte kind, int count, Packet packet) {
		PacketBuffer buffer = PacketBuffer.allocateWithOrder(8, false);
		buffer.writeByte(kind);
		buffer.writeUnsigned(count, 4);
		buffer.writeUnsigned(ConfigManager.getInt("hardware.id"), 3);
		packet.data = buffer.bytes;
	}

	public static Packet wrapPacket(Packet packet) {
		Packet wrapper = new Packet(packet.header, packet.expires);
		Packet3.buildHeader((byte) 98,
			GpsTracker.instance.nextSequence(), true, wrapper);

		byte[] metadata = packet.data;
		final DateTime ts = ModemCommands.getRtcTime();
		// Layout: four-byte seconds (0 without an RTC time), 0x01, 0x01, a two-byte len, then
		// metadata and payload, hence len + 8.
		final int len = packet.getPayloadLength()
			+ (metadata == null ? 0 : metadata.length);

		final PacketBuffer buffer = PacketBuffer.allocateWithOrder(len + 8,
			false);
		if (Log.isDebugEnabled()) {
			Log.debug("Garmin wrapper packet timestamp: " + ts);
		}
		buffer.writeUnsigned(ts != null
			? (int) (ts.getTimeMillis() / 1000L)
			: 0, 4);
		buffer.writeByte((byte) 0x01);
		buffer.writeByte((byte) 0x01);
		buffer.writeShort((short) len);

		if (metadata != null) {
			buffer.writeBytes(metadata);
		}

		if (packet.payload != null) {
			buffer.writeBytes(packet.payload);
		}

		wrapper.payload = buffer.bytes;
		return wrapper;
	}

	public static Packet3 decodeRecord(byte kind, byte[] payload) {
		final PacketBuffer buffer = PacketBuffer.wrap(payload);
		// The time sits at bytes 7 to 10 and the 16-byte text at 11 to 26, the range
		// extractPayload takes for kinds 0x11 to 0x13.
		buffer.setPosition(7);
		final EpochClock rtc = new EpochClock(buffer.readInt(4));
		final byte[] odometer = new byte[16];
		buffer.readBytes(odometer);
		final String text = new String(odometer);
		final String journeyNr = Packet3.readString(buffer);

		return new Packet3(
			kind == 0x12
				? (short) 34
				: (short) 35, rtc, text, journeyNr);
	}

	public static Target decodeReply(byte[] payload) {
		final PacketBuffer buffer = PacketBuffer.wrap(payload);
		buffer.setPosition(7);
		final EpochClock rtc = new EpochClock(buffer.readInt(4));
		buffer.skip(16);
		final String journeyNr = Packet3.readString(buffer);

		return new Target(rtc, journeyNr);
	}

	public static AddressedPacket decodeStop(byte[] data) {
		final PacketBuffer buffer = PacketBuffer.wrap(data);
		buffer.setPosition(7);

		// Trip id at bytes 7 to 10, time at 11 to 14, latitude and longitude at 15 to 22, then the
		// message, cut to 199 characters.
		final int tripId = buffer.readInt(4);
		final EpochClock rtc = new EpochClock(buffer.readInt(4));
		final byte[] latitude = new byte[4];
		final byte[] longitude = new byte[4];
		buffer.readBytes(latitude);
		buffer.readBytes(longitude);

		String message = Packet3.readString(buffer);
		if (message.length() > 199) {
			message = message.substring(0, 199);
		}
		final AddressedPacket pack = new AddressedPacket(rtc, tripId, latitude,
			longitude, message);

		if (Log.isInfoEnabled()) {
			Log.info(new StringBuffer("Decoded A603Stop [")
				.append(pack.toString())
				.append("]")
				.toString());
		}

		return pack;
	}

}
