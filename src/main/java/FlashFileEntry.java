import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * This class represents a single packet file, stored in the phone's
 * flash file system (FFS).  The file name contains information about
 * the file's place in the overall queue.
 */
public final class FlashFileEntry {

  // File name parts, consisting of three hex digits each.
  // A file's POINTER IS THE ID OF THE NEXT FILE IN LINE (the next
  // "newer" file).
  private String idPart, pointerPart;

  // Packet bytes are buffered here until they are written to
  // the file system by a call to release().
  private byte[] pendingBytes = new byte[0];

  // Number of packets buffered, so release() knows whether the
  // file needs to be written or the entry dropped.
  private int packetCount;

  // The cached packet files (oldest first), and the number of packet
  // files in the FFS.
  private static Vector cachedFiles = null;
  /**
   * Counts every packet file in the FFS, including ones loadCache() could not link into the chain,
   * so it can exceed cachedFiles.size(). describeCache() reports the difference as uncached files.
   */
  private static int totalFiles;

  /**
   * Check to see whether there are any packet files cached.
   */
  public static final synchronized boolean hasCachedFiles() {
    // cachedFiles stays null until loadCache() runs, so this and the other static methods need
    // loadCache() to have run first.
    return cachedFiles.isEmpty()? false: true;
  }

  /**
   * Create a String description of the cached files, including their
   * file names and the number of files which are not being cached.
   */
  public static final synchronized String describeCache() {
    // For example, three cached files give "3 cached files (first - last)", followed by the
    // uncached count.
    int size = cachedFiles.size();
    StringBuffer desc = new StringBuffer()
      .append(size).append(" cached files");
    if (size > 0) {
      desc.append(" (").append(cachedFiles.firstElement());
      if (size > 1) desc.append(" - ").append(cachedFiles.lastElement());
      desc.append(')');
    }
    StringUtil.appendSpaced(desc, ',')
      .append(totalFiles - size).append(" uncached files");
    return desc.toString();
  }

  /**
   * Create a new instance (to represent the next packet file), and
   * add it as an element in the cache.
   * @param atEnd Indicates whether the new file should be added to the
   * tail or head of the list.
   */
  public static final synchronized FlashFileEntry addEntry(boolean atEnd) {
    // nextEntry() reads the current head or tail, so the name must be chosen before the new entry
    // is inserted.
    FlashFileEntry entry = nextEntry(atEnd);
    if (atEnd) cachedFiles.addElement(entry);
    else cachedFiles.insertElementAt(entry, 0);
    return entry;
  }

  /**
   * If the cache isn't empty, remove the oldest file from the cache
   * and return its packets as an array of PacketBuffer.
   * If the cache is empty, return <code>null</code>.
   */
  public static final synchronized PacketBuffer[] takeFirstFile() {
    if (cachedFiles.isEmpty()) return null;

    // The entry leaves the cache and the count before its file is read, so a failing read still
    // drops it from the queue.
    FlashFileEntry file = (FlashFileEntry)cachedFiles.firstElement();
    cachedFiles.removeElementAt(0);
    totalFiles--;
    if (Log.isDebugEnabled())
      Log.debug("Loading file " + file);
    return FileUtil.readPackets(file.toString());
  }

  /**
   * Either part may be null; such entries are only used as probes for equals().
   */
  private FlashFileEntry(String idPart, String pointerPart) {
    this.idPart = idPart;
    this.pointerPart = pointerPart;
  }

  /**
   * Append the packet's writable bytes to this file's buffer.
   * If the packet is a block packet then append all the enclosed
   * packets.
   */
  public final synchronized void appendPacket(Packet packet) {

    // Special case for block packets.
    byte id = packet.firstByte();
    // ID 64 marks a block packet. Its payload is split into separately framed packets rather than
    // stored as one.
    if (id == 64) {

      // A block packet holds an ID byte and a length byte, followed by
      // the payloads of packets with that ID and length.
      PacketBuffer packetBuf = PacketBuffer.wrap(packet.payload);
      byte packetId = packetBuf.readByte();
      // Every enclosed payload has this same length.
      byte[] packetBytes = new byte[packetBuf.readByte()];

      if (Log.isDebugEnabled()) Log.debug("FlashFile adding BLOCK packet");
      int count = this.packetCount;
      // Each framed packet is a length byte, the ID byte, then the payload. For example, a 6-byte
      // payload becomes 8 bytes: [7, id, 6 bytes].
      PacketBuffer buffer = PacketBuffer
        .allocateWithOrder(packetBytes.length + 2, false);

      while (packetBuf.hasRemaining()) {
        packetBuf.readBytes(packetBytes);
        // The same buffer is reused for every enclosed packet, so it is rewound before each one.
        buffer.position = 0;
        buffer.writeByte((byte)(packetBytes.length + 1))
          .writeByte(packetId)
          .writeBytes(packetBytes);
        // pendingBytes is replaced rather than grown, so it always holds exactly the framed bytes
        // so far.
        byte[] bytes = new byte[pendingBytes.length + buffer.limit];
        System.arraycopy(pendingBytes, 0, bytes, 0, pendingBytes.length);
        System.arraycopy(buffer.bytes, 0, bytes, pendingBytes.length, buffer.limit);
        pendingBytes = bytes;
        packetCount++;
      } // End loop through gathered block packets.

      if (Log.isDebugEnabled())
        Log.debug("Added " + (packetCount - count)
                  + " packets from BLOCK packet");
      return;
    }

    // All other packets are framed with a length byte, buffered and counted.
    int packetBytesLeft = packet.getPayloadLength();

    // Bail if the packet is empty.
    if (packetBytesLeft <= 0) return;
    // The packet length byte also has to count the ID byte,
    // so increase the payload length byte counter.
    else packetBytesLeft++;
    // The length byte holds at most 255, so payloads are limited to 254 bytes. For example, 254
    // bytes give a length byte of 255 and 256 buffered bytes.
    if (packetBytesLeft > 0xFF) {
      Log.error("OutboundPacket [" + Util.toHexByte(id)
                + "] is too long to write ("
                + packet.getPayloadLength()
                + " bytes)!", null);
      return;
    }
    // Size is the length byte plus the ID byte plus the payload.
    PacketBuffer buffer = PacketBuffer
      .allocateWithOrder(packetBytesLeft + 1, false)
      .writeByte((byte)packetBytesLeft)
      .writeByte(id)
      .writeBytes(packet.payload);
    byte[] bytes = new byte[pendingBytes.length + buffer.limit];
    System.arraycopy(pendingBytes, 0, bytes, 0, pendingBytes.length);
    System.arraycopy(buffer.bytes, 0, bytes, pendingBytes.length, buffer.limit);
    pendingBytes = bytes;
    packetCount++;
  }

  /**
   * Write the buffered packets to this entry's file, or drop the entry
   * from the cache if it holds none, and return the number of packets
   * buffered.
   */
  public final synchronized int release() {

    // No packets: drop this entry from the cache.
    if (packetCount == 0) {
      // Locks are taken entry first, then class. The static methods never take an entry lock,
      // which keeps this order from deadlocking.
      synchronized (FlashFileEntry.class) {
        cachedFiles.removeElement(this);
      }
      return 0;
    }

    // Write the buffered packets to the file.
    boolean isNew = FileUtil.writeFile(pendingBytes, toString());

    // The count only rises when writeFile() reports a new file. Rewriting an existing file leaves
    // it unchanged.
    synchronized (FlashFileEntry.class) {
      if (isNew) {
        totalFiles++;
        trimCache();
      }
    }
    return packetCount;
  }

  /**
   * Once the FFS holds 894 or more packet files, delete the oldest ones
   * so that 893 remain.  This keeps the phone's file system from
   * overflowing.
   */
  private static final synchronized void trimCache() {
    // For example, 900 files give 7 excess and leave 893; 893 files give 0 and return at once.
    int excessCount = totalFiles - 894 + 1;
    if (excessCount < 1) return;

    if (Log.isDebugEnabled())
      Log.debug("Cleaning " + excessCount + " files from FFS");

    // totalFiles drops on every pass even if the removal or deletion throws, so the count always
    // falls by excessCount.
    for (int e = 0; e < excessCount; e++) {
      try {
        // Remove the "oldest" file from cache and delete it.
        FlashFileEntry file = (FlashFileEntry)cachedFiles.firstElement();
        cachedFiles.removeElementAt(0);
        FileUtil.readBytes(file.toString(), false, false, true);
      } catch (Throwable t) {
        // Just so we can keep going & delete the rest of the
        // excess files.
      }
      totalFiles--;
    } // End recycling doomed files.
  }

  /**
   * Create the entry that follows the last file in the queue (or
   * precedes the first one), using the first free number found after
   * (or before) it; or create the first entry if the cache is empty.
   * @param lookAtEnd If <code>true</code>, then create the entry for
   * the tail of the queue, otherwise for its head.
   */
  private static final synchronized FlashFileEntry nextEntry(boolean lookAtEnd) {
    // If no files are cached, we have to start at {000 -> 001}.
    if (cachedFiles.isEmpty()) return new FlashFileEntry("000", "001");

    // Start from the last element when appending, the first when prepending.
    FlashFileEntry ff = (FlashFileEntry)
      (lookAtEnd? cachedFiles.lastElement(): cachedFiles.firstElement());
    // The tail starts one past the last file's pointer; the head starts one below the first file's
    // ID.
    int id = lookAtEnd? StringUtil.parseHex(ff.pointerPart) + 1:
      StringUtil.parseHex(ff.idPart) - 1;

    // Look for a number, among the 4096 possible values, that no
    // cached file uses yet.
    FlashFileEntry check = new FlashFileEntry(null, null);
    for (int i = 0; i < 4096; i++) {
      int candidate = lookAtEnd? id + i: id - i;
      // Names wrap within 000-fff: 4096 becomes 0, and -1 becomes 4095.
      if (candidate >= 4096) candidate -= 4096;
      else if (candidate < 0) candidate = candidate + 4096;
      String newFlashFileName = toPaddedHex(candidate);
      // Only one part is set on the probe. With an ID it matches cached IDs; without one it
      // matches cached pointers. If all 4096 are taken, the last candidate tried is used.
      if (lookAtEnd) check.idPart = newFlashFileName;
      else check.pointerPart = newFlashFileName;
      // If this NEW file name doesn't already exist,
      // then we're done.
      if (!cachedFiles.contains(check)) break;
    }

    // Link the new entry to its neighbour: when appending, its ID is the
    // last file's pointer; when prepending, its pointer is the first
    // file's ID.
    if (lookAtEnd) {
      // For example, tail ob004005.bin with 006 free gives ob005006.bin, and head ob004005.bin
      // with 003 free gives ob003004.bin.
      check.pointerPart = check.idPart;
      // Parsing and reformatting turns two-digit parts from short names into three digits.
      check.idPart = toPaddedHex(StringUtil.parseHex(ff.pointerPart));
    } else {
      check.idPart = check.pointerPart;
      check.pointerPart = toPaddedHex(StringUtil.parseHex(ff.idPart));
    }

    return check;
  }

  /**
   * Pad the given hex number with zeros to at least three digits.
   */
  private static final String toPaddedHex(int n) {
    // Digits are lower case. For example, 10 gives "00a", 255 gives "0ff" and 4095 gives "fff".
    String hex = Integer.toHexString(n);
    if (n < 16) hex = '0' + hex;
    if (n < 256) hex = '0' + hex;
    return hex;
  }

  /**
   * Build the cache from the packet files in the FFS, ordered from
   * oldest to newest by following each file's pointer.
   */
  protected static final synchronized void loadCache() {
    Log.logAlways("Loading FlashFile cache");
    try {
      Enumeration files = null;
      FileConnection conn = null;
      try {
        conn = (FileConnection)Connector
          // List the packet files in the FFS root.
          .open("file:///a:/");
        // The second argument excludes hidden files.
        files = conn.list("ob*.bin", false);
      // Might be empty, but still should not be null.
      } catch (IOException ioe) {
        // files is only null when this throws, so the loop below always has an enumeration.
        throw new WahooException(null, ioe);
      } finally {
        FileUtil.closeConnection(conn);
      }

      // Collect the entries in a local list before ordering them.
      Vector list = null;
      while (files.hasMoreElements()) {
        String fileName = (String)files.nextElement();
        // "obIIIPPP.bin"; ten-character names use two-digit parts.
        boolean isLongFormat = fileName.length() == 10;
        // For twelve-character names the ID is characters 2-4 and the pointer 5-7; ob004005.bin
        // gives 004 and 005.
        String id = fileName.substring(2, isLongFormat? 4: 5);
        String pointer = fileName
          .substring(isLongFormat? 4: 5, isLongFormat? 6: 8);
        if (Log.isDebugEnabled())
          Log.debug("Found fileName=" + fileName
                    + ", id=" + id + ", pointer=" + pointer);
        if (list == null) list = new Vector();
        list.addElement(new FlashFileEntry(id, pointer));
      }
      // An empty FFS leaves an empty cache rather than null.
      cachedFiles = new Vector();
      if (list == null) return;
      totalFiles = list.size();
      Log.logAlways(totalFiles + " packet files exist in FFS");

      // Simple case of only 1 file: Just load the file.
      if (totalFiles == 1) {
        cachedFiles.addElement(list.firstElement());
        return;
      }

      int index = 0;
      // The probe has no ID, so it matches on pointer. If every file is pointed at, index stays 0.
      find_oldest:
      for (int k = 0; k < totalFiles; k++) {
        FlashFileEntry ff = (FlashFileEntry)list.elementAt(k);
        // If no file in the list points at this file's ID, then it must be
        // the first in the queue.
        if (!list.contains(new FlashFileEntry(null, ff.idPart))) {
          index = k;
          break find_oldest;
        }
      } // End find_oldest.

      // Now use the first file to find the second, the second to
      // find the third, and so on -- until there are no more leads.
      if (Log.isDebugEnabled()) Log.debug("Order of files (oldest to newest):");
      // Stops when no file has the current pointer as its ID, or when all files are placed; the
      // size limit also ends a loop of pointers. Unreached files stay out of the cache but are
      // still counted in totalFiles.
      for (; index != -1 && cachedFiles.size() < totalFiles; ) {
        FlashFileEntry ff = (FlashFileEntry)list.elementAt(index);
        if (Log.isDebugEnabled()) Log.debug(ff);
        cachedFiles.addElement(ff);
        // The probe has an ID, so it matches on ID.
        index = list.indexOf(new FlashFileEntry(ff.pointerPart, null));
        // Toggle device lamp.
        RelaySwitch.relayA.setState(!RelaySwitch.relayA.readState());
      }

      // Delete the oldest files if there are too many.
      trimCache();

      final String USAGE = "usage.txt";
      FileUtil.readBytes(USAGE, false, false, true);
      // Leave the lamp off after the toggling above.
      RelaySwitch.relayA.setState(false);
    } // End load packet files.

    finally {
      Log.logAlways("Finished loading FlashFile cache");
    }
  }

  // An entry without an ID matches on its POINTER.
  // Otherwise, it matches on its ID.
  public final boolean equals(Object obj) {
    // Parts are compared as numbers, so the two-digit "05" equals the three-digit "005".
    if (!(obj instanceof FlashFileEntry)) return false;
    FlashFileEntry check = (FlashFileEntry)obj;
    if (idPart == null) {
      if (StringUtil.parseHex(pointerPart)
          != StringUtil.parseHex(check.pointerPart))
        return false;
    } else if (StringUtil.parseHex(idPart)
               != StringUtil.parseHex(check.idPart)) return false;
    return true;
  }

  /**
   * The result is the file name used to read, write and delete the file.
   */
  public final String toString() {
    StringBuffer str = new StringBuffer();
    str.append("ob")
      .append(idPart)
      .append(pointerPart)
      .append(".bin");
    return str.toString();
  }

}
