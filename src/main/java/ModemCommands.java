import com.siemens.icm.io.ATCommand;

/**
 * All modem access goes through one shared ATCommand. Every command method is static synchronized,
 * so two threads never send on it at the same time through this class. init() must run before the
 * other methods.
 */
public final class ModemCommands {

    /**
     * Low level AT commandhandler for interfacing with modem.
     */
    private static ATCommand atCommand;

    /**
     * Whether the last command put the modem's firmware to sleep or not.
     * This is not reliable and changing it does not change the actual
     * state of the firmware.
     * <p>
     * Note the app assumes it's not sleeping on startup.
     * </p>
     */
    private static boolean moduleAwake = true;

    /**
     * Initializes the ATCommand instance used by the various modem commands.
     * @throws WahooException if the AT command instance cannot be created or the setup commands
     *     fail.
     */
    public static final synchronized void init() {
        try {
            // Until this assignment runs, atCommand is null. sendAt then catches the resulting
            // exception and returns ERROR, so early calls fail quietly.
            atCommand = new ATCommand(false);
            atCommand.send("AT^SPIO=1\r");
            atCommand.send("AT^SOS=JVM/UARL\r");
        } catch (Throwable t) {
            throw new WahooException(null, t);
        }
    }

    /**
     * Sends an AT command and returns the modem output.
     *
     * @param cmd             The AT command to send to the modem, suffixed with <code>\r</code>.
     * @return The complete output from the modem, or &quot;ERROR&quot; upon any failure.
     * @see com.siemens.icm.io.ATCommand#send(String)
     */
    public static final synchronized String sendAt(final String cmd) {
        try {
            return atCommand.send(StringUtil.appendSuffix(cmd, "\r"));
        } catch (Throwable t) {
            if (Log.isWarnEnabled()) {
                Log.warn(new StringBuffer("Failed to send AT command [")
                                .append(cmd)
                                .append("]: ")
                                .append(t).toString(),
                        null);
            }
            // Callers parse this string, so a send failure reads as a reply containing ERROR
            // rather than as an exception. setRtc and getRtcValue rely on this.
            return "ERROR";
        }
    }

    /**
     * Sets the pin lock status.
     *
     * @param lock    Whether to enable or disable the PIN lock.
     * @param index   PIN number
     * @param perm    Whether to set as permanent.
     */
    public static final synchronized void setPinLock(final boolean lock, final byte index,
                                                     final boolean perm) {
        sendAt(new StringBuffer("AT^SCPIN=")
            .append(StringUtil.booleanToChar(lock))
            .append(',')
            .append(index)
            .append(',')
            .append(StringUtil.booleanToChar(perm))
            .append('\r')
            .toString());
    }

    /**
     * Sets the sim policy
     *
     * @param permanent  Whether the SIM should be permanent or not
     * @param status     Status to set the SIM to
     */
    public static final synchronized void setSimPolicy(final boolean permanent,
                                                       final byte status) {
        sendAt(new StringBuffer("AT^SCPOL=")
            .append(StringUtil.booleanToChar(permanent))
            .append(',')
            .append(status)
            .append('\r')
            .toString());
    }

    /**
     * Reads the status of a digital port via the modem.
     *
     * @return <code>true</code> if port is HIGH or <code>false</code> if LOW or the read failed.
     */
    public static final synchronized boolean readInput(final byte port) {
        try {
        final String resp = sendAt(new StringBuffer("AT^SGIO=")
                .append(port)
                .append('\r').toString());
        // Takes the text after ": " up to the last 8 characters of the reply. A reply of ERROR
        // gives begin 1 and end -3, so substring throws and the port reads LOW.
        final int beginTag = resp.indexOf(":") + 2;
        final int endTag = resp.length() - 8;
        return StringUtil.isTrue(resp.substring(beginTag, endTag));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Sets the output state of a digital port.
     *
     * @param state    <code>true</code> to set port HIGH, <code>false</code> for LOW.
     */
    public static final synchronized void writeOutput(final byte port, final boolean state) {
        sendAt(new StringBuffer("AT^SSIO=")
            .append(port)
            .append(',').append(StringUtil.booleanToChar(state))
            .append('\r')
            .toString());
    }

    /**
     * procedure to obtain the imei of the gprs module
     * @return the imei of the module
     */
    public static final synchronized String getImei() {
        return StringUtil.extractDigits(sendAt("AT+GSN\r"), 0);
    }

    /**
     * procedure to obtain the imsi of the gprs module
     * @return the imsi of the module
     */
    public static final synchronized String getImsi() {
        return StringUtil.extractDigits(sendAt("AT+CIMI\r"), 0);
    }

    /**
     * procedure to obtain the iccid of the gprs module
     * @return the iccid of the module
     */
    public static final synchronized String getIccid() {
        return StringUtil.extractDigits(sendAt("AT^SCID\r"), 0);
    }

    /**
     * Sends an AT command to determine the phone number of the module.
     * @return the text between the first pair of quotes, or &quot;0000000000&quot; if not found.
     */
     public static final synchronized String getPhoneNumber() {
         // Returned when the reply has no pair of quotes or the query throws.
         String result = "0000000000";
         try {
             final String resp = StringUtil.orEmpty(sendAt("AT+CNUM\r"));
             final int begin = resp.indexOf('\"');
             if (begin != -1) {
                 final int end = resp.indexOf('\"', begin+1);
                 if (end != -1) {
                    result = resp.substring(begin+1,end);
                 }
             }
         }catch(Throwable t) {
             Log.error("Error getting phone number!", t);
         }
         return result;
     }

    /**
     * Queries the internet connection information of the module.
     * @return The response from the first quote up to the final OK, or
     *          <code>NOT AVAILABLE</code> if the response contains no quote.
     */
      public static final synchronized String getConnInfo() {
          final String resp = sendAt("AT^SICI?\r");
          final int begin = resp.indexOf('\"');
          if (begin == -1) {
              return "NOT AVAILABLE";
          }
          // end is one before OK, so the character just before OK is dropped. If OK is missing,
          // end is -2, substring throws, and the exception leaves this method.
          final int end = resp.indexOf("OK") - 1;
          return StringUtil.stripQuotes(resp.substring(begin, end));
      }

    /**
     * Checks local IP address to see whether the GPRS connection is up.
     *
     * @return <code>true</code> if the IP address reads &quot;0.0.0.0&quot;.
     */
    public static final synchronized boolean hasNoIp() {
        String localIp = null;
        try {
            localIp = StringUtil.cleanLine(getConnInfo());
        } catch (Throwable t) {
            // swallow silently.
        }
        if (Log.isInfoEnabled()) {
            Log.info(new StringBuffer("Local IP is ").append(localIp).toString());
        }
        return "0.0.0.0".equals(localIp);
    }

    /**
     * Reboots the module.
     */
    public static final synchronized void rebootModule() {
        Log.logAlways("=== REBOOTING MODULE ===");
        sendAt("AT+CFUN=1,1\r");
    }

    /**
     * Puts the module to sleep or wakes it.
     *
     * @param on <code>true</code> to sleep, <code>false</code> to wake.
     */
    public static final synchronized void setSleep(final boolean on) {
        Log.logAlways(new StringBuffer("=== MODULE ").append(on ? "SLEEP" : "WAKE").append(" ===").toString());
        sendAt(new StringBuffer("AT+CFUN=").append(on ? '9' : '1').append('\r').toString());
        // Set from the request, not from the modem's answer. refreshAwakeState re-reads the real
        // state.
        moduleAwake = !on;
    }

    /**
     * Used to sync up internal state since wake cycles may occur outside our app.
     *
     * @return <code>true</code> if firmware good to go, needs waking if not.
     * @see #moduleAwake
     */
    public static final synchronized boolean refreshAwakeState() {
        final String resp = sendAt("AT+CFUN?\r");
        final int startCol = resp.indexOf(':');
        final int endG = resp.indexOf("OK");
        int wakeFlag = -1;
        // Parses from two characters after ':' to two characters before OK. A missing or
        // unparsable value leaves moduleAwake unchanged and returns false.
        if (startCol > 1 && endG > 1) {
            wakeFlag = StringUtil.parseIntOr(resp.substring(startCol + 2, endG - 2), -1);
        }
        if (wakeFlag != -1) {
            moduleAwake = wakeFlag == 1;
        }
        return wakeFlag == 1;
    }

    /**
     * @return <code>true</code> if the module's awake, <code>false</code> if sleeping.
     */
    public static final synchronized boolean isAwake() {
        return moduleAwake;
    }

    /**
     * Use this to explicitly set the RTC time of the modem.
     *
     * @return true if successfull
     */
    public static final synchronized boolean setRtc(final String time, final String source) {
        try {
            final String resp = sendAt(new StringBuffer("AT+CCLK=\"")
                    .append(time)
                    .append("\"\r").toString());
            // sendAt also returns ERROR when the send throws, so this check covers send failures
            // too.
            if (resp.indexOf("ERROR") != -1) {
                return false;
            }
            Log.logAlways(new StringBuffer("Module RTC set to ")
                .append(source)
                .append(" time: ")
                .append(time).toString());
            return true;
        } catch (Throwable t) {
            Log.logAlways(new StringBuffer("Failed to set RTC: ").append(t).toString());
        }
        return false;
    }

    /**
     * Use this to get the RTC time of the modem as a String which can be set into internal time.
     *
     * @return The current RTC time, or <code>null</code> on failure.
     */
    public static final synchronized String getRtcValue() {
        try {
            final String resp = sendAt("AT+CCLK?\r");
            if (resp.indexOf("ERROR") >= 0) {
                return null;
            }
            // Skips ": " plus one more character and drops the last 9 characters. parseTimeString
            // then expects exactly the 17 characters of yy/MM/dd,hh:mm:ss.
            return resp.substring(resp.indexOf(":") + 3, resp.length() - 9);
        } catch (Throwable t) {
            if (Log.isWarnEnabled()) {
                Log.warn(new StringBuffer("Failed to get RTC value: ").append(t).toString(), null);
            }
        }
        return null;
    }

    /**
     * Returns the current RTC time in a DateTime instance for easy access. If the RTC value
     * cannot be read or parsed, the returned instance may be unset or partly set.
     * @return the RTC time as a DateTime instance.
     */
    public static final synchronized DateTime getRtcTime() {
        // Created before reading, so callers always get an instance. It is partly filled if
        // parsing fails part way.
        final DateTime time = new DateTime();
        try {
            final String clock;
            if ((clock = ModemCommands.getRtcValue()) != null) {
                parseTimeString(clock, time);
            }
        } catch (Throwable t) {
            if (Log.isWarnEnabled()) {
                Log.warn(new StringBuffer("Failed to parse RTC value: ").append(t).toString(), null);
            }
        }
        return time;
    }

    /**
     * Parses an RTC value of the form <code>yy/MM/dd,hh:mm:ss</code> into <code>time</code>.
     *
     * @throws WahooException if the value is invalid.
     */
    private static void parseTimeString(final String clock, final DateTime time) {
        // 17 is the exact length of yy/MM/dd,hh:mm:ss. Fields are read at fixed offsets, and the
        // separators are not checked.
        if (clock == null || clock.length() != 17) {
            throw new WahooException("Null string or invalid length", null);
        }
        final int year;
        // The two-digit year is prefixed with 20, so 24 becomes 2024. A result below 2000 is
        // rejected.
        if ((year = StringUtil.parseInt(new StringBuffer("20").append(clock.substring(0, 2)).toString())) < 2000) {
            throw new WahooException("Invalid year", null);
        }
        time.setYear(year);
        final byte month;
        if ((month = StringUtil.parseByte(clock.substring(3, 5))) <= 0) {
            throw new WahooException("Invalid month", null);
        }
        time.setMonth(month);
        final byte day;
        if ((day = StringUtil.parseByte(clock.substring(6, 8))) <= 0) {
            throw new WahooException("Invalid day of month", null);
        }
        time.setDay(day);
        final String hourText;
        final byte hour;
        // A value of 0 or below is accepted only when the text is exactly 00, so midnight passes.
        if ((hour = StringUtil.parseByte(hourText = clock.substring(9, 11))) <= 0 && !"00".equals(hourText)) {
            throw new WahooException("Invalid hour", null);
        }
        time.setHour(hour);
        final String minuteText;
        final byte minute;
        if ((minute = StringUtil.parseByte(minuteText = clock.substring(12, 14))) <= 0 && !"00".equals(minuteText)) {
            throw new WahooException("Invalid minute", null);
        }
        time.setMinute(minute);
        final String secondText;
        final byte second;
        if ((second = StringUtil.parseByte(secondText = clock.substring(15))) <= 0 && !"00".equals(secondText)) {
            throw new WahooException("Invalid second", null);
        }
        time.setSecond(second);
        // The RTC value is always stored with zone 0.
        time.setTimeZone((byte) 0);
    }

    /**
     * Retrieves the NITZ time from the network.
     *
     * @return NITZ time text, or <code>null</code> if not available or the
     *     command fails, or does not return a time.
     */
    public static final synchronized String getNitzTime() {
        try {
            final String resp = sendAt("AT^SIND=nitz,2\r");
            final int sep = resp.indexOf('/');
            if (sep > 1) {
                // Returns the 17 characters starting two before the first '/', the same shape as
                // the RTC value. A slash at index 0 or 1 gives null, and a reply too short throws
                // and also gives null.
                return resp.substring(sep - 2, sep + 15);
            }
        } catch (Throwable t) {
            if (Log.isWarnEnabled()) {
                Log.warn(new StringBuffer("Failed to get NITZ time: ").append(t).toString(), null);
            }
        }
        return null;
    }

    /**
     * Retrieves the signal strength (RSSI) from the modem.
     *
     * @return The RSSI or <code>-1</code> if unavailable or a parse error occurred.
     */
    public static final synchronized int getRssi() {
        try {
            final String resp = sendAt("AT+CSQ\r");
            // sample: +CSQ: 25,0
            final int start = resp.indexOf(": ");
            // In the sample, the text between ": " and the first comma is 25. A non-numeric value
            // gives -1.
            return StringUtil.parseIntOr(
                resp.substring(start + 2, resp.indexOf(',')), -1);
        } catch (Throwable t) {
            Log.error(new StringBuffer("Error reading RSSI - ").append(t).toString(), null);
        }
        return -1;
    }

    /**
     * Queries the network registration status from the modem. See also {@link
     * NetworkStatusListener#getRegStatus}.
     *
     * @return The CREG state, or 0 on failure.
     */
    public static final synchronized int queryRegStatus() {
        try {
            final String resp = sendAt("AT+CREG?\r");
            final int comma = resp.indexOf(',');
            if (comma == -1) {
                return 0;
            }
            // Reads the single digit after the first comma, so "+CREG: 2,1" gives 1. Only the
            // first digit is ever read.
            return StringUtil.parseInt(
                resp.substring(comma + 1, comma + 2));
        } catch (Throwable t) {
            Log.error("Error getting CREG!", t);
            return 0;
        }
    }

    /**
     * Appends an ATCommandListener instance to the atCommand, allowing it to receive all
     * unsolicited Modem commands.
     * @param listener Must not be <code>null</code>.
     * @see com.siemens.icm.io.ATCommand#addListener(ATCommandListener)
     * @return listener
     */
    public static final synchronized UrcListener addListener(final UrcListener listener) {
        // enable() runs after registration, so URCs it switches on reach the listener from the
        // start.
        atCommand.addListener(listener);
        listener.enable();
        return listener;
    }

    /**
     * Removes an ATCommandListener instance from the atCommand, so it no longer receives
     * unsolicited Modem commands.
     * @param listener Must not be <code>null</code>.
     * @see com.siemens.icm.io.ATCommand#removeListener(ATCommandListener)
     */
    public static final synchronized void removeListener(final UrcListener listener) {
        atCommand.removeListener(listener);
        // Disabled after removal. The listener no longer receives the URCs this turns off.
        listener.disable();
    }

    /**
     * Processes and sends a single SMS.
     *
     * @param dest     Destination in local or international format.
     * @param msg      Message to send, truncated to 140 characters.
     */
    private static synchronized void sendSmsPart(final String dest, final String msg) {
        // An empty destination sends nothing.
        if (!StringUtil.hasText(dest)) {
            return;
        }
        String prefix = "";
        String postfix = "";
        final String[] short_code = ConfigManager.getStringArray("shortcode");
        // Config shortcode: [0] is the destination to match, [1] the prefix and [2] an optional
        // postfix. They are added only when dest equals [0].
        if (short_code != null && short_code.length > 1 && dest.equals(short_code[0])) {
            if (StringUtil.hasText(short_code[1])) {
                prefix = short_code[1];
            }
            if  (short_code.length > 2 && StringUtil.hasText(short_code[2])) {
                postfix = short_code[2];
            }
        }
        // Only the message is truncated to 140 characters. The prefix and postfix are added on
        // top.
        final StringBuffer buf = new StringBuffer(160)
            .append(prefix)
            .append(StringUtil.truncate(msg, 140))
            .append(postfix);
        if (Log.isInfoEnabled()) {
            Log.info(new StringBuffer("Sending SMS to [").append(dest).append("]: ").append((Object) buf).toString());
        }
        final String resp;
        // The text is sent only after the modem prompts with '>'. Character 26 (Ctrl-Z) ends the
        // message body.
        if ((resp = sendAt(new StringBuffer().append("AT+CMGS=").append(dest).append('\r').toString())).indexOf('>') >= 0) {
            sendAt(buf.append((char) 26).append('\r').toString());
        }
    }

    /**
     * Sends a message as a single SMS, or as numbered parts of 131 characters if it is longer
     * than 140 characters.
     *
     * @param msgBuf   Message buffer.
     */
    public static final void sendSms(final String dest, final StringBuffer msgBuf) {
        // Not synchronized itself. Each part takes the class lock separately in sendSmsPart, so
        // parts of two messages sent at once may interleave.
        if (msgBuf == null || dest == null) {
            return;
        }
        final int len = msgBuf.length();
        if (len <= 140) {
            sendSmsPart(dest, msgBuf.toString());
            return;
        }
        // Each part carries a "Msg i/n: " prefix.
        final StringBuffer buf = new StringBuffer(140);
        // Ceiling division. For example, 300 characters give 300/131 = 2 remainder 38, so 3 parts
        // of 131, 131 and 38. The 9-character "Msg i/n: " header plus 131 gives 140.
        final int rem = len % 131;
        final int parts = (len / 131) + (rem > 0 ? 1 : 0);
        // Part numbers start at 1.
        for (int i = 1; i <= parts; i++) {
            final int start = (i - 1) * 131;
            // The last chunk holds only the remaining characters.
            final char[] chunk = new char[start + 131 > len ? len - start : 131];
            msgBuf.getChars(
                    start,
                    start + chunk.length,
                    chunk,
                    0);
            buf.append("Msg ")
                    .append(Util.toBase36Char(i))
                    .append('/')
                    .append(Util.toBase36Char(parts))
                    .append(": ")
                    .append(chunk);
            sendSmsPart(dest, buf.toString());
            // Cleared so the buffer can be reused for the next part.
            buf.delete(0, buf.length());
        }
    }

    /**
     * Rarely used info method for debugging the current operator of the module.
     *
     * @return The numeric and the alphanumeric operator name, separated by a comma.
     */
    public static final synchronized String getOperatorInfo() {
        final StringBuffer buf;
        // Format 2 makes +COPS? report the numeric operator, and format 0 the alphanumeric name.
        // The format is left at 0 afterwards.
        sendAt("AT+COPS=3,2\r");
        buf = new StringBuffer(extractQuoted(
        sendAt("AT+COPS?\r")));
        sendAt("AT+COPS=3,0\r");
        buf.append(',').append(extractQuoted(
        sendAt("AT+COPS?\r")));
        return buf.toString();
    }

    /**
     * Returns the text after the first double quote, up to the next quote or the end of the
     * string. Returns empty for null or when there is no quote. It works on default-charset bytes,
     * one char per byte.
     */
    private static final String extractQuoted(final String raw) {
        if (raw == null) {
            return "";
        }
        final int begin = raw.indexOf('\"');
        if (begin == -1 || raw.length() <= begin + 1) {
            return "";
        }
        final StringBuffer out = new StringBuffer();
        final byte next[] = raw.getBytes();
        for (int i = begin + 1; i < next.length; i++) {
            if (next[i] == '\"') {
                break;
            }
            out.append((char) next[i]);
        }
        return out.toString();
    }

    /**
     * Sets the mode for incoming messages from the modem to be full URCs.
     */
    public static final synchronized void enableSmsUrc() {
        // Enable URC events for incoming SMS
        sendAt("AT+CNMI=2,2\r");
    }

    /**
     * Checks the SMS storages listed by the modem for stored messages.
     *
     * @return True if there's any SMS to clear, false if not.
     */
    public static final synchronized boolean hasSmsStorage() {
        final String resp = sendAt("AT^SLMS\r");
        // The last token is read as one storage's used count and the third-to-last as another's.
        // Returns true if either is above 0.
        final String tokens[] = StringUtil.splitOnChar(resp, ',');
        int entries;
        if (tokens == null || tokens.length < 3) {
            // No usable response.
            return false;
        }
        entries = StringUtil.parseInt(
        StringUtil.extractDigits(tokens[tokens.length - 1], 0));
        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuffer("1st SMS storage: ").append(entries).toString());
        }
        if (entries > 0) {
            return true;
        }
        entries = StringUtil.parseInt(
        StringUtil.extractDigits(tokens[tokens.length - 3], 0));
        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuffer("2nd SMS storage: ").append(entries).toString());
        }
        return entries > 0;
    }

    /**
     * Deletes all messages in each SMS storage listed by the modem, except the MT storage.
     */
    public static final synchronized void clearSmsStorage() {
        final String resp = sendAt("AT^SLMS\r");
        final String tokens[] = StringUtil.splitOnChar(resp, ',');
        int slots, i;
        String store;
        if (tokens == null || tokens.length < 3) {
            return; // No usable response
        }
        // Starting from the second-to-last token, reads a count and then the token before it as
        // the quoted storage name, stepping back two each round. Stops when no name token remains.
        for (i = 2; i <= tokens.length;) {
            slots = StringUtil.parseInt(
            StringUtil.extractDigits(tokens[tokens.length - i], 0));
            if (++i <= tokens.length) {
                store = extractQuoted(tokens[tokens.length - i]);
            } else {
                return;
            }
            i++;
            if (
            "MT".equalsIgnoreCase(
            store)) {         // The MT storage is not cleared.
                continue;
            }
            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuffer("SMS storage: ").append(slots).append(" slots in ").append(store).toString());
            }
            // Selects the storage, then deletes indexes 1 to slots. A count of 0 deletes nothing.
            sendAt(new StringBuffer("AT+CPMS=").append(store).toString());
            for (int j = 1; j <= slots; j++) {
                sendAt(new StringBuffer("AT+CMGD=").append(j).toString());
            }
        }
    }

    /**
     * Reads the SIM card status.
     *
     * @return The current SIM status or a -1 in the case of not being able to read the status
     */
    public static final synchronized int getSimStatus() {
        try {
            final String resp = sendAt("AT^SCKS?");
            // sample: 1 = SIM card inserted or 0 = SIM card removed
            final int start = resp.indexOf(',');
            final int status = StringUtil.parseIntOr(
                                       resp.substring(start + 1, start + 2), -1);

            return status;
        } catch (Throwable t) {
            Log.error(new StringBuffer("Error reading SIM Status - ").append(t).toString(), null);
        }
        return -1;
    }

    /**
     * Reads the MEopMode/ReOnE setting of the module.
     *
     * @return setting value, or -1 on failure
     */
    public static final synchronized int getReOnEValue() {
        try {
            final String resp = sendAt("AT^SCFG=\"MEopMode/ReOnE\"");
            final int loc = resp.indexOf(','); // = +SCFG: "MEopmode/ReOnE","1"
            // loc+2 skips the comma and opening quote to the digit, so a reply ending ,"1" gives
            // 1.
            return StringUtil.parseInt(resp.substring(loc+2, loc+3));
        } catch (Throwable t) {
            Log.error(new StringBuffer("Error getting ReOnE value - ").append(t).toString(), null);
        }
        return -1;
    }

    public static final synchronized void setReOnE() {

        // Always writes 1.
        int value = 1;
        try {
            String command = "AT^SCFG=\"MEopMode/ReOnE\", \"";
            command += value + "\"";
            sendAt(command);
        } catch (Throwable t) {
            Log.error(new StringBuffer("Error setting ReOnE value - ").append(t).toString(), null);
        }
    }

    /**
     * Deregisters from the network, then re-enables automatic network registration.
     */
    public static final synchronized void cycleNetworkRegistration() {
        // Deregisters first, then re-enables automatic registration. Reversing the order would
        // leave the module deregistered.
        ModemCommands.sendAt("AT+COPS=2\r");
        ModemCommands.sendAt("AT+COPS=0\r");
    }
}
