public final class DeviceCommands {
	private static final byte[] headerBytes = new byte[] {
		(byte) 0xb5, (byte) 0x62
	};

	/**
	 * wait() needs the monitor of o, so it is taken here; this returns on notify, timeout or
	 * interrupt, and the interrupt is swallowed.
	 */
	public static final void waitOn(Object o, long ms) {
		synchronized (o) {
			try {
				o.wait(ms);
			} catch (InterruptedException ix) { }
		}
	}

	public static final void sleepFor(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Throwable t) { }
	}

	/**
	 * Returns the day number within the year, where January 1 is day 1 and
	 * December 31 is either day 365 or 366 (leap years).
	 *
	 * @param month Month value (1-12).
	 * @param day Day of month value.
	 * @param year Year value.
	 *
	 * @return The numerical day of the year.
	 **/
	public final static int dayNumber(int month, int day, int year) {
		int y = 0;
		boolean leap = false;

		// Day count to the start of the month, assuming a 30-day February. For March 1, 2024:
		// 3055*5/100 = 152, minus 91 = 61, minus 1 for the leap year = 60, plus day 1 = 61.
		y = (3055 * (month + 2)) / 100;
		y -= 91;
		// The correction only applies after February. The three checks must stay in this order,
		// because each later rule overrides the earlier one: every 4th year, except centuries,
		// except every 400th.
		if (month > 2) {
			if ((year % 4) == 0) leap = true;
			if ((year % 100) == 0) leap = false;
			if ((year % 400) == 0) leap = true;
			y -= leap ? 1 : 2;
		}
		y += day;
		return y;
	}

	/**
	 * Returns whether the signal mode allows transmitting.  With an
	 * <code>rssi</code> of -1 only the mode is checked, otherwise the
	 * rssi must also reach the configured minimum.
	 */
	public static final boolean isSignalUsable(int signalMode, int rssi) {
		// An rssi of -1 means no reading is available, so only the mode is checked.
		if (rssi == -1) {
			return (signalMode == 1 ||
					signalMode == 5);
		}

		return (signalMode == 1 ||
					signalMode == 5) &&
			rssi >= ConfigManager.getInt("app.min-rssi-for-tx");
	}
	/**
	 * Builds the 0x06/0x16 configuration packet.
	 *
	 * @return The packet bytes including checksum.
	 **/
	public final static byte[] buildInitRequest() {
		// 16 bytes = 2 header + 2 class/id + 2 length + 8 payload + 2 checksum. The length field
		// must equal the payload bytes actually written.
		PacketBuffer buffer = PacketBuffer.allocateWithOrder(16, true);
		buffer.writeBytes(headerBytes);
		buffer.writeByte((byte) 0x06).writeByte((byte) 0x16); // 22
		buffer.writeShort((short) 0x08);
		buffer.writeByte((byte) 0x01);
		buffer.writeByte((byte) 0x03);
		buffer.writeByte((byte) 0x01);
		buffer.writeByte((byte) 0x00);
		buffer.writeUnsigned(0, 4);
		appendChecksum(buffer);
		return buffer.bytes;
	}

	/**
	 * Builds the 0x06/0x08 configuration packet for <code>configId</code>.
	 *
	 * @return The packet bytes including checksum.
	 **/
	public final static byte[] buildConfigRequest(int configId) {
		// 14 bytes = 6 framing bytes + 6 payload bytes + 2 checksum bytes.
		PacketBuffer buffer = PacketBuffer.allocateWithOrder(14, true);
		buffer.writeBytes(headerBytes);
		buffer.writeByte((byte) 0x06).writeByte((byte) 0x08);
		buffer.writeShort((short) 6); // 6 bytes of payload

		buffer.writeShort((short) configId);
		buffer.writeShort((short) 0x01);
		buffer.writeShort((short) 0x00);

		appendChecksum(buffer);
		return buffer.bytes;
	}

	/**
	 * Builds the 0x06/0x01 packet holding one six-byte entry for each id in
	 * <code>dests</code>, flagged by the matching value of <code>bval</code>.
	 *
	 * @return The packet bytes including checksum.
	 **/
	public final static byte[] buildRouteRequest(byte[] dests, boolean[] bval) {
		int payloadLength = dests.length * 6;
		// The extra 8 bytes hold the 6 framing bytes and the 2 checksum bytes. bval must have at
		// least as many entries as dests.
		PacketBuffer buffer = PacketBuffer.allocateWithOrder(payloadLength + 8,
											true);
		buffer.writeBytes(headerBytes);
		buffer.writeByte((byte) 0x06).writeByte((byte) 0x01);
		buffer.writeShort((short) payloadLength);

		for (int i = 0; i < dests.length; i++) {
			byte[] payload = new byte[6];
			payload[0] = (byte) 0xf0;
			payload[1] = (byte) dests[i];
			// Bytes 2, 4 and 5 of each entry stay zero from the array allocation.
			payload[3] = bval[i] ? (byte) 0x01 : (byte) 0x00;
			buffer.writeBytes(payload);
		}

		appendChecksum(buffer);
		return buffer.bytes;
	}

	/**
	 * Builds the 0x06/0x04 packet carrying <code>mode</code> and
	 * <code>param</code>.
	 *
	 * @return The packet bytes including checksum.
	 **/
	public final static byte[] buildModeRequest(int mode, int param) {
		// 12 bytes = 6 framing bytes + 4 payload bytes + 2 checksum bytes.
		PacketBuffer buffer = PacketBuffer.allocateWithOrder(12, true);
		buffer.writeBytes(headerBytes);
		buffer.writeByte((byte) 0x06).writeByte((byte) 0x04);
		buffer.writeShort((short) 0x04);

		buffer.writeShort((short) mode);
		buffer.writeByte((byte) param);
		buffer.writeByte((byte) 0x00);
		appendChecksum(buffer);
		return buffer.bytes;
	}

	/**
	 * Calculates the two-byte checksum over the bytes written after the
	 * two-byte header and appends it to the buffer.
	 *
	 * @param buffer A request packet buffer to which a checksum will be
	 *          appended.
	 **/
	private final static void appendChecksum(PacketBuffer buffer) {
		int ck_a = 0;
		int ck_b = 0;

		// Sums everything from index 2 up to the current position, so the header is excluded. This
		// must be called after the whole payload is written.
		for (int i = 2; i < buffer.position; i++) {
			// Bytes are signed; masking after each addition keeps both sums in 0-255, and a
			// negative addend still wraps correctly modulo 256.
			ck_a = (ck_a + buffer.bytes[i]) & 0xff;
			ck_b = (ck_b + ck_a) & 0xff;
		}

		buffer.writeBytes(new byte[] { (byte) ck_a, (byte) ck_b });
	}

	/**
	 * Reads the profile values from <code>buffer</code> into the
	 * configuration and saves it.
	 */
	public final static void readProfile(PacketBuffer buffer) {
		// Fields are read in sequence, so the order of these reads is the record layout. On any
		// failure the error is logged and save() is skipped, but values already set stay set.
		try {
			ConfigManager.setProperty("prof.moving-report-rate",
				String.valueOf(buffer.readShort()));
			ConfigManager.setProperty("prof.idle-report-rate",
				String.valueOf(buffer.readShort()));
			ConfigManager.setProperty("prof.report-gps-invalid",
				String.valueOf(buffer.readShort()));

			ConfigManager.setProperty("prof.dwell-speed",
				String.valueOf(buffer.readByte() & 0xff));
			ConfigManager.setProperty("prof.alert-speed",
				String.valueOf(buffer.readByte() & 0xff));
			ConfigManager.setProperty("prof.dwell-time",
				String.valueOf(buffer.readShort()));

			// Skipped fields must still be read so that the position stays aligned with the
			// following fields.
			buffer.readByte(); // skipped
			ConfigManager.setProperty("prof.max-reports-allowed",
				String.valueOf(buffer.readByte() & 0xff));
			buffer.readShort(); // skipped
			buffer.readShort(); // skipped

			ConfigManager.setProperty("prof.heading-drift-degrees",
				String.valueOf(buffer.readByte() & 0xff));
			ConfigManager.setProperty("prof.drift-speed",
				String.valueOf(buffer.readByte() & 0xff));
			ConfigManager.setProperty("prof.retries-b4-ip-change",
				String.valueOf(buffer.readByte() & 0xff));

			ConfigManager.save();

		} catch (Throwable t) {
			Log.error("Error updating profile: " + t, null);
		}
	}

	/**
	 * Takes over values left in RMS by the legacy firmware and removes its
	 * leftover records and files.
	 */
	public final static void migrateLegacyStorage() {
		if (Log.isInfoEnabled()) {
			Log.info("Cleaning up legacy firmware remnants");
		}

		// some one-off migration code to pull a couple of values from
		// RMS records written by the legacy firmware application
		final byte[] buf = new byte[30];
		// Both records share buf: the UNIT bytes start at 0 and the profile bytes follow at
		// unitLen. readRecord deletes each store whether or not the read works.
		final int unitLen = FileUtil.readRecord(true, "UNIT", 1, buf, 0);
		final int profLen = FileUtil.readRecord(true, "Profile_1", 1, buf,
			unitLen);

		// delete these record stores without reading them
		FileUtil.readRecord(false, "PowerUp", 0, null, 0);
		FileUtil.readRecord(false, "TransId", 0, null, 0);

		PacketBuffer buffer = PacketBuffer.wrap(buf);
		int unitId;
		if (unitLen > 0) {
			// Consumes the whole UNIT record, which leaves the position at the start of the
			// profile bytes for readProfile.
			unitId = buffer.readInt(unitLen);
			if (Log.isInfoEnabled()) {
				Log.info("Found hardware id in RMS: " + unitId);
			}
			// An id that is already configured is never overwritten.
			if (ConfigManager.getInt("hardware.id") == 0) {
				ConfigManager.setProperty("hardware.id",
					String.valueOf(unitId));
			}
		}

		if (profLen > 0) {
			if (Log.isInfoEnabled()) {
				Log.info("Found profile in RMS");
			}
			readProfile(buffer);
		}

		// delete files left by the legacy firmware
		FileUtil.readBytes("Garhoo.jar", false, false, true);
		FileUtil.readBytes("Garhoo.jad", false, false, true);
		FileUtil.readBytes("Tracks.txt", false, false, true);

		if (Log.isInfoEnabled()) {
			Log.info("Completed legacy firmware cleanup");
		}
	}

	public static final void reportUnacknowledged(byte ptype, int attempts,
												boolean flushUdp) {
		final String msg = new StringBuffer()
			.append(ModemCommands.getRtcValue())
			.append(" Same ")
			.append(Util.toHexByte((int) ptype))
			.append(" packet unacknowledged ")
			.append(attempts)
			.append(" times on carrier ")
			.append(ModemCommands.getOperatorInfo())
			.toString();

		Log.warn(msg, null);
		GpsTracker.instance.enqueueText(msg);

		if (flushUdp) {
			UdpReceiver.stop();
		}
		// The UDP connection is always closed; flushUdp additionally stops the receiver first.
		GpsTracker.instance.closeUdp(true);
	}

	public static final boolean checkModuleReady() {
		// init module commands and default config loading before trying any access
		ModemCommands.init();
		ConfigManager.load();

		int reOnE = ModemCommands.getReOnEValue();
		if (reOnE == 0) {
			Log.logAlways("Module MEopMode/ReOnE value is not enabled.");
			if (ConfigManager.getBoolean("update-re-on-e")) {
				Log.logAlways("Attempting to update module MEopMode/ReOnE value.");
				// set MEopMode ReOnE value
				ModemCommands.setReOnE();
				Log.logAlways("Resetting module after attempt to update " +
					"MEopMode/ReOnE value.");
				// The flag is cleared and saved before the reboot, so the update is tried only
				// once; the next boot with ReOnE still 0 takes the else branch.
				ConfigManager.setProperty("update-re-on-e", "false");
				ConfigManager.save();

				ModemCommands.rebootModule();
				// False tells the caller not to start, because a reboot is already under way.
				return false;

			} else {
				Log.logAlways("An attempt to update MEopMode/ReOnE value appears " +
					"to have already failed. Will no try again.");
			}

		} else {
			if (Log.isInfoEnabled()) {
				Log.info("MEopMode/ReOnE config value already set.");
			}
		}

		// check SIM status when starting
		final byte simStatus = (byte) ModemCommands.getSimStatus();
		if (simStatus == 0) {
			Log.error("***** SIM card does not appear to be " +
				"inserted into device. *****", null);
			Log.error("***** Application will NOT be started.  " +
				"Device will automatically REBOOT in 20 seconds. *****", null);

			RelaySwitch.relayC.setState(true);
			RelaySwitch.relayB.setState(true);
			TogglePattern.startPattern(
				new RelaySwitch[] { RelaySwitch.relayA },
				"(h500m,l100m,h100m,l100m,h100m,l100m,h100m,l1)50");
			return false;
		}

		return true;
	}

	public static final String resolveApn() {
		try {
			String iccid = ModemCommands.getIccid();
			if (!StringUtil.hasText(iccid)) {
				return "apn1.carrier.example";
			}

			// the APN number is the last character of the ICCID
			final char ch = iccid.charAt(iccid.length() - 1);
			final StringBuffer sb = new StringBuffer(25);

			sb.append("apn").append(ch).append(".carrier.example");

			return sb.toString();

		} catch (Throwable t) {
			Log.warn("Unable to determine dynamic APN value!", t);
			return "apn1.carrier.example";
		}
	}

	public static final void logMessage(String msg) {
		// The shutdown is recorded before the module reboots.
		GpsTracker.instance.recordShutdown(msg, true);
		ModemCommands.rebootModule();
	}
}
