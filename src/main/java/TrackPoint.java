import java.util.Vector;

/**
 * A pooled position (latitude and longitude) together with a flag,
 * a code and a fix source.
 */
public final class TrackPoint {

  // Position of this track point.
  private double latitude, longitude;
  private byte flag;
  private short code;
  private DateTime fixSource;
  /**
   * For pooled instances this means held by a caller. For the shared instance it means a position
   * has been published.
   */
  private boolean inUse = false;
  private long lastUsedTime;

  // The shared last known position.
  private static final TrackPoint sharedInstance =
    new TrackPoint();
  // Whether the shared instance is currently held by a reader.
  private static boolean sharedInUse = false;
  // Pool of reusable instances.
  private static TrackPoint[] pool = new TrackPoint[0];

  /**
   * Return the shared instance if it has been set, otherwise
   * <code>null</code>.
   * @param markInUse If <code>true</code>, mark the shared instance
   * as in use until {@link #releaseShared} is called.
   */
  public static final TrackPoint getShared(boolean markInUse) {
    TrackPoint shared;
    synchronized (sharedInstance) {
      // The mark is set even when nothing has been published yet, so callers that pass true must
      // always call releaseShared().
      if (markInUse) sharedInUse = true;
      shared = sharedInstance.inUse? sharedInstance: null;
    }
    return shared;
  }

  /**
   * Mark the shared instance as no longer in use, and wake a thread
   * waiting to update it.
   */
  public static final void releaseShared() {
    synchronized (sharedInstance) {
      sharedInUse = false;
      sharedInstance.notify();
    }
  }

  /**
   * Synchronously copy the given track point into
   * the shared instance.
   */
  public static final void publishShared(TrackPoint obj) {

    synchronized (sharedInstance) {

      // Wait up to 2 seconds, if the shared instance is in use, for
      // it to become available.
      if (sharedInUse) DeviceCommands.waitOn(sharedInstance, 2000L);

      // After the wait the update goes ahead anyway and only logs a warning.
      if (sharedInUse)
        if (Log.isWarnEnabled())
          Log.warn("Updating LKP while shared object still in use!", null);

      // Update the shared instance's latitude and longitude,
      // and set its inUse flag.
      sharedInstance.inUse = true;
      sharedInstance.set(obj.latitude, obj.longitude, obj.flag, obj.code,
        obj.fixSource);
    }

    // Return the source object to the pool.
    release(obj);
  }

  /**
   * Obtain an instance of this class, using an existing instance if
   * one is available, or creating and pooling a new one if not.
   * @param lat The latitude.
   * @param lng The longitude.
   */
  public static final synchronized TrackPoint obtain(double lat, double lng,
    byte flag, short code, DateTime fixTime) {

    TrackPoint tpo = null;
    boolean allActive = true;

    // Find an object in the pool that is not being used.
    if (pool.length > 0) for (int i = 0; i < pool.length; i++) {
      if (!pool[i].inUse) {
        tpo = pool[i];
        allActive = false;
        break;
      }
    }

    // Identify a need to create a new object.
    if (tpo == null) tpo = new TrackPoint();

    tpo.set(lat, lng, flag, code, fixTime);
    tpo.inUse = true;
    tpo.lastUsedTime = System.currentTimeMillis();

    if (allActive) {
      TrackPoint[] newPool = new TrackPoint[pool.length + 1];
      System.arraycopy(pool, 0, newPool, 0, pool.length);
      newPool[pool.length] = tpo;
      pool = newPool;
    }

    return tpo;
  }

  /**
   * Frees this object for re-use by other operations.
   */
  public static final synchronized void release(TrackPoint object) {
    // The shared instance is never cleared by release().
    if (object == null || object == sharedInstance) return;
    object.set(0, 0, (byte)0, (short)0, null);
    object.inUse = false;
  }

  public static final synchronized int poolSize() {
    return pool.length;
  }

  /**
   * Remove pooled track points that were last obtained longer ago than
   * 12000 ms times the 'app.gps-process-interval' configuration value.
   */
  public static final synchronized void purgeStale() {
    long now = System.currentTimeMillis();
    // Multiplication binds tighter than &, so the int product is masked to a non-negative 32-bit
    // value. For example, an interval of 5 gives 60000 ms.
    long threshold = 12000 *
      ConfigManager.getInt("app.gps-process-interval") & 0xFFFFFFFFL;
    int count = 0;
    for (int i = 0; i < pool.length; i++) {
      if (now - pool[i].lastUsedTime > threshold) {
        // -1 marks stale entries for removal in the second pass.
        pool[i].lastUsedTime = -1;
        count++;
      }
    }
    if (count == 0) {
      if (Log.isInfoEnabled()) Log.info("No Tracks removed from pool");
    } else {
      // Removal keeps the survivors in their pool order.
      Vector list = new Vector(pool.length - count);
      for (int i = 0; i < pool.length; i++)
        if (pool[i].lastUsedTime != -1) list.addElement(pool[i]);
      pool = new TrackPoint[list.size()];
      list.copyInto(pool);
      if (Log.isInfoEnabled())
        Log.info(count + " Tracks removed from pool");
    }
  }

  private TrackPoint() {}

  /**
   * Set all the fields of this object.
   * @param lat The latitude.
   * @param lng The longitude.
   */
  private final void set(double lat, double lng, byte type, short info, DateTime time) {
    latitude = lat;
    longitude = lng;
    flag = type;
    code = info;
    fixSource = time;
  }

  public final String toString() {
    StringBuffer buffer = new StringBuffer(21)
      .append(StringUtil.formatDouble(latitude))
      .append(',')
      .append(StringUtil.formatDouble(longitude));
    return buffer.toString();
  }

  public final double getLatitude() {
    return latitude;
  }

  public final double getLongitude() {
    return longitude;
  }

  public final byte getFlag() {
    return flag;
  }

  public final short getCode() {
    return code;
  }

  public final DateTime getFixSource() {
    return fixSource;
  }

}
