/**
 * Runs a toggling pattern on a group of {@link RelaySwitch} objects in its
 * own thread.
 *
 * <p>The general format of the pattern:</p>
 * <p>{@code (Step,Step,...)[RepeatCount]}</p>
 * <p>Each step starts with a letter, optionally followed by a delay:</p>
 * <ul>
 *  <li>H (or h): On</li>
 *  <li>T (or t): Toggle</li>
 *  <li>Any other letter: Off</li>
 * </ul>
 * <p>The delay is in seconds, or in milliseconds when the step ends in 'm'.</p>
 */
public final class TogglePattern implements Runnable {
    /** Switches passed to {@link #startPattern(RelaySwitch[], String)} */
    private final RelaySwitch[] toggles;

    /** Character array representing the switch states */
    private final char[] patternChars;

    /** Milliseconds to sleep per step */
    private final int[] delays;

    /** Number of times the pattern is repeated */
    private final int repeatCount;

    /** Tests whether a character represents an "on" state */
    public static final boolean isOnState(final char ch, final boolean isCurrentlyOn) {
        switch (ch) {
        case 'h':
        case 'H':
            return true;
        case 't':
        case 'T':
            return !isCurrentlyOn;
        }
        return false;
    }

    public static final boolean startPattern(final RelaySwitch[] toggles, final String pattern) {
        if (toggles == null || toggles.length <= 0 || !StringUtil.hasText(pattern)) return false;
        final int openParen = pattern.indexOf('(');
        final int closeParen = pattern.indexOf(')');
        // Only the first '(' and first ')' count; the text between them is the step list.
        if (openParen == -1 || closeParen == -1 || closeParen < openParen) return false;
        final String[] ary;
        final char[] patternChars;
        final int[] delays;

        // Parse characters and sleep values
        {
            final String chars = pattern.substring(openParen + 1, closeParen);
            if ((ary = StringUtil.splitOnChar(chars, ',')) == null || ary.length <= 0) return false;
            patternChars = new char[ary.length];
            delays = new int[patternChars.length];
            for (int i = 0; i < patternChars.length; i++) {
                // Splitting the string means any item
                // (including the last one) could be blank.
                if (!StringUtil.hasText(ary[i])) continue;
                patternChars[i] = ary[i].charAt(0);

                // Extract delay for this element
                delays[i] = StringUtil.parseInt(StringUtil.extractDigits(ary[i], 0));
                // Values ending in 'm' are milliseconds, all others seconds
                if (ary[i].charAt(ary[i].length() - 1) != 'm') delays[i] *= 1000;
            }
        }

        // Repeat count follows the closing parenthesis
        final int repeatCount = pattern.length() > closeParen + 1 ?
                StringUtil.parseInt(StringUtil.extractDigits(pattern, closeParen)) : 1;

        final TogglePattern togPat = new TogglePattern(toggles, patternChars, delays, repeatCount);
        new Thread(togPat, "ToggleTask").start();
        return true;
    }

    private TogglePattern(final RelaySwitch[] toggles, final char[] patternChars,
            final int[] delays, final int repeatCount) {
        this.toggles = toggles;
        this.patternChars = patternChars;
        this.delays = delays;
        this.repeatCount = repeatCount > 0 ? repeatCount : 1;
    }

    public final void run() {
        try {
            // Pre-populate values for "on/off" only
            // once so they can be reused
            final boolean[][] channels = new boolean[this.patternChars.length][this.toggles.length];
            for (int i = 0; i < this.patternChars.length; i++) {
                for (int c = 0; c < this.toggles.length; c++) {
                    if (i == 0) this.toggles[c].activate();
                    // Current state either comes from physical switch
                    // or previous element in the pattern
                    final boolean currentState = i == 0 ? this.toggles[c].readState()
                            : channels[i-1][c];
                    channels[i][c] = isOnState(this.patternChars[i], currentState);
                }
            }

            if (Log.isDebugEnabled()) Log.debug((Object) "Starting pattern");
            // Every repetition replays the same table, so a T step sends the state computed on the
            // first pass rather than flipping again.
            for (int i = 1; i <= this.repeatCount; i++) {
                for (int x = 0; x < this.patternChars.length; x++) {
                    RelaySwitch.sendSwitchCommand(this.toggles, channels[x]);
                    // No sleep after the last step of the last repetition, so the thread ends
                    // right after the final command; earlier repetitions keep their trailing
                    // delay.
                    if (i == this.repeatCount && x == this.patternChars.length-1) break;
                    if (this.delays[x] > 0) {
                        DeviceCommands.sleepFor((long) this.delays[x]);
                    }
                }
            }
            if (Log.isDebugEnabled()) Log.debug((Object) "Pattern complete");
        } catch (Throwable th) {
            Log.error(th, null);
        }
    }
}
