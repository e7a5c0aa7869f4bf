import com.siemens.icm.io.BearerControl;

import javax.microedition.midlet.MIDlet;

/**
 * Main application task waits for all coordinating events and dispatches them for handling.
 */
public final class AppTask
	implements Runnable, ConfigListener {
	//
	//	FIELDS
	//

	/**
	 * Queue of events waiting to be handled by the main task.
	 */
	private static final SyncQueue eventQueue = new SyncQueue();
	
	/**
	 * Describes why the device has booted.
	 */
	public static String bootReason = "Power Up";

	/**
	 * Set when a GpsReader restart was requested while the module was asleep.
	 */
	public static boolean gpsRestartPending = false;
	
	/**
	 * The wahOO MIDlet.
	 */
	private final MIDlet midlet;

	/**
	 * The running watchdog task.
	 */
	private LoggedTimerTask watchdogTimer;

	/**
	 * The running memory profiling task.
	 */
	private LoggedTimerTask memoryProfilerTimer;
	
	/**
	 * Input pin polling listener.
	 */
	private UrcListener inputPinPoller;

	/**
	 * Listener for external power cut detection.
	 */
	private UrcListener powerSupplyListener;

	/**
	 * Scheduled task that forces a UDP reconnect attempt. Used after repeated UDP failures and
	 * unacknowledged packets.
	 */
	private ScheduledCheckTask udpRetryTask;
	
	/**
	 * Scheduled task that signals a UDP timeout in power-save mode.
	 */
	private ScheduledCheckTask udpTimeoutTask;

	/**
	 * Scheduled task that times out a pending ping.
	 */
	private ScheduledCheckTask pingTask;

	/**
	 * Counter of perpetual UDP waits. Two or more put the main loop into coverage checking mode.
	 */
	private byte perpetualWaitCount;
	
	/**
	 * The last time the RTC was reset.
	 */
	private long lastRtcResetTime;

	//
	//	STATIC METHODS
	//

	/**
	 * Forwards a passed event to the main application queue.
	 * @param event the event to forward.
	 */
	public static final void handleEvent(final Packet2 event) {
		// Power-cut events jump the queue so shutdown state is recorded before any backlog of
		// other events is handled.
		if(event.kind == 4) {
			// power cut events are always processed first
			eventQueue.addFirst(event);
		}
		else {
			eventQueue.add(event);
		}
	}

	//
	//	CONSTRUCTORS
	//

	/**
	 * Creates the application task.
	 * @param midlet the wahOO MIDlet.
	 */
	protected AppTask(final MIDlet midlet) {
		this.midlet = midlet;

		// initialize the GpsTracker singleton
		GpsTracker.instance.init();
		
		// configure the network, trying app.cfg first unless booting after a software update
		configureNetwork(!bootReason.startsWith("Software Update"), false);
		
		// load the file cache
		FlashFileEntry.loadCache();
	}

	//
	//	INTERFACE MEMBERS
	//

	/**
	 * Determines whether or not the passed property name is watched by this object.
	 * @param name the name of the property.
	 * @return <code>true</code> if the callback will be serviced.
	 */
	public final boolean accepts(final String name) {
		return "app.pnd-attached".equals(name) || "app.powersave".equals(name) || "app.powercut-detection".equals(name) || "app.logging.level".equals(name);
	}

	/**
	 * Notification of a configuration property change.
	 * @param name the name of the property.
	 * @param newValue the new value of the property.
	 */
	public final void propertyChanged(final String name, final String newValue) {
		if("app.powercut-detection".equals(name)) {
			final boolean on;

			// The assignment sits in the first operand, so on is always set and the else branch
			// can rely on it. The listener is added only once, and only while the tracker reports
			// being powered off.
			if((on = StringUtil.isTrue(newValue)) && powerSupplyListener == null && GpsTracker.instance.isPoweredOff()) {
				if(Log.isInfoEnabled()) {
					Log.info("Starting PowerSupplyListener");
				}

				powerSupplyListener = ModemCommands.addListener(new PowerSupplyListener());
			}
			else if(!on && powerSupplyListener != null) {
				if(Log.isInfoEnabled()) {
					Log.info("Stopping PowerSupplyListener");
				}

				ModemCommands.removeListener(powerSupplyListener);
				powerSupplyListener = null;
			}
		}
		else if("app.pnd-attached".equals(name)) {
			if(StringUtil.isTrue(newValue)) {
				// disable the NMEA serial output while a PND is attached
				ConfigManager.setProperty("app.nmea-serial-out", "false");
				
				startPndServices();
			}
			else {
				stopPndServices();
			}
		}
		else if("app.powersave".equals(name)) {
			// Nothing to do when power save was turned on, or when it was turned off while the
			// module is already awake.
			if(StringUtil.isTrue(newValue) || ModemCommands.isAwake()) {
				return;
			}

			// power save turned off while asleep: wake the module
			handleEvent(new Packet2((byte)8, (byte)1, 0, null));
		}
		else {
			// The only other accepted name is app.logging.level.
			Log.setLevel(newValue);
		}
	}

	//
	//	Runnable METHODS
	//

	public final void run() {
		try {
			Log.logAlways("Blinking LEDs during startup delay...");
			
			// The pattern keeps running through the five-second sleep that follows.
			TogglePattern.startPattern(new RelaySwitch[] { RelaySwitch.relayA, RelaySwitch.relayB }, "(h500m,l500m)5");

			// keep the pattern running for the startup delay
			DeviceCommands.sleepFor(5000L);
			
			Log.logAlways("Application now running");
			
			watchdogTimer = startWatchdog();
			
			if(ConfigManager.getBoolean("app.powercut-detection") && GpsTracker.instance.isPoweredOff()) {
				powerSupplyListener = ModemCommands.addListener(new PowerSupplyListener());
			}

			// register the SMS listener
			ModemCommands.addListener(new SmsListener());

			// activate memory profiler
			memoryProfilerTimer = startMemoryProfiler();

			// register the network status and bearer listeners
			ModemCommands.addListener(new NetworkStatusListener());
			BearerControl.addListener(new BearerStateLogger());

			// initialize the low-level communication objects
			UdpReceiver.start();
			UdpSender.start();
			AbstractTask.startTask(new GpsReader());
			GpsProcessor.start();

			// register input pin poller
			inputPinPoller = ModemCommands.addListener(new GpioPolarityCommand());
			
			// send the hardware and version information packet to the gateway
			if(Log.isInfoEnabled()) {
				Log.info("Building HWID request, reason=" + bootReason);
			}

			final GpsTracker gtInstance = GpsTracker.instance;
			// Each field is NUL-terminated so the gateway can split the concatenated payload.
			final String imei = ModemCommands.getImei() + '\0';
			final String imsi = ModemCommands.getImsi() + '\0';
			final String iccid = ModemCommands.getIccid() + '\0';
			final String version = ConfigManager.getProperty("app.version") + '\0';
			final String reason = bootReason + '\0';
			// The buffer is sized by character count, which matches the getBytes length only for
			// single-byte characters.
			final PacketBuffer hwidBuffer = PacketBuffer.allocateWithOrder(imei.length() + imsi.length() + iccid.length() + version.length() + reason.length(), false);

			hwidBuffer.writeBytes(imei.getBytes());
			hwidBuffer.writeBytes(imsi.getBytes());
			hwidBuffer.writeBytes(iccid.getBytes());
			hwidBuffer.writeBytes(version.getBytes());
			hwidBuffer.writeBytes(reason.getBytes());

			// The same sequence number keys the packet and goes into its header.
			final byte sequence = GpsTracker.instance.nextSequence();
			final Packet hwidPacket = new Packet(new Byte(sequence), false);

			Packet3.buildHeader((byte)5, sequence, false, hwidPacket);
			hwidPacket.payload = hwidBuffer.bytes;
			
			gtInstance.enqueuePacket(hwidPacket);

			// the boot reason has been reported
			bootReason = null;

			// start communication peripheral tasks if the unit is attached to an external device
			if(ConfigManager.getBoolean("app.pnd-attached")) {
				startPndServices();
			}

			// register the config listener
			ConfigManager.addListener(this);
			
			// number of consecutive bad coverage checks while in perpetual wait
			int invalidCoverage = 0;
			
			while(true) {
				if(Log.isDebugEnabled()) {
					Log.debug("Checking for events...");
				}

				final boolean moduleAwake = ModemCommands.isAwake();
				final SyncQueue localEventQueue = eventQueue;
				// The poll timeout is 20 s in coverage-check mode (two or more perpetual waits), 2
				// min while awake and 30 min while asleep. A null result means the wait timed out.
				final Packet2 event = (Packet2)localEventQueue.poll(perpetualWaitCount >= 2 ? 20000 : moduleAwake ? 120000 : 1800000);

				// The main loop pulses the watchdog itself whenever the watchdog timer is not
				// running, as after sleepModule cancels it.
				if(watchdogTimer == null || !moduleAwake) {
					WatchdogTask.pulseWatchdog();

					final int rtcResetInterval;

					// periodically reset the RTC while in power save
					if((rtcResetInterval = ConfigManager.getInt("rtc.reset-interval-powersave")) > 0 && System.currentTimeMillis() - lastRtcResetTime >= (rtcResetInterval * 60000 & 0xffffffffL)) {
						if(Log.isInfoEnabled()) {
							Log.info("RTC reset interval [" + rtcResetInterval + " min]");
						}

						final Packet rtcPacket;

						(rtcPacket = Packet3.createRtcPacket()).ack = Boolean.TRUE;
						GpsTracker.instance.enqueuePacket(rtcPacket);

						scheduleUdpTimeout();
						wakeModule(false);

						lastRtcResetTime = System.currentTimeMillis();
					}
				}

				// After an event the loop polls again at once. That skips the coverage check and
				// the SMS URC re-enable.
				if(event != null) {
					processEvent(event);

					continue;
				}

				if(perpetualWaitCount >= 2) {
					// 2 * 12 * 30 = 720 bad checks. At the 20 s poll this is about 4 hours without
					// events.
					final boolean coverageChecksExhausted = invalidCoverage >= 2 * 12 * 30;

					// invalidCoverage is not reset here, so every later timeout takes this branch
					// again.
					if(coverageChecksExhausted && (GpsTracker.instance.isMoving() || FlashFileEntry.hasCachedFiles())) {
						Log.logAlways("Communication blocked due to invalid coverage! Rebooting...");
						DeviceCommands.logMessage("Invalid Coverage");

						continue;
					}

					// Once the checks are exhausted on a stationary unit with no cached files, the
					// else branch below restarts UDP whatever the signal.
					final int creg = NetworkStatusListener.getRegStatus();
					final int rssi = ModemCommands.getRssi();
					
					if(!coverageChecksExhausted && !DeviceCommands.isSignalUsable(creg, rssi)) {
						if(Log.isInfoEnabled()) {
							Log.info("CREG [" + creg + "], RSSI [" + rssi + "], bad coverage");
						}
						
						invalidCoverage++;
					}
					else {
						if(Log.isInfoEnabled()) {
							Log.info("CREG [" + creg + "], RSSI [" + rssi + "], restarting UdpSender");
						}

						perpetualWaitCount = 0;

						// reset the invalid coverage strikes
						invalidCoverage = 0;
						
						UdpSender.start();
					}
				}

				// This is reached only after a poll timeout with no event.
				ModemCommands.enableSmsUrc();
			}
		}
		catch(Throwable t) {
			// Any Throwable ends the main loop for good. The crash text is queued, then the task
			// waits 5 s before recording the shutdown.
			final String crashMessage = "APPLICATION CRASH: " + t;

			Log.logAlways(crashMessage);
			
			GpsTracker.instance.enqueueText(crashMessage);
			
			DeviceCommands.sleepFor(5000L);
			
			GpsTracker.instance.recordShutdown("Software Error", false);
			
			// stop the watchdog
			if(watchdogTimer != null) {
				watchdogTimer.cancel();
			}

			RelaySwitch.relayC.setState(true);
			RelaySwitch.relayB.setState(true);
		}
	}

	//
	//	PRIVATE METHODS
	//

	/**
	 * Configures the network settings from either the JAD or the app.cfg file.
	 * @param tryCfgProperties <code>true</code> if the first configuration attempt should be 
	 * the config properties.
	 * @param switchFirst <code>true</code> if the stored default network properties should be
	 * dropped when a reporting environment is set.
	 */
	private final void configureNetwork(final boolean tryCfgProperties, final boolean switchFirst) {
		String environmentName = "CUSTOM";
		// Index 0 is the IP, 1 the port, 2 the APN and 3 the reporting environment.
		final String[] networkProps = new String[4];

		if(tryCfgProperties) {
			if(Log.isInfoEnabled()) {
				Log.info("Getting network props from app.cfg");
			}
			
			networkProps[3] = ConfigManager.getProperty("REPORTING-ENV");
			
			// drop the stored default network props when the reporting environment is set
			if(switchFirst && StringUtil.hasText(networkProps[3])) {
				// Slots 0 to 2 stay null on this path, so the reporting environment decides the
				// gateway below.
				ConfigManager.removeProperty("DEFAULT-PRIMARY-IP");
				ConfigManager.removeProperty("DEFAULT-PRIMARY-PORT");
				ConfigManager.removeProperty("DEFAULT-APN");
				ConfigManager.save();
			}
			else {
				networkProps[0] = ConfigManager.getProperty("DEFAULT-PRIMARY-IP");
				networkProps[1] = ConfigManager.getProperty("DEFAULT-PRIMARY-PORT");
				networkProps[2] = ConfigManager.getProperty("DEFAULT-APN");
			}
		}

		// fall back to the JAD when neither a reporting environment nor complete network props are configured
		if(!StringUtil.hasText(networkProps[3]) && (!StringUtil.hasText(networkProps[0]) || !StringUtil.hasText(networkProps[1]) || !StringUtil.hasText(networkProps[2]))) {
			if(Log.isInfoEnabled()) {
				Log.info("Getting network props from JAD");
			}
			
			// JAD values are copied into the config so the next app.cfg read finds them.
			networkProps[0] = midlet.getAppProperty("DEFAULT-PRIMARY-IP");
			networkProps[1] = midlet.getAppProperty("DEFAULT-PRIMARY-PORT");
			networkProps[2] = midlet.getAppProperty("DEFAULT-APN");
			networkProps[3] = midlet.getAppProperty("REPORTING-ENV");
			
			ConfigManager.setProperty("DEFAULT-PRIMARY-IP", networkProps[0]);
			ConfigManager.setProperty("DEFAULT-PRIMARY-PORT", networkProps[1]);
			ConfigManager.setProperty("DEFAULT-APN", networkProps[2]);
			ConfigManager.setProperty("REPORTING-ENV", networkProps[3]);
		}

		// use the explicit gateway settings if complete, otherwise resolve them from the reporting environment
		final CarrierConfig cstConfig = new CarrierConfig();
		final String[] carrierProps;
		
		// Complete explicit settings win over the reporting environment. The carrier is still
		// resolved with null to obtain carrierProps[4] for the version string.
		if(StringUtil.hasText(networkProps[0]) && StringUtil.hasText(networkProps[1]) && StringUtil.hasText(networkProps[2])) {
			applyGatewaySettings(networkProps);
			
			carrierProps = cstConfig.resolveCarrier(null);
		}
		else {
			applyGatewaySettings(carrierProps = cstConfig.resolveCarrier(networkProps[3]));

			// environmentName stays CUSTOM when explicit settings were used.
			environmentName = carrierProps[3];
		}

		// release the carrier tables
		cstConfig.dispose();

		// compose the version string
		final String fullVersion = midlet.getAppProperty("MIDlet-Version") + ".WAHOO" + (GpsTracker.instance.isPowered() ? "1" : "2") + '.' + carrierProps[4] + '.' + environmentName;

		ConfigManager.setProperty("app.version", fullVersion);

		// print the version and carrier information after setting it
		final String headerLine = "*******************************************************";
		Log.logAlways(headerLine);

		// One buffer is reused for every row and emptied after each. Each row is a 20-character
		// label, a 34-wide field and a closing asterisk.
		final StringBuffer lineBuffer = new StringBuffer(headerLine.length());

		Log.logAlways(lineBuffer.insert(0, "* FIRMWARE VERSION: ").append(StringUtil.fitWidth(fullVersion, 34)).append('*').toString());
		lineBuffer.delete(0, lineBuffer.length());
		
		Log.logAlways(lineBuffer.insert(0, "*     REPORTING TO: ").append(StringUtil.fitWidth(new StringBuffer(ConfigManager.getProperty("app.primary-gateway-ip")).append(':').append(ConfigManager.getProperty("app.primary-gateway-port")).toString(), 34)).append('*').toString());
		lineBuffer.delete(0, lineBuffer.length());

		Log.logAlways(lineBuffer.insert(0, "*              APN: ").append(StringUtil.fitWidth(ConfigManager.getProperty("app.access-point"), 34)).append('*').toString());
		lineBuffer.delete(0, lineBuffer.length());

		Log.logAlways(lineBuffer.insert(0, "*      HARDWARE ID: ").append(StringUtil.fitWidth(ConfigManager.getProperty("hardware.id"), 34)).append('*').toString());
		lineBuffer.delete(0, lineBuffer.length());

		Log.logAlways(lineBuffer.insert(0, "*     PHONE NUMBER: ").append(StringUtil.fitWidth(ModemCommands.getPhoneNumber(), 34)).append('*').toString());
		lineBuffer.delete(0, lineBuffer.length());

		Log.logAlways(lineBuffer.insert(0, "*            ICCID: ").append(StringUtil.fitWidth(ModemCommands.getIccid(), 34)).append('*').toString());
		lineBuffer.delete(0, lineBuffer.length());

		Log.logAlways(lineBuffer.insert(0, "*             IMEI: ").append(StringUtil.fitWidth(ModemCommands.getImei(), 34)).append('*').toString());
		lineBuffer.delete(0, lineBuffer.length());

		Log.logAlways(headerLine);
	}

	/**
	 * Applies the settings specified by the passed array to their system properties.
	 * @param props the array containing IP, port and APN.
	 */
	private static final void applyGatewaySettings(final String[] props) {
		// use the same gateway as primary and secondary
		ConfigManager.setProperty("app.primary-gateway-ip", props[0]);
		// Primary and secondary get the same address, so switchGateway alternates between
		// identical settings.
		ConfigManager.setProperty("app.secondary-gateway-ip", props[0]);
		ConfigManager.setProperty("app.primary-gateway-port", props[1]);
		ConfigManager.setProperty("app.secondary-gateway-port", props[1]);
		
		// resolve a dynamic APN
		String apn = props[2];

		// The check ignores case. The resolved APN, not the word dynamic, is what gets stored.
		if("dynamic".equalsIgnoreCase(apn)) {
			apn = DeviceCommands.resolveApn();

			if(Log.isInfoEnabled()) {
				Log.info("Dynamic APN resolved to: " + apn);
			}
		}
		
		ConfigManager.setProperty("app.access-point", apn);
	}

	/**
	 * Starts the PND packet channel tasks.
	 */
	private static final void startPndServices() {
		// The channel is started first because requestStatus below goes through
		// PacketChannel.instance.
		PacketChannel.start();
		PndReceiver.start();
		PndSender.start();

		// request the status right away
		PacketChannel.instance.requestStatus();
		
		// pass the tracking interval to the keep-alive task
		GwKeepAliveTask.setReportRate(IntervalTrackTask.getInterval());
	}

	/**
	 * Stops the PND packet channel tasks.
	 */
	private static final void stopPndServices() {
		// reset the keep-alive report rate
		GwKeepAliveTask.setReportRate(1);

		PndSender.stop();
		PndReceiver.stop();
		PacketChannel.stop();
	}

	/**
	 * Starts the watchdog task. A short interval causes the watchdog to be run every 15sec, and 
	 * a longer one causes it to be run every 15min. The short interval is used while external 
	 * power is detected or relay C is set.
	 * @return the watchdog timer task.
	 */
	private static final LoggedTimerTask startWatchdog() {
		final WatchdogTask watchdogTask = new WatchdogTask();
		final boolean doShortWaits;
		
		// The interval is 15,000 ms when powered or when relay C is set, and 900,000 ms otherwise.
		// The first run comes after 5 s.
		final int watchdogInterval = (doShortWaits = GpsTracker.instance.isPowered() || RelaySwitch.relayC.readState()) ? 15000 : 15 * 60 * 1000;

		if(Log.isDebugEnabled()) {
			Log.debug("Watchdog running in " + (doShortWaits ? "short (20sec)" : "long (40min)") + " mode");
		}

		GpsTracker.instance.getTimer().scheduleAtFixedRate(watchdogTask, 5000L, watchdogInterval);
		
		return watchdogTask;
	}

	/**
	 * Starts the memory profiler task. Triggers every minute.
	 * @return the running timer task.
	 */
	private static final LoggedTimerTask startMemoryProfiler() {
		final MemoryProfiler memoryProfiler = new MemoryProfiler();
		
		// The first run comes after 20 s, then every 60 s.
		GpsTracker.instance.getTimer().scheduleAtFixedRate(memoryProfiler, 20000L, 60000L);

		return memoryProfiler;
	}

	/**
	 * Internal handler for a queued event.
	 * @param event the event to be processed.
	 */
	private final void processEvent(Packet2 event) {
		// The loop lets a case replace event and continue, re-dispatching it without queueing, as
		// gateway responses do by turning into delivery events.
		while(true) {
			switch(event.kind) {
				case 1: {
					// service failure
					final byte serviceId = event.flags;
					// For service failures, flags holds the service id (51 UDP, 52 GPS IO, 53
					// serial) and count holds the failure count.
					final int serviceFailCount = event.count;
					final Throwable tr = event.error;
					
					if(Log.isWarnEnabled()) {
						final String serviceName;
						
						switch(serviceId) {
							case 51: {
								serviceName = "UDP";
								
								break;
							}
							case 52: {
								serviceName = "GPS IO";
								
								break;
							}
							case 53: {
								serviceName = "SERIAL IO";
								
								break;
							}
							default: {
								serviceName = null;
							}
						}
						
						// An unknown service id is logged with a null name.
						Log.warn(serviceName + " failure " + serviceFailCount + ": " + tr, null);
					}

					switch(serviceId) {
						case 51: {
							// UDP
							final int threshold;
							
							// A threshold of zero or less disables the failure limit.
							if((threshold = ConfigManager.getInt("err.udp-conn-count")) > 0 && serviceFailCount >= threshold) {
								Log.logAlways("UDP connection failed " + serviceFailCount + " times, rebooting with reason No Connection");

								DeviceCommands.logMessage("No Connection");

								return;
							}

							// The null check keeps a second retry from being scheduled while one
							// is pending. The retry event (kind 5, flag 51) clears the field when
							// it fires.
							if(serviceFailCount >= 3 && udpRetryTask == null) {
								if(Log.isInfoEnabled()) {
									Log.info("Out of coverage! Will retry connection in 2 minutes");
								}
								
								UdpSender.stop();
								UdpReceiver.stop();
								
								// The retry fires 2 min later and restarts UDP through
								// wakeModule(false).
								udpRetryTask = new ScheduledCheckTask(new Packet2((byte)5, (byte)51, 0, null));
								
								GpsTracker.instance.getTimer().schedule(udpRetryTask, 2 * 60 * 1000L);

								return;
							}
							
							break;
						}
						case 52: {
							// GPS IO
							final int threshold;
							
							if((threshold = ConfigManager.getInt("err.gps-io-count")) > 0 && serviceFailCount >= threshold) {
								Log.logAlways("GPS IO failed " + serviceFailCount + " times, rebooting with reason GPS Failure");
								DeviceCommands.logMessage("GPS Failure");
							}
							
							return;
						}
						case 53: {
							// serial IO
							if(serviceFailCount >= 3) {
								final String message = "Turned off serial communication due to " + serviceFailCount + " consecutive failures";

								Log.logAlways(message);
								
								GpsTracker.instance.enqueueText(message);

								ConfigManager.setProperty("app.pnd-attached", "false");
								ConfigManager.setProperty("app.nmea-serial-out", "false");
							}
							
							break;
						}
					}
					
					return;
				}
				case 2: {
					// task restart request
					final Throwable tr = event.error;

					// For task restarts, flags identifies the task: 1 watchdog, 2 memory profiler,
					// 3 UdpReceiver, 4 UdpSender, 5 GpsReader, 6 GpsProcessor, 7 PndReceiver, 8
					// PndSender.
					switch(event.flags) {
						case 1: {
							if(Log.isWarnEnabled()) {
								Log.warn("Restarting WatchdogTask", null);
							}

							watchdogTimer = startWatchdog();

							return;
						}
						case 2: {
							if(Log.isWarnEnabled()) {
								Log.warn("Restarting MemoryProfiler", null);
							}

							memoryProfilerTimer = startMemoryProfiler();

							return;
						}
						case 3: {
							// The receiver is left stopped while asleep. wakeModule starts it
							// again.
							if(ModemCommands.isAwake()) {
								if(Log.isInfoEnabled()) {
									Log.info("Restarting UdpReceiver");
								}

								UdpReceiver.start();
							}
							
							return;
						}
						case 4: {
							if(tr instanceof WahooException) {
								final WahooException wahooException = (WahooException)tr;

								if(wahooException.kind == 1) {
									// perpetual UDP wait
									perpetualWaitCount++;
									
									if(Log.isInfoEnabled()) {
										Log.info("Handling perpetual wait " + perpetualWaitCount);
									}
									
									GpsTracker.instance.closeUdp(true);
									switchGateway(false);
									
									// From the second perpetual wait on, UdpSender stays stopped.
									// The main loop then polls every 20 s and restarts it only
									// once coverage looks usable.
									if(perpetualWaitCount >= 2) {
										return;
									}
								}
								else if(wahooException.kind == 6) {
									// unacknowledged packet
									if(udpRetryTask != null) {
										udpRetryTask.cancel();
									}

									// This delay is in minutes. A new unacked packet replaces any
									// pending retry and restarts its timer.
									final int delay = ConfigManager.getInt("app.unack-delay");
									
									if(Log.isInfoEnabled()) {
										Log.info("Unacknowledged packet! Will retry connection in " + delay + " minutes");
									}
									
									udpRetryTask = new ScheduledCheckTask(new Packet2((byte)5, (byte)51, 0, null));
									GpsTracker.instance.getTimer().schedule(udpRetryTask, delay * 60000 & 0xffffffffL);

									return;
								}
							}
							
							if(Log.isInfoEnabled()) {
								Log.info("Restarting UdpSender");
							}

							UdpSender.start();

							return;
						}
						case 5: {
							// the GPS reader can only be restarted while the module is awake
							if(!ModemCommands.isAwake()) {
								// The pending flag is honoured by wakeModule.
								gpsRestartPending = true;

								return;
							}

							if(Log.isWarnEnabled()) {
								Log.warn("Restarting GpsReader", null);
							}

							AbstractTask.startTask(new GpsReader());
							
							return;
						}
						case 6: {
							if(Log.isWarnEnabled()) {
								Log.warn("Restarting GpsProcessor", null);
							}

							GpsProcessor.start();

							return;
						}
						case 7: {
							// only restart the receiver if PND is enabled
							if(PacketChannel.instance != null) {
								if(Log.isInfoEnabled()) {
									Log.info("Restarting PndReceiver");
								}

								PndReceiver.start();
							}
							
							break;
						}
						case 8: {
							// same conditions for restart as those of PndReceiver
							if(PacketChannel.instance != null) {
								if(Log.isInfoEnabled()) {
									Log.info("Restarting PndSender");
								}

								PndSender.start();
							}
							
							return;
						}
					}
					
					return;
				}
				case 3: {
					// gateway response
					final byte operation = (byte)event.count;

					switch(event.flags) {
						case 1:
						case 12: {
							switch(operation) {
								case 4:
								case 64: {
									if(pingTask != null) {
										if(Log.isInfoEnabled()) {
											Log.info("Ping successfully built and delivered!");
										}
										
										// A count of 1 means a sleep was requested while the ping
										// was pending, so the sleep is carried out now unless the
										// unit is moving.
										if(pingTask.message.count == 1 && !GpsTracker.instance.isMoving()) {
											sleepModule(true, true);
										}

										cancelPing();

										return;
									}

									if(udpTimeoutTask != null) {
										// The ack is treated as a successful delivery (kind 9,
										// count 1) so the pending UDP timeout closes UDP.
										event = new Packet2((byte)9, (byte)0, 1, null);

										continue;
									}
									
									return;
								}
								case 11: {
									event = new Packet2((byte)9, (byte)0, 1, null);

									continue;
								}
								default: {
									return;
								}
							}
						}
						case 2: {
							Log.error("*** Device unknown to gateway " + GpsTracker.instance.gatewayAddress() + " ***", null);

							// The switch is forced even when the modem has no IP.
							switchGateway(true);

							return;
						}
						case 6: {
							Log.logAlways("Gateway communication established, HWID: " + ConfigManager.getProperty("hardware.id"));
							
							GpsTracker.instance.enqueuePacket(Packet3.createVersionPacket());
							
							// The config is saved only once gateway communication is confirmed.
							ConfigManager.save();
							
							return;
						}
						case 8: {
							GpsTracker.instance.startTracking();
							
							return;
						}
					}

					return;
				}
				case 4: {
					// power cut
					Log.warn("** POWER CUT EVENT - PERSISTING STATE AND SENDING PACKET **", null);
					// Shutdown state is recorded before the packet is queued, so it is kept even
					// if sending fails.
					GpsTracker.instance.recordShutdown("Power Cut", true);

					final GpsTracker gtInstance = GpsTracker.instance;
					final int powerCutValue = event.count;
					final Packet powerCutPacket = new Packet(null, false);

					Packet3.buildHeader((byte)102, GpsTracker.instance.nextSequence(), true, powerCutPacket);
					// The payload is the event count as a 2-byte unsigned value.
					powerCutPacket.payload = PacketBuffer.allocateWithOrder(2, false).writeUnsigned(powerCutValue, 2).bytes;

					gtInstance.enqueuePacket(powerCutPacket);

					return;
				}
				case 5: {
					// scheduled retry
					switch(event.flags) {
						case 51: {
							if(Log.isInfoEnabled()) {
								Log.info("Retrying UDP connection");
							}

							wakeModule(false);
							
							udpRetryTask = null;

							return;
						}
						// The no-fix timer is stopped before the receiver reset so it cannot fire
						// during it.
						case 52: {
							GpsTracker.instance.cancelNoFixReset();

							GpsTracker.instance.resetReceiver();

							// restart the no fix timer only after the call to reset
							GpsTracker.instance.startNoFixReset();
							
							return;
						}
						case 54: {
							if(inputPinPoller != null) {
								if(Log.isInfoEnabled()) {
									Log.info("Resetting input pin polling");
								}

								inputPinPoller.enable();
							}

							break;
						}
					}
					
					return;
				}
				case 6: {
					// gateway change
					UdpSender.stop();
					GpsTracker.instance.closeUdp(false);

					// Flags 0 reloads the network settings keeping the stored defaults. Flags 1
					// drops them when a reporting environment is set. Two or more only reconnects.
					if(event.flags < 2) {
						configureNetwork(true, event.flags == 1);
					}

					UdpSender.start();

					return;
				}
				case 7: {
					//
					//	PUT MODULE TO SLEEP
					//

					if(pingTask != null) {
						if(Log.isInfoEnabled()) {
							Log.info("Delaying module sleep until ping is either ACKed or times out");
						}
						
						// marks that a sleep was requested while the ping was pending
						pingTask.message.count = 1;

						return;
					}

					sleepModule(true, true);

					return;
				}
				case 8: {
					//
					//	WAKE UP MODULE
					//

					if(udpTimeoutTask != null) {
						if(Log.isInfoEnabled()) {
							Log.info("Canceling UDP timeout on WAKE event");
						}
						
						cancelUdpTimeout();
					}
					
					// no sleep once the pending ping finishes
					if(pingTask != null) {
						// Setting the count to 0 cancels any sleep deferred while the ping was
						// pending.
						pingTask.message.count = 0;
					}
					
					wakeModule(true);

					return;
				}
				case 9: {
					// packet delivered or UDP timed out
					if(udpTimeoutTask != null) {
						if(Log.isInfoEnabled()) {
							Log.info("Packet delivery " + (event.count == 1 ? "successful" : "timed out") + "! Closing UDP...");
						}
					
						cancelUdpTimeout();
						// Only UDP is closed. The services are already asleep.
						sleepModule(false, true);
					}

					return;
				}
				case 10: {
					//
					//	SCHEDULE PING
					//

					// wake the module for the ping if it is asleep
					final int originalCount = ModemCommands.isAwake() ? 0 : 1;

					// A new ping request replaces any pending one and restarts its timeout.
					if(pingTask != null) {
						pingTask.cancel();
					}
					
					pingTask = new ScheduledCheckTask(new Packet2((byte)11, (byte)0, originalCount != 0 ? 1 : 0, null));

					// ping.timeout is in seconds, masked to an unsigned millisecond delay.
					GpsTracker.instance.getTimer().schedule(pingTask, ConfigManager.getInt("ping.timeout") * 1000 & 0xffffffffL);

					if(originalCount != 0) {
						wakeModule(true);
					}
					
					return;
				}
				case 11: {
					//
					//	PROCESS PING TIMEOUT
					//

					if(pingTask != null) {
						GpsTracker.instance.sendEmptyPing();
						
						if(pingTask.message.count == 1 && !GpsTracker.instance.isMoving()) {
							// Services are put to sleep but UDP is left open. The UDP timeout
							// scheduled next closes it.
							sleepModule(true, false);

							scheduleUdpTimeout();
						}

						cancelPing();
					}

					return;
				}
				default: {
					return;
				}
			}
		}
	}

	/**
	 * Schedules the UDP timeout used while in power-save mode.
	 */
	private final void scheduleUdpTimeout() {
		if(udpTimeoutTask != null) {
			udpTimeoutTask.cancel();
		}
		
		udpTimeoutTask = new ScheduledCheckTask(new Packet2((byte)9, (byte)0, 0, null));
		
		GpsTracker.instance.getTimer().schedule(udpTimeoutTask, ConfigManager.getInt("udp.timeout-powersave") * 1000 & 0xffffffffL);
	}

	/**
	 * Cancels the UDP timeout task.
	 */
	private final void cancelUdpTimeout() {
		// Precondition: a timeout task is pending. Callers check for null first.
		udpTimeoutTask.cancel();
		udpTimeoutTask = null;
	}

	/**
	 * Cancels the ping task.
	 */
	private final void cancelPing() {
		// Precondition: a ping task is pending. Callers check for null first.
		pingTask.cancel();
		pingTask = null;
	}

	/**
	 * Puts the module into sleep mode, in which GPS and PND services and the periodic tasks are
	 * stopped, and optionally closes the UDP connection.
	 * @param killSvcs <code>true</code> if services should be stopped and the module put to sleep.
	 * @param sleepModule <code>true</code> if the UDP services should be stopped.
	 */
	private final void sleepModule(final boolean killSvcs, final boolean sleepModule) {
		if(killSvcs) {
			// Services are stopped only if the module is still awake, so a repeated sleep request
			// does nothing here.
			if(ModemCommands.refreshAwakeState()) {
				ModemCommands.setSleep(true);
				
				GpsTracker.instance.sleepGps();

				stopPndServices();
				
				GpsProcessor.stop();
				
				GpsTracker.instance.stopTracking();
				
				if(memoryProfilerTimer != null) {
					memoryProfilerTimer.cancel();
					memoryProfilerTimer = null;
				}

				if(powerSupplyListener != null) {
					ModemCommands.removeListener(powerSupplyListener);
					powerSupplyListener = null;
				}
				
				if(watchdogTimer != null) {
					// The watchdog gets a final pulse before its timer stops. While asleep the
					// main loop takes over pulsing.
					WatchdogTask.pulseWatchdog();
					watchdogTimer.cancel();
					watchdogTimer = null;
				}
				
				GpsTracker.instance.closeGps();
				
				// the RTC reset interval counts from the start of the sleep period
				lastRtcResetTime = System.currentTimeMillis();
			}
			else {
				if(Log.isInfoEnabled()) {
					Log.info("Module already asleep");
				}
			}
		}

		if(sleepModule) {
			if(udpRetryTask != null) {
				udpRetryTask.cancel();
			}
			
			UdpSender.stop();
			UdpReceiver.stop();
			GpsTracker.instance.closeUdp(false);
		}
	}

	/**
	 * Wakes the module up, restarting the services stopped by the sleep, and (re)starts the UDP
	 * services.
	 * @param wakeSvcs <code>true</code> if the module and its services should be woken up.
	 */
	private final void wakeModule(final boolean wakeSvcs) {
		if(wakeSvcs) {
			// Services are woken only if the module is asleep. Each restart is guarded so nothing
			// already running is started twice.
			if(!ModemCommands.refreshAwakeState()) {
				ModemCommands.setSleep(false);
				
				GpsTracker.instance.wakeGps();
				
				if(watchdogTimer == null) {
					watchdogTimer = startWatchdog();
				}

				if(ConfigManager.getBoolean("app.powercut-detection") && powerSupplyListener == null && GpsTracker.instance.isPoweredOff()) {
					powerSupplyListener = ModemCommands.addListener(new PowerSupplyListener());
				}
				
				if(memoryProfilerTimer == null) {
					memoryProfilerTimer = startMemoryProfiler();
				}

				// restart the GPS reader if it was requested while asleep
				if(gpsRestartPending) {					
					AbstractTask.startTask(new GpsReader());
					
					gpsRestartPending = false;
				}

				GpsProcessor.start();

				if(ConfigManager.getBoolean("app.pnd-attached")) {
					startPndServices();
				}
			}
			else {
				if(Log.isInfoEnabled()) {
					Log.info("Module already awake");
				}
			}
		}

		// UDP is started on every call, whether or not services were woken.
		UdpReceiver.start();
		UdpSender.start();
	}

	/**
	 * Switches from the current gateway.
	 * @param force if <code>true</code> switches even when the modem has no IP address.
	 */
	private static final void switchGateway(final boolean force) {
		// Without force, the gateway stays unchanged while the modem has no IP.
		if(force || !ModemCommands.hasNoIp()) {
			// negate the gateway selection
			final boolean isPrimary = !GpsTracker.instance.isSecondaryGateway();

			if(Log.isInfoEnabled()) {
				Log.info("Attempting switch to " + (isPrimary ? "secondary" : "primary") + " gateway");
			}

			GpsTracker.instance.setSecondaryGateway(isPrimary);
		}
	}
}
