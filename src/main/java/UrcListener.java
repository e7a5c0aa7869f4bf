import com.siemens.icm.io.ATCommandListener;

/**
 * Base for listeners registered through ModemCommands.addListener. enable() is called after adding
 * and disable() after removing.
 */
public abstract class UrcListener implements ATCommandListener {

    /**
     * URC prefix to listen for, if specified.
     */
    private String prefix;

    /**
     * If true, listener is suspended and will ignore all URC events.
     */
    protected boolean suspended = false;

    /**
     * @param prefix URC prefix to listen for, i.e. the part preceding the &quot;:&quot; in the
     *               full URC, or <code>null</code> to receive all URCs.
     */
    protected UrcListener(final String prefix) {
        // Stored in upper case, but matchesUrc compares with equals, so the received name must
        // also be upper case to match.
        this.prefix = prefix == null ? null : prefix.toUpperCase();
    }

    /**
     * Allows urc listeners to take action when added to the modem.
     */
    public abstract void enable();

    /**
     * Allows urc listeners to take action when removed from the modem.
     */
    public abstract void disable();

    /**
     * Checks whether a given URC name matches the prefix of this URC listener.
     *
     * @param name    URC name, i.e. the part preceding the &quot;:&quot;.
     * @return <code>true</code> if <code>name</code> matches the prefix of the class, or
     *     if there was no prefix specified at construction time, <code>false</code> otherwise.
     */
    protected boolean matchesUrc(final String name) {
        return prefix == null || prefix.equals(name);
    }

    /**
     * Handles a URC written by the derived class' implementation.
     * <p>
     * This method will only be called if {@link #matchesUrc(String)} accepts the
     * <code>name</code> of the URC.
     * </p>
     *
     * @param name    Name of the URC received, which can be useful if the derived class is
     *                listening for more than one URC.
     * @param data    Data segment of the URC received, i.e. the part after the &quot;:&quot;.
     */
    protected abstract void handleUrc(final String name, final String data);

    /**
     * {@inheritDoc}
     * <p>
     * Calls {@link #handleUrc(String,String)} with a <code>null</code> value in the
     * <code>data</code> parameter if <code>line</code> contains no &quot;:&quot;.
     * </p>
     */
    public void ATEvent(final String line) {
        // A suspended listener drops every line. Subclasses set suspended to stop themselves
        // without being removed.
        if (suspended || line == null) {
            return;
        }
        String name = null;
        String data = null;
        try {
            // Get prefix
            final int nameEnd;
            if ((nameEnd = line.indexOf(':')) == -1) {
                // A line without ':' is taken whole as the name, and data stays null.
                name = line;
            } else {
                // The ':' itself belongs to neither part.
                name = line.substring(0, nameEnd);
                data = line.substring(nameEnd + 1);
            }
        } catch (Throwable t) {
            // Parse failures are logged and swallowed; derived classes can override
            // ATEvent(String) to handle them differently.
            Log.error(new StringBuffer("UrcListener failed to parse [")
                    .append(line)
                    .append("]: ").append(t).toString(), null);
        }
        try {
            name = StringUtil.cleanLine(name);
            // matchesUrc always runs before handleUrc for each line. NetworkStatusListener relies
            // on this to record which URC it is handling.
            if (!matchesUrc(name)) {
                return;
            }
            handleUrc(name, data);
        } catch (Throwable t) {
            // Handler exceptions are caught and logged here, so they never reach the ATCommand
            // caller.
            Log.error(new StringBuffer("UrcListener impl failed to handle [")
                    .append(line).append("]").toString(), t);
        }
    }

    /**
     * Not used.
     */
    public final void CONNChanged(final boolean state) {
        // ignore
    }

    /**
     * Not used.
     */
    public final void DCDChanged(final boolean state) {
        // ignore
    }

    /**
     * Not used.
     */
    public final void DSRChanged(final boolean state) {
        // ignore
    }

    /**
     * Not used.
     */
    public final void RINGChanged(final boolean state) {
        // ignore
    }
}
