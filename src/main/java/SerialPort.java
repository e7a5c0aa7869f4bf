import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * The class for interfacing with the Serial Port.
 */
public final class SerialPort {

  /**
   * Created lazily under the class lock by getInstance().
   */
  private static SerialPort instance;

  // The baud rate to use for communicating with the Garmin unit.
  private int baudRate = 9600;

  /**
   * Each failure increments its counter, and the count is passed with the event so repeated
   * failures can be told apart.
   */
  private int openErrors, outputErrors, inputErrors;

  // The serial connection, which provides both the input and the
  // output stream.
  private CommConnection connection;

  // Needed for sending data to Garmin.
  public OutputStream outputStream;

  // For reading data from Garmin.
  private InputStream inputStream;

  public static final synchronized SerialPort getInstance() {
    if (instance == null) instance = new SerialPort();
    return instance;
  }

  private SerialPort() {}


  /*****************************************************************************
   * Open the serial connection at the given baud rate.  If an exception
   * occurs while trying to open it, then report it as an event.
   *
   *****************************************************************************/
  private final synchronized void openConnection(int baud) {
    try {
      if (Log.isInfoEnabled()) Log.info("Opening serial connection");
      // Hardware flow control is off. The final false asks for no timeout exceptions on the
      // streams.
      connection = (CommConnection)Connector.open(
       "comm:com0;"
       + "baudrate=" + baud
       + ";autocts=off;autorts=off",
       Connector.READ_WRITE, false);
      // Get the current baud rate.
      baudRate = connection.getBaudRate();
    } catch (Throwable t) {
      AppTask.handleEvent(
        new Packet2((byte)1, (byte)'5', ++openErrors, t));
    }
  }


  /*****************************************************************************
   * Open an output stream from this serial connection, opening the
   * connection first if needed.  If an error occurs, then report it
   * as an event.
   *****************************************************************************/
  public final synchronized void openOutput() {
    try {
      if (connection == null) openConnection(baudRate);
      // Open failures were already reported by openConnection(), so return quietly.
      if (connection == null) return;
      if (Log.isInfoEnabled()) Log.info("Opening serial output stream");
      // Need an OUTPUT stream to send data to the Garmin unit.
      outputStream = ((OutputConnection)connection).openOutputStream();
    } catch (Throwable t) {
      AppTask.handleEvent(
        new Packet2((byte)1, (byte)'5', ++outputErrors, t));
    }
  }

  /*****************************************************************************
   * Open an input stream from this serial connection, to be used to
   * read data from the serial port.
   *****************************************************************************/
  private final synchronized void openInput() {
    try {
      if (connection == null) openConnection(baudRate);
      if (connection == null) return;
      if (Log.isInfoEnabled()) Log.info("Opening serial input stream");
      // Need an INPUT stream because that's where the
      // Garmin sends us data.
      inputStream = ((InputConnection)connection).openInputStream();
    } catch (Throwable t) {
      AppTask.handleEvent(
        new Packet2((byte)1, (byte)'5', ++inputErrors, t));
    }
  }

  /*****************************************************************************
   * Set the baud rate, opening the connection at that rate if it isn't
   * open yet, and return the previous baud rate.
   *****************************************************************************/
  public final synchronized int setBaudRate(int baud) {
    if (Log.isInfoEnabled()) Log.info("Setting serial baud rate to " + baud);
    // Returns the rate before the call. baudRate only changes if opening or setting succeeds.
    int initial = baudRate;
    if (connection == null) {
      openConnection(baud);
    } else {
      int b = connection.getBaudRate();
      // Setting the rate is skipped when the connection already uses it.
      if (b != baud) {
        connection.setBaudRate(baud);
        baudRate = connection.getBaudRate();
      }
    }
    return initial;
  }

  /*****************************************************************************
   * Write data to the Garmin unit.
   *****************************************************************************/
  public final void write(byte[] bytes) {
    try {
      if (outputStream == null) openOutput();
      // If no output stream can be opened, the bytes are dropped without an exception.
      if (outputStream != null) outputStream.write(bytes);
    } catch (Throwable t) {
      // The original exception, checked or not, reaches the caller unwrapped.
      throw rethrow(t);
    }
  }

  /*****************************************************************************
   * Flush the output stream, ignoring any error.
   *****************************************************************************/
  public final void flush() {
    if (outputStream == null) return;
    try {
      outputStream.flush();
    } catch (Throwable t) {}
  }

  /*****************************************************************************
   * Read the (surprise!) single byte from the Garmin unit.
   *****************************************************************************/
  public final int read() {
    try {
      if (inputStream == null) openInput();
      // Returns -1, as at end of stream, when no input stream can be opened.
      if (inputStream != null) return inputStream.read();
      return -1;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked, so the throwable is thrown as is. The method never returns; callers
    // write "throw" so the compiler sees that.
    throw (T) thrown;
  }

} // End SerialPort
