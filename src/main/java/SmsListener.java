public final class SmsListener extends UrcListener {

    public SmsListener() {
        super("+CMT");
    }

    /**
     * Runs AT commands to initialize the modem for SMS sending.
     */
    public final void enable() {
        if (Log.isDebugEnabled()) {
            Log.debug("SMS initialization started.");
        }
        ModemCommands.sendAt("AT+CSCS=\"GSM\"");
        ModemCommands.sendAt("AT+CSMS=1");
        ModemCommands.sendAt("AT+CMGF=1");
        // Set the SMS URCs to come back as complete events.
        ModemCommands.enableSmsUrc();
        // Save the current settings of the modem.
        ModemCommands.sendAt("AT&W");
        if (Log.isDebugEnabled()) {
            Log.debug("SMS initialization completed.");
        }
    }

    /**
     * Disables SMS URC listener.
     */
    public final void disable() {
        // Only suspends the listener. The modem's SMS URC settings from enable() are left in
        // place.
        super.suspended = true;
    }

    /**
     * Parses the SMS and passes to the command handler.
     */
    protected final void handleUrc(final String name, final String data) {
        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuffer("SMS URC received [").append(data).append("]").toString());
        }
        try {
            // Acknowledge the SMS.
            ModemCommands.sendAt("AT+CNMA");
            int startNum = data.indexOf('"');
            int endNum = data.indexOf('"', startNum + 1);
            // A leading '+' skips it and the next character, so "+1234" gives "234".
            startNum = data.charAt(startNum + 1) == '+' ? startNum + 3 : startNum + 1;
            final String dispNumber = data.substring(startNum, endNum);
            final int messageStart = data.indexOf('\n');
            final int dateLineEnd = data.indexOf('\n', messageStart + 1);
            if (messageStart == -1 || dateLineEnd == -1) {
                Log.warn("Unable to parse SMS URC.", null);
                return;
            }
            // The message is the second line, without the character just before the next newline.
            final String msg = data.substring(messageStart + 1, dateLineEnd - 1);
            Log.logAlways(new StringBuffer("SMS received from [")
                    .append(dispNumber)
                    .append("], message [")
                    .append(msg)
                    .append("]").toString());
            CommandHandler.handle(dispNumber, msg, null);
        } catch (Throwable t) {
            // Any parse or handler exception drops the message without logging.
            return;
        }
    }
}
