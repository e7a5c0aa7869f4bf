/**
 * This class is just a wrapper for RuntimeException, used for
 * propagating more informative exceptions that would not force
 * the calling context to catch them.
 */
public final class WahooException extends RuntimeException {

  /**
   * The kind of this runtime exception, selecting the name shown
   * by toString().
   */
  public final byte kind;

  /**
   * Kept separately and shown by toString(), not chained through the superclass.
   */
  private final transient Throwable cause;

  public WahooException(String msg, Throwable cause) {
    this((byte)0, msg, cause);
  }

  public WahooException(byte kind, String msg, Throwable cause) {
    super(msg);
    this.kind = kind;
    this.cause = cause;
  }

  public final String toString() {
    String artifice = null;
    // Other kinds, including the 0 from the two-argument constructor, show as "WahooException".
    // For example, kind 5 with message "bad" gives "GarminInvalidPacketException: bad".
    switch (kind) {
      case 1:
        artifice = "PerpetualWaitException";
        break;
      case 6:
        artifice = "UndeliverableUdpException";
        break;
      case 5:
        artifice = "GarminInvalidPacketException";
        break;
      case 3:
        artifice = "NmeaParseException";
        break;
      default:
        artifice = "WahooException";
    }
    StringBuffer str = new StringBuffer(artifice);
    if (getMessage() != null)
      str.append(": ").append(getMessage());
    if (cause != null)
      str.append(" - caused by ").append(cause.toString());
    return str.toString();
  }

}
