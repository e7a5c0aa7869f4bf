import java.util.Enumeration;

/**
 * A custom logger, which is just a wrapper for System.out to print to the
 * console-and-system log.
 */
public final class Log {

  private static StringBuffer captured;
  /**
   * 0 is NONE, 1 ERROR, 2 WARN, 3 RXTX, 4 INFO, 5 DEBUG. A message is written when level is at
   * least its number.
   */
  private static byte level = 5;
  private static final ConfigStore threadNameCache = new ConfigStore(20);
  private static final long startTime = System.currentTimeMillis();
  private static final StringBuffer lineBuffer = new StringBuffer(200);

  public static final void setLevel(String value) {
    if (value == null) return;
    String label = "DEBUG";
    // Only the first letter counts, so "warn" and "w" are the same. The value needs a non-blank
    // first character.
    switch (value.trim().toLowerCase().charAt(0)) {

      case 'd':
        level = 5;
        break;

      case 'n':
        level = 0;
        label = "NONE";
        break;

      case 'r': case 't':
        level = 3;
        label = "RXTX";
        break;

      case 'i':
        level = 4;
        // Labels are padded to five characters so log columns line up with "DEBUG" and "*****".
        label = "INFO ";
        break;

      case 'w':
        level = 2;
        label = "WARN ";
        break;

      case 'e':
        level = 1;
        label = "ERROR";
        break;

    } // End switch on log level name.

    write("*****", "Logging level set to " + label, null);
  }

  public static final boolean isDebugEnabled() {
    return level >= 5;
  }

  public static final void debug(Object msg) {
    if (level >= 5) write("DEBUG", msg, null);
  }

  public static final boolean isInfoEnabled() {
    return level >= 4;
  }

  public static final void info(Object msg) {
    if (level >= 4) write("INFO ", msg, null);
  }

  public static final void logTrace(boolean doRx, Object msg) {
    if (level >= 3)
      write(doRx? "RX<--": "TX-->", msg, null);
  }

  /**
   * Start capturing packet communication to a buffer.
   * The captured text is returned by {@link #stopCapture}.
   * @see #stopCapture()
   */
  public static void startCapture() {
    // String literals are interned, so the capture methods all share this one lock.
    synchronized ("*****") {
      if (captured == null) captured = new StringBuffer(1000);
    }
  }

  /**
   * Stop capturing communication to a String.
   * @return The captured string, if any; otherwise NULL.
   * @see #startCapture
   */
  public static final String stopCapture() {
    synchronized ("*****") {
      if (captured == null) return null;
      String captString = captured.toString();
      captured = null;
      return captString;
    }
  }

  /**
   * Capturing happens at any log level; only the console output depends on it.
   */
  public static final void logPacketBytes(boolean doRx, byte[] bytes) {
    synchronized ("*****") {
      if (captured != null) {
        if (captured.length() > 0) captured.append('\n');
        StringUtil.appendSpaced(captured.append(doRx? "RX": "TX"), ':')
          .append(Util.toHex(bytes));
      }
    }
    // Log packet communication if enabled.
    if (level >= 3)
      write(doRx? "RX<--": "TX-->", (doRx? "RX<-GARMIN: ": "TX->GARMIN: ")
            + Util.toHex(bytes), null);
  }

  public static final boolean isWarnEnabled() {
    return level >= 2;
  }

  public static final void warn(Object msg, Throwable t) {
    if (level >= 2) write("WARN ", msg, t);
  }

  /**
   * Log an error message with the specified exception to
   * the console-and-system log, unless logging level is NONE.
   * When the development flag is set, the message is also queued
   * as text to the tracker.
   */
  public static final void error(Object msg, Throwable t) {
    // Errors are written at every level except NONE.
    if (level <= 0) return;
    write("ERROR", msg, t);
    if (ConfigManager.getBoolean("app.development.flag")) {
      // Assemble the message text
      StringBuffer buffer = new StringBuffer(ModemCommands.getRtcValue())
        .append(' ').append(msg);
      if (t != null) buffer.append(t);
      GpsTracker.instance.enqueueText(buffer.toString());
    }
  }

  public static final void logAlways(Object obj) {
    write("*****", obj, null);
  }

  /**
   * Synchronized because lineBuffer and threadNameCache are shared by all threads.
   */
  private static final synchronized void write(String loglev, Object obj, Throwable t) {
    lineBuffer.delete(0, lineBuffer.length());
    lineBuffer.append(loglev).append(' ');
    // The timestamp is milliseconds since this class was loaded.
    lineBuffer.append(System.currentTimeMillis() - startTime).append(' ');
    String threadName = Thread.currentThread().getName();
    String dotThreadName = threadNameCache.get(threadName);
    if (dotThreadName == null) {
      // The cache is cleared completely once it holds 20 names, which bounds its size.
      if (threadNameCache.size() >= 20) threadNameCache.clear();
      dotThreadName = StringUtil.fitWidth(threadName, 9);
      threadNameCache.put(threadName, dotThreadName);
    }
    lineBuffer.append(dotThreadName);
    lineBuffer.append(" - ").append(obj);
    System.out.println(lineBuffer.toString());
    if (t != null) t.printStackTrace();
  }

  public static final Enumeration enumerateThreadNames() {
    return threadNameCache.keys();
  }

}
