import java.util.Enumeration;
import java.util.Vector;

/**
 The CommandHandler class accepts and parses strings received from the cellular network that contain application
 configuration and control directives.
 */
public final class CommandHandler implements Runnable {

    /**
     The different kinds of commands that can be processed by the command handler. The order of the elements cannot be
     altered without verifying all usages of the commands array within this class.
     */
    private static final String[] commandNames = new String[] {
            "P",                           // Requests a ping
            "R",                           // Resets the device
            "r",                           // Resets and clears the configuration, then resets the device
            "UPDATE-FW",                   // Updates the firmware using OTAP
            "RESET-APP-CONFIG",            // Resets app.cfg to its original values
            "RESET-UDP-CONN",              // Resets the UDP connection
            "RESET-GPS",                   // Resets the GPS receiver
            "PND-TEST-MSG",                // Sends a test message to the attached PND
            "GET-QUEUE-SIZE",              // Retrieve the number of packets queued up in memory
            "GOTO-SLEEP",                  // Puts the device to sleep
            "WAKE-UP",                     // Wakes the device from sleep
            "GET-RSSI",                    // Obtains the signal strength
            "PND-SEND-ENABLE",             // Sends an enable FMI request to the PND
            "GET-NMEA",                    // Ships out the last received NMEA sentence
            "SYSTEM-STATUS",               // Retrieves the current state of the system
            "BLINK",                       // Causes the GPS and COM LEDs to blink
            "CLEAR-SMS",                   // Clears the SMS storage
            "FILES",                       // Describes the stored files
            "PERIPHERALS",                 // Lists the configured peripherals
            "W",                           // Admin ping; acknowledges and wakes the device if asleep
            "GET-IGN",                     // Retrieves the ignition status
            "GET-PND",                     // Retrieves the status of the connected PND
            "GET-PROFILE",                 // Lists all profile properties
            "RESET-PROFILE",               // Resets the profile properties to default values
            "DISABLE-IGN",                 // Disables the ignition pin
            "ENABLE-IGN",                  // Enables the ignition pin
    };

    /**
     The text of the current command that is being executed.
     */
    private final String commandText;

    /**
     The short code over which the request we are servicing was received (null if this was received from uplink).
     */
    private final String shortcode;

    /**
     The number of milliseconds to sleep before we execute the command.
     */
    private final int delayMillis;

    /**
     The ID to use if the message was received on the uplink (null if we received it via SMS).
     */
    private final Byte replyId;

    /**
     Records any textual responses the command handler wants to send back to the user who requested the operations we
     perform. If this is null, then no responses have been generated.
     */
    private StringBuffer response;

    /**
     A flag specifying whether the configuration was changed and thus needs to be saved once all commands are
     processed.
     */
    private boolean configChanged = false;

    /**
     A flag specifying whether the external pins need to be reconfigured once all commands are processed.
     */
    private boolean extpinChanged = false;

    /**
     If set, a reporting property was updated and the application is notified with this value once all commands are
     processed.
     */
    private Byte reportingMode = null;

    /**
     Dispatches a command received from the cellular network to be parsed and translated into actual operations
     within another thread of execution.
     */
    public static final void handle(String incomingNumber, String messageBody, Byte reqId) {
        if (!StringUtil.hasText(messageBody)) {
            return;
        }
        final CommandHandler handler = new CommandHandler(incomingNumber, messageBody,
                                                          (StringUtil.hasText(incomingNumber) ? 0 : 1000), reqId);
        new Thread(handler, "CommandHandler").start();
    }

    /**
     Creates a new CommandHandler instance that will funnel the supplied command into the appropriate actions within
     this application.

     @param shortCode  the short code to which the response will be sent (only applicable if the reqId is null)
     @param command    the text of the command received from the user
     @param msDelay    the number of milliseconds to wait before executing the command
     @param reqId      the ID that we should use to send the response back if this is null, then we will use SMS
     */
    private CommandHandler(String shortCode, String command, int msDelay, Byte reqId) {
        commandText = command;
        shortcode = shortCode;
        delayMillis = msDelay;
        replyId = reqId;
    }

    /**
     Returns whether this CommandHandler instance is executing in response to an SMS message.

     @return whether the request was triggered by an incoming SMS message
     */
    private boolean isSms() {
        return (replyId == null);
    }

    /**
     When launched as a separate thread, the run() method parses and executes the commands, then persists any changes
     and ships out the collected response.
     */
    public void run() {
        if (delayMillis > 0) {
            DeviceCommands.sleepFor(delayMillis);
        }

        try {
            if (Log.isInfoEnabled()) { Log.info("Handling " + (isSms() ? "SMS" : "UDP") + " commands: " + commandText); }

            // If we received the SMS from a backend SMS gateway, we may have received it wrapped in a string of
            // additional text. Check for such a wrapper.
            String incomingText = commandText;
            final String[] shortcodeInfo;
            if (shortcode != null && (shortcodeInfo = ConfigManager.getStringArray("shortcode")) != null &&
                    shortcodeInfo.length > 1 && shortcode.equals(shortcodeInfo[0])) {

                // If it matched, remove the text.
                if (StringUtil.hasText(shortcodeInfo[1]) && incomingText.startsWith(shortcodeInfo[1])) {
                    incomingText = incomingText.substring(shortcodeInfo[1].length());
                }
                if (shortcodeInfo.length > 2 && StringUtil.hasText(shortcodeInfo[2]) &&
                        incomingText.endsWith(shortcodeInfo[2])) {

                    incomingText = incomingText.substring(0, incomingText.length() - shortcodeInfo[2].length());
                }

                if (Log.isDebugEnabled() && !commandText.equals(incomingText)) {
                    Log.debug("Unwrapped command from shortcode [" + shortcode + "]: " + incomingText);
                }
            }

            // Parse the commands into key and value components.
            final Vector configs;
            if ((configs = (Vector)ConfigStore.parse(incomingText, ";", false)) == null) {
                addResponse("Could not parse your commands");
                return;
            }

            // Loop through all the protocol/value pairs we parsed, and process them accordingly.
            final Enumeration e = configs.elements();
            while (e.hasMoreElements()) {
                final String[] pair = (String[])e.nextElement();

                dispatchCommand(StringUtil.orEmpty(pair[0]), StringUtil.orEmpty(pair[1]));
            }
        } catch (Throwable t) {
            Log.error("Handling command [" + commandText + "] failed! " + t, null);
        } finally {
            // Make sure changes are persisted.
            try {
                if (configChanged) {
                    ConfigManager.save();
                }
                if (extpinChanged) {
                    ExternalPin.configure(false);
                }

                // If a reporting property was updated, notify the application.
                if (reportingMode != null) {
                    AppTask.handleEvent(new Packet2((byte) 6, reportingMode.byteValue(), 0, null));
                }

            } catch (Throwable t) { }

            // Ship out the response (if anything was actually added) and write a logging message so that it
            // is apparent when we're done.
            flushResponse();
            if (Log.isInfoEnabled()) { Log.info("Done handling command: " + commandText); }
        }
    }

    /**
     Dispatches the supplied key/value argument pair.
     */
    private void dispatchCommand(String key, String value) {
        // If we have a CMD command, map it to the appropriate index in commandNames so that we can easily
        // identify what we need to do to process it. If we apply a persistent config change, we make sure to also
        // record the fact so that we save the values once we finish processing the command.
        if ("cmd".equalsIgnoreCase(key)) {
            int commandIdx;
            for (commandIdx = 0; commandIdx < commandNames.length; commandIdx++) {
                if (commandNames[commandIdx].equals(value)) {
                    break;
                } else if (commandNames[commandIdx].length() > 1 && commandNames[commandIdx].equalsIgnoreCase(value)) {
                    break;
                }
            }

            // Action dependent upon which command we received.
            switch (commandIdx) {
                case 0:                            // P command

                    if (Log.isDebugEnabled()) { Log.debug("Handling ping command"); }
                    GpsTracker.instance.requestPing();
                    break;

                case 1:                            // R command

                    if (Log.isDebugEnabled()) { Log.debug("Handling reset command"); }
                    DeviceCommands.logMessage("Reset Command");
                    break;

                case 2:                            // r command

                    if (Log.isDebugEnabled()) { Log.debug("Handling reset & clear command"); }
                    ConfigManager.reset(false);
                    DeviceCommands.logMessage("Reset/Clear Command");
                    break;

                case 3:                            // UPDATE-FW command

                    if (Log.isDebugEnabled()) { Log.debug("Handling firmware update command"); }
                    firmwareUpdate();
                    break;

                case 4:                            // RESET-APP-CONFIG command

                    if (Log.isDebugEnabled()) { Log.debug("Resetting app.cfg to original values"); }
                    ConfigManager.reset(true);
                    addResponse("Config reset to original values");
                    break;

                case 5:                            // RESET-UDP-CONN command

                    if (checkAwake()) {
                        AppTask.handleEvent(new Packet2((byte) 6, (byte) 2, 0, null));
                        addResponse("Resetting UDP connection");
                    }
                    break;

                case 6:                            // RESET-GPS command

                    if (checkAwake()) {
                        final Packet2 gpsReset = new Packet2((byte) 5, (byte) 52, 0, null);
                        AppTask.handleEvent(gpsReset);
                        addResponse("Resetting GPS receiver");
                    }
                    break;

                case 7:                            // PND-TEST-MSG

                    sendPndText("COMM TEST", true);
                    break;

                case 8:                            // GET-QUEUE-SIZE

                    addResponse(GpsTracker.instance.queuedPacketCount() + " queued packets in memory");
                    break;

                case 9:                            // GOTO-SLEEP command

                    AppTask.handleEvent(new Packet2((byte) 7, (byte) 1, 0, null));
                    addResponse("Putting device to sleep" + (ExternalPin.IGNITION.isValid() ? "" :
                                                             " (will not auto-wake since ignition pin disabled)"));
                    break;

                case 10:                           // WAKE-UP command

                    AppTask.handleEvent(new Packet2((byte) 8, (byte) 1, 0, null));
                    addResponse("Waking up device");
                    break;

                case 11:                           // GET-RSSI command

                    addResponse("RSSI is " + ModemCommands.getRssi());
                    break;

                case 12:                           // PND-SEND-ENABLE

                    if (checkPnd()) {
                        PacketChannel.instance.requestStatus();
                        addResponse("Enable FMI sent to PND");
                    }
                    break;

                case 13:                           // GET-NMEA

                    if (GpsReader.lastSentenceTime > 0) {
                        long msAgo = System.currentTimeMillis() - GpsReader.lastSentenceTime;
                        addResponse(StringUtil.truncate(new StringBuffer().append(msAgo).append("ms old: ")
                                                                          .append(GpsReader.lastSentence).toString(),
                                                        140));
                    } else {
                        addResponse("No NMEA sentences read!");
                    }
                    break;

                case 14:                           // SYSTEM-STATUS

                    final String status;

                    // Perform garbage collection first, so that the reported free memory is accurate.
                    final Runtime runtime;
                    (runtime = Runtime.getRuntime()).gc();
                    final long memPercent = 100 * runtime.freeMemory() / runtime.totalMemory();
                    final StringBuffer statusBuffer = new StringBuffer(350);

                    statusBuffer.append(ModemCommands.getRtcValue());
                    statusBuffer.append(" MEM=").append(memPercent);
                    statusBuffer.append("%, TP=").append(TrackPoint.poolSize());
                    statusBuffer.append(", TX=").append(MemoryProfiler.freeStats.get());
                    statusBuffer.append(", RX=").append(MemoryProfiler.totalStats.get());
                    statusBuffer.append(", RB=(").append(GpsTracker.instance.getStatusString());
                    statusBuffer.append("), TH=").append(Thread.activeCount()).append(" (");

                    boolean isFirst = false;
                    final Enumeration e = Log.enumerateThreadNames();
                    while (e.hasMoreElements()) {
                        if (isFirst) { statusBuffer.append(','); }
                        statusBuffer.append(e.nextElement());
                        isFirst = true;
                    }
                    statusBuffer.append(')');
                    status = statusBuffer.toString();

                    addResponse(status);
                    break;

                case 15:                           // BLINK command

                    TogglePattern.startPattern(new RelaySwitch[] { RelaySwitch.relayA, RelaySwitch.relayB },
                                               "(t100m,t100m,t100m,t500m)10");
                    addResponse("Blinking GPS and COM LEDs");
                    break;

                case 16:                           // CLEAR-SMS command

                    ModemCommands.clearSmsStorage();

                    addResponse("SMS storage cleared");
                    break;

                case 17:                           // FILES command

                    addResponse(FlashFileEntry.describeCache());
                    break;

                case 18:                           // PERIPHERALS command

                    final StringBuffer peripherals = new StringBuffer(255);

                    peripherals.append(ConfigManager.getProperty("app.version"));
                    peripherals.append(' ').append(ConfigManager.getProperty("hardware.id"));
                    StringUtil.appendSpaced(peripherals, ':');
                    peripherals.append("PND=")
                               .append(StringUtil.formatBoolean(ConfigManager.getBoolean("app.pnd-attached")));
                    StringUtil.appendSpaced(peripherals, ',');
                    peripherals.append("NMEA=")
                               .append(StringUtil.formatBoolean(ConfigManager.getBoolean("app.nmea-serial-out")));

                    for (int i = 0; i < ExternalPin.ALL_PINS.length; i++) {
                        StringUtil.appendSpaced(peripherals, ',');
                        final ExternalPin pin = ExternalPin.ALL_PINS[i];

                        peripherals.append(pin.getLabel()).append('=');
                        final boolean isOn = pin.isValid();
                        peripherals.append(StringUtil.formatBoolean(isOn));
                        if (isOn) {
                            final byte freq = pin.getTracksPerMinute();
                            peripherals.append(" (d=").append(pin.getToggleDelay());
                            peripherals.append("ms, r=").append(pin.describeState());
                            peripherals.append(", f=")
                                       .append(freq == 0 ? "no limit" : (Util.toUnsigned(freq) + "/min"));
                            peripherals.append(')');
                        }
                    }

                    final String content = peripherals.toString();

                    GpsTracker.instance.enqueueText(content);
                    addResponse(content);
                    break;

                case 19:                           // W command

                    // Acknowledge the admin ping with a status packet.
                    final StringBuffer ackLog = new StringBuffer("Sending ACK for admin ping");
                    final Packet ackPacket = Packet3.createStatusPacket((byte) 0);
                    GpsTracker.instance.removePacket(ackPacket);

                    // Wake the device if it is asleep.
                    if (!ModemCommands.isAwake()) {
                        ackLog.append(" and waking device");
                        AppTask.handleEvent(new Packet2((byte) 8, (byte) 1, 0, null));
                        GpsTracker.instance.startPowerSave();
                    }

                    if (Log.isDebugEnabled()) { Log.debug(ackLog.toString()); }
                    break;

                case 20:                            // GET-IGN command

                    final StringBuffer ignitionStatus = new StringBuffer("Ignition is ");
                    ignitionStatus.append(ExternalPin.IGNITION.isValid() ? "VALID" : "INVALID");

                    final GpsTracker tracker = GpsTracker.instance;
                    StringUtil.appendSpaced(ignitionStatus, ',');
                    ignitionStatus.append(tracker.isIgnitionOffLatched() ? "CONFIRMED" : "UNCONFIRMED");
                    ignitionStatus.append(" (reset=").append(tracker.getMotionEventCount()).append('/')
                                                               .append(ConfigManager.getInt("app.revert-ign-max"))
                                                               .append(')');

                    StringUtil.appendSpaced(ignitionStatus, ',');
                    ignitionStatus.append(tracker.isIgnitionOn() ? "ON" : "OFF").append(" since ");
                    ignitionStatus.append(tracker.getIgnitionChangedAt());

                    addResponse(ignitionStatus.toString());
                    break;

                case 21:                           // GET-PND command

                    if (checkPnd()) {
                        final StringBuffer pndStatus = new StringBuffer("PND is ");

                        if (!PacketChannel.instance.isEnabled()) {
                            pndStatus.append("NOT ");
                        }
                        pndStatus.append("CONNECTED since ").append(PacketChannel.instance.getDeviceInfo());
                        addResponse(pndStatus.toString());
                    }
                    break;

                case 22:                           // GET-PROFILE command

                    listProperties("prof.", true);
                    break;

                case 23:                           // RESET-PROFILE

                    final String[] profilesKeys = AppProperty.findKeys("prof.", true);
                    if (profilesKeys != null) {
                        for (int i = 0; i < profilesKeys.length; i++) {
                            ConfigManager.removeProperty(profilesKeys[i]);
                        }
                    }
                    configChanged = true;
                    addResponse("Profile properties reset to default values");
                    break;

                case 24:                           // DISABLE-IGN

                    if (!ExternalPin.IGNITION.isValid()) {
                        addResponse("Ignition pin already disabled");
                        break;
                    }
                    setIgnition(false);
                    break;

                case 25:                           // ENABLE-IGN

                    if (ExternalPin.IGNITION.isValid()) {
                        addResponse("Ignition pin already enabled");
                        break;
                    }
                    setIgnition(true);
                    break;

                default:                          // Unknown command
                    addResponse("Unknown CMD command: " + value);
                    break;
            }
        } else if ("qry".equalsIgnoreCase(key) || "def".equalsIgnoreCase(key)) {
            if (!AppProperty.isKnownProperty(value)) {
                addResponse("Invalid property '" + value + "'");
            } else {
                final boolean showDefaults = "def".equalsIgnoreCase(key);

                addResponse((showDefaults ? "DEFAULT " : "") + value + '=' +
                            (showDefaults ? AppProperty.getDefault(value) : ConfigManager.getProperty(value)));
            }
        } else if ("ls".equalsIgnoreCase(key)) {
            listProperties(value, false);
        } else if ("txt".equalsIgnoreCase(key)) {
            sendPndText(value, false);     // PND text message
        } else if ("b".equalsIgnoreCase(key)) {
            if (checkPnd()) {
                final String[] bytes;

                if ((bytes = StringUtil.splitOnChar(value, ' ')) == null || bytes.length <= 0) {
                    addResponse("Invalid B command");
                    return;
                }

                byte type = 0;
                final PacketBuffer data = PacketBuffer.allocate(bytes.length - 1);
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] == null || bytes[i].length() != 2) {
                        addResponse("Invalid byte format '" + bytes[i] + "'");
                        return;
                    }

                    try {
                        final byte b = (byte)Integer.parseInt(bytes[i], 16);
                        if (i == 0) {
                            type = b;
                        } else {
                            data.writeByte(b);
                        }
                    } catch (Throwable t) {
                        addResponse("Invalid byte value '" + bytes[i] + "'");
                        return;
                    }
                }

                sendAndWait(10, new GarminPacket(type, data));        // 10 second buffer time
            }
        } else if ("pnd".equalsIgnoreCase(key)) {
            final int numSeconds;

            // Parse out the number of seconds we're supposed to wait.
            if ((numSeconds = StringUtil.parseInt(value)) <= 0) {
                addResponse("Invalid time value: " + value);
                return;
            }
            sendAndWait(numSeconds, null);
        } else if ("pin".equalsIgnoreCase(key)) {
            if (!GpsTracker.instance.isPoweredOff()) {
                addResponse("Device is not Wahoo2!");
                return;
            }
            setPin(StringUtil.cleanLine(value));
        } else if ("atc".equalsIgnoreCase(key)) {
            if (!value.toLowerCase().startsWith("at")) {
                addResponse("Invalid AT command");
                return;
            }

            // If the command contains any characters that cannot practically be stored in the configs, we replace
            // them accordingly.
            final String atCommand = value.replace('!', '^').replace('%', '\\');
            if (Log.isInfoEnabled()) { Log.info("Executing AT command: " + atCommand); }
            addResponse(StringUtil.cleanLine(ModemCommands.sendAt(atCommand)));
        } else if (!AppProperty.isPersistent(key)) {
            Log.warn("Config property unknown or not persistent: " + key, null);
            addResponse("Invalid property: " + key);
        } else {
            if (Log.isDebugEnabled()) { Log.debug("Handling config property update command"); }
            ConfigManager.setProperty(key, value);
            configChanged = true;

            // Certain keys need us to make changes in memory, so set the flags accordingly.
            if (key.indexOf("extpin") != -1) {
                extpinChanged = true;
            } else if (AppProperty.isUpperCase(key) && (reportingMode == null || reportingMode.byteValue() != 1)) {
                reportingMode = new Byte("REPORTING-ENV".equals(key) ? (byte) 1 : (byte) 0);
            }

            // Report the updated value back to the caller.
            addResponse("Updated '" + key + "' to '" + value + '\'');
        }
    }

    /**
     Scans the application configuration file for all keys that match the supplied prefix and includes them in the
     outgoing response.

     @param k  the key or the key prefix to search for
     @param p  whether to use the provided key as a prefix
     */
    private final void listProperties(String k, boolean p) {
        final String[] profiles;
        if ((profiles = AppProperty.findKeys(k, p)) == null) {
            addResponse("No properties match '" + k + '\'');
            return;
        }

        final StringBuffer profileString = new StringBuffer();
        for (int i = 0; i < profiles.length; i++) {
            if (i > 0) {
                profileString.append(',');
            }

            final String key = profiles[i];
            if (p) {
                profileString.append(key.substring(k.length()));
            } else {
                profileString.append(key);
            }
            profileString.append('=').append(ConfigManager.getProperty(key));
        }
        addResponse(profileString.toString());
    }

    /**
     Parses the external pin configuration setting to find the ignition pin mapping and then enables or disables the
     ignition pin as requested.

     @param isEnabled whether to enable the ignition pin
     */
    private final void setIgnition(boolean isEnabled) {
        String configValue;

        // Parse the map config value for a pin that maps to the ignition pin symbol (we're about to disable or
        // enable the ignition pin). The pin number is anything other than -1.
        int ignitionIdx = -1;
        final String[] configs = StringUtil.hasText(configValue = ConfigManager.getProperty("extpin.map.config")) ?
                                 StringUtil.splitOnChar(configValue, ',') :
                                 null;
        if (configs != null && configs.length > 0) {
            for (int i = configs.length - 1; i >= 0; i--) {
                if (StringUtil.hasText(configs[i]) &&
                        configs[i].trim().charAt(0) == ExternalPin.IGNITION.getSymbol()) { // Since we lead with symbol

                    ignitionIdx = i;
                    break;
                }
            }
        }

        // If we did not find an ignition mapping, we now need to add in a mapping for it at the end of the list.
        // This will require us to add a valid value into extpin.map.valid
        final StringBuffer builder = new StringBuffer();
        if (ignitionIdx == -1) {
            if (configs == null || configs.length == 0) {
                builder.append(ExternalPin.IGNITION.getSymbol());
                ignitionIdx = 0;
            } else {
                builder.append(configValue).append(',').append(ExternalPin.IGNITION.getSymbol());
                ignitionIdx = configs.length;
            }
            ConfigManager.setProperty("extpin.map.config", builder.toString());
        }

        // At this point, we have the index of the ignition property. Seek to that point in the valid array and update
        // the status accordingly. We have to copy over all existing values.
        builder.delete(0, builder.length());
        final String[] valids = ConfigManager.getStringArray("extpin.map.valid");
        for (int i = 0; i < ignitionIdx; i++) {
            if (i > 0) {
                builder.append(',');
            }
            if (valids != null && valids.length > i && StringUtil.hasText(valids[i])) {
                builder.append(valids[i]);
            }
        }

        // And add the ignition state.
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(isEnabled ? "true" : "false");

        // Now append all of the remaining values to the end of the string, if there are any.
        if (valids != null && valids.length > ignitionIdx + 1) {
            for (int i = ignitionIdx + 1; i < valids.length; i++) {
                builder.append(',');
                if (StringUtil.hasText(valids[i])) {
                    builder.append(valids[i]);
                }
            }
        }

        // And update the valids setting!
        ConfigManager.setProperty("extpin.map.valid", builder.toString());
        configChanged = true;
        extpinChanged = true;

        addResponse("Ignition pin " + (isEnabled ? "enabled" : "disabled"));
    }

    /**
     Sets up OTAP and then executes it to fetch and install the new version of the firmware.
     */
    private final void firmwareUpdate() {
        final String otapUrl = "http://203.0.113.20/firmware/latest/app.jad";

        // Configure OTAP with the URL to fetch when OTAP is initiated.
        final StringBuffer otapCommand = new StringBuffer();
        otapCommand.append("at^sjotap=,\"").append(otapUrl).append("\",\"a:\",,,\"gprs\",\"apn.carrier.example\"\r");

        // Execute the OTAP command and record the result. Signal an error if ERROR is found in response.
        final String response = StringUtil.orEmpty(ModemCommands.sendAt(otapCommand.toString()));
        final boolean failed = response.indexOf("ERROR") != -1;
        if (failed) {
            Log.error("COULD NOT CONFIGURE OTAP!", null);
            addResponse("OTAP configuration failed");
            return;
        }

        // Persist logged data before the update.
        if (Log.isInfoEnabled()) { Log.info("Persisting stuff before OTAP"); }
        GpsTracker.instance.recordShutdown("Software Update", true);

        if (GpsTracker.instance.isPowered()) {
            RelaySwitch.relayB.setState(false);
        }

        // If the command came via SMS, send back the response now, since the device goes offline during the update.
        if (isSms()) {
            addResponse("Downloading " + otapUrl);
            flushResponse();
        }

        // Execute the actual OTAP command which fetches the provisioning file and then updates the system.
        final String otapResp = ModemCommands.sendAt("at^sjotap\r");
        if (Log.isInfoEnabled()) { Log.info("OTAP execution response: " + otapResp); }
    }

    /**
     Returns whether the device is currently awake and active. If the device is asleep, an error message is added to
     the response.
     */
    private final boolean checkAwake() {
        final boolean isAwake;

        if (!(isAwake = ModemCommands.isAwake())) {
            addResponse("Device is asleep");
        }
        return (isAwake);
    }

    /**
     Returns whether the PND channel is available so that it is fine to send commands to it. If it is not, an error
     message is added to the response.
     */
    private final boolean checkPnd() {
        final boolean isAwake;

        if (!(isAwake = (PacketChannel.instance != null))) {
            addResponse(ConfigManager.getBoolean("app.pnd-attached") ? "Device is asleep and PND functionality is " +
                                                                       "turned off" :
                        "Not configured for PND functionality");
        }
        return (isAwake);
    }

    /**
     Sends the specified block of text down to the PND.
     */
    private final void sendPndText(String pndMsg, boolean isPrefix) {
        if (checkPnd()) {
            final EpochClock clk = new EpochClock((int)(ModemCommands.getRtcTime().getTimeMillis() / 1000));
            final Target msg = new Target(clk, pndMsg);
            PacketChannel.instance.queuePacket(PacketFactory.buildNameRequest(msg));
            if (isPrefix) {
                addResponse(new StringBuffer(39).append('\'').append(pndMsg)
                                                .append("' text message sent to PND").toString());
            } else {
                addResponse("Text message sent to PND");
            }
        }
    }

    /**
     Optionally sends the supplied packet to the PND (if it is not null), and then sleeps the current thread for the
     time specified by seconds. Once we have finished sleeping, we send back a response indicating either everything
     that was sent and received in that time period, or inform the user that there was NOTHING sent and received.
     */
    private final void sendAndWait(int seconds, GarminPacket txPnd) {
        Log.startCapture();
        if (txPnd != null) {
            PacketChannel.instance.queuePacket(txPnd);
        }
        DeviceCommands.sleepFor(seconds * 1000 & 0xffffffffL);
        final String response = Log.stopCapture();

        addResponse(StringUtil.hasText(response) ? response :
                    ("Nothing sent or received within " + seconds + " seconds"));
    }

    /**
     Adds a message to the in-memory response buffer that we will ship back to the user at a later time.
     This method concatenates additional responses by separating them out with semicolons.
     */
    private final void addResponse(String toAdd) {
        if (Log.isInfoEnabled()) { Log.info("Adding to response: " + toAdd); }
        if (response == null) {
            response = new StringBuffer(100);
        } else {
            response.append(';');
        }
        response.append(toAdd);
    }

    /**
     Takes the current response and sends it to the client in the most appropriate way possible. If the command
     originated via SMS, we send an SMS back. If we received it via uplink, we send it out over the uplink network
     (only if a response was added).
     */
    private final void flushResponse() {
        final Packet pkt;

        if (isSms()) {
            ModemCommands.sendSms(shortcode, response);
        } else if (response != null) {
            pkt = Packet3.createStringPacket((byte) 105, replyId.byteValue(), response.toString());
            GpsTracker.instance.enqueuePacket(pkt);
        }
        response = null;
    }

    /**
     Applies a pin setting to the external pins 4 and/or 5. The notation is [pins]:[setting], where the pins part
     names pin 4, pin 5 or both. The setting is either a toggle pattern contained within parentheses
     (i.e. (t100m,t500m)10), or a single character that determines the new state of the pins.
     */
    private final void setPin(String pinArgs) {
        final String[] splits;

        // Parse the command, which is separated by a single colon.
        if ((splits = StringUtil.splitPair(pinArgs, ':')) == null ||
                !StringUtil.hasText(splits[0]) || !StringUtil.hasText(splits[1])) {

            addResponse("Invalid pin command");
            return;
        }

        final RelaySwitch four = splits[0].indexOf('4') != -1 ? RelaySwitch.relayE : null;
        final RelaySwitch five = splits[0].indexOf('5') != -1 ? RelaySwitch.relayF : null;
        if (four == null && five == null ) {
            addResponse("Invalid pins");
            return;
        }

        splits[1] = StringUtil.cleanLine(splits[1]);
        if (splits[1].charAt(0) == '(') {       // We got a toggle pattern

            final RelaySwitch[] relays = new RelaySwitch[((four == null || five == null) ? 1 : 2)];
            if (four != null) { relays[0] = four; }
            if (five != null) { relays[relays[0] == null ? 0 : 1] = five; }

            final boolean valid = TogglePattern.startPattern(relays, splits[1]);
            addResponse((valid ? "Executing" : "Invalid") + " pin pattern");

        } else {                                // We got a single command to set the pin

            final StringBuffer setState = new StringBuffer();

            if (four != null && five != null) {

                // Determine the new state for BOTH pins and send a single switch request out.
                final boolean[] states = new boolean[2];
                states[0] = TogglePattern.isOnState(splits[1].charAt(0), four.readState());
                states[1] = TogglePattern.isOnState(splits[1].charAt(0), five.readState());

                RelaySwitch.sendSwitchCommand(new RelaySwitch[] { four, five }, states);

                setState.append("Pin 4 toggled ").append(states[0] ? "high" : "low");
                setState.append(", pin 5 toggled ").append(states[1] ? "high" : "low");

            } else if (four != null) {          // We're just toggling pin 4

                // Read the state for pin #4 and determine its new value.
                final boolean value = TogglePattern.isOnState(splits[1].charAt(0), four.readState());
                four.setState(value);
                setState.append("Pin 4 toggled ").append(value ? "high" : "low");
            } else {                            // Just configure the status of pin #5

                final boolean value = TogglePattern.isOnState(splits[1].charAt(0), five.readState());
                five.setState(value);
                setState.append("Pin 5 toggled ").append(value ? "high" : "low");
            }
            addResponse(setState.toString());
        }
    }
}
