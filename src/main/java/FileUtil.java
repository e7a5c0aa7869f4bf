/*
 * Reads, writes and deletes files on the a: drive through FileConnection, reads classpath
 * resources, and reads then deletes RMS record stores. readPackets builds on readBytes: it loads a
 * file, deletes it, and splits its bytes into length-prefixed PacketBuffers. The close helpers log
 * and swallow close failures, so finally blocks can call them unconditionally.
 */
import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;

public final class FileUtil {

	/**
	 * Returns the whole content, or null if no stream opened or a read failed. A file is opened
	 * for reading only when checkAppFile is true, so with checkAppFile false and delete true
	 * nothing is read and the file is only deleted.
	 */
	public static final byte[] readBytes(String name, boolean fromClasspath,
									boolean checkAppFile, boolean delete) {

		FileConnection file = null;
		InputStream stream = null;

		try {
			if (fromClasspath) {
				stream = FileUtil.class.getResourceAsStream(new StringBuffer().append('/')
												.append(name).toString());
			} else {
				try {
					file = (FileConnection)
						Connector.open("file:///a:/" + name);
					if (checkAppFile && file != null && file.exists()) {
						stream = file.openInputStream();
					}
				} catch (IOException ix) { }
			}

			if (stream == null) {
				return null;
			}

			byte[] buf = new byte[1024];
			byte[] data = new byte[0];

			try {
				int count = 0;
				// Each chunk grows the array by exactly count bytes; 2500 bytes arriving as 1024,
				// 1024 and 452 end in one 2500-byte array.
				while ((count = stream.read(buf, 0, buf.length)) != -1) {
					byte[] newData = new byte[data.length + count];
					System.arraycopy(data, 0, newData, 0, data.length);
					System.arraycopy(buf, 0, newData, data.length, count);
					data = newData;
				}
				return data;
			} catch(IOException ix) { }

			return null;
		} finally {
			closeInput(stream);

			if (file != null) {
				try {
					// Being in finally, the deletion also runs after an early return or a failed
					// read.
					if (delete && file.exists()) {
						file.delete();
					}
					file.close();
				} catch (IOException e) { }
			}
		}
	}

	// read and delete packets from file
	public static final PacketBuffer[] readPackets(String file) {
		// The file holds packets, each a one-byte length followed by that many bytes, and is
		// deleted once read.
		byte[] data = readBytes(file, false, true, true);
		if (data == null || data.length == 0) {
			return null;
		}

		Vector results = new Vector(
			ConfigManager.getInt("app.packets-per-file"));
		PacketBuffer buffer = null;
		byte inb;
		for (int i = 0; i < data.length; i++) {
			inb = data[i];

			if (buffer == null) {
				// This byte is the length prefix; the bytes after it fill the buffer until it has
				// no room left. A trailing packet shorter than its prefix is never added.
				buffer = PacketBuffer.allocateWithOrder(inb, false);

			} else {
				buffer.writeByte((byte) inb);

				if (!buffer.hasRemaining()) {
					// Rewound so the caller reads the packet from its start.
					buffer.position = 0;
					results.addElement(buffer);
					buffer = null;
				}
			}
		}

		int size = results.size();
		if (size == 0) {
			return null;
		}

		PacketBuffer[] packets = new PacketBuffer[size];
		results.copyInto(packets);
		return packets;
	}

	public static final boolean writeFile(byte[] data, String name) {
		FileConnection file = null;
		OutputStream ostream = null;
		boolean success = true;

		try {
			file = (FileConnection) Connector.open("file:///a:/" + name);
			if (file == null) {
				return false;
			}

			// Null or empty data means delete the file, and the call returns true whether or not
			// the file existed.
			if (data == null || data.length == 0) {
				if (file.exists()) {
					file.delete();
				}
				return true;
			}

			if (file.exists()) {
				// Truncating first keeps shorter new data from leaving old bytes behind.
				file.truncate(0);
			} else {
				file.create();
			}

			ostream = file.openOutputStream();
			ostream.write(data);
			ostream.flush();

		} catch (IOException e) {
			// Any IOException yields false; the stream and connection are still closed in finally.
			success = false;
		} finally {
			closeOutput(ostream);
			closeConnection(file);
		}

		return success;
	}

	public static final void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
				Log.error("Connection close failed.", e);
			}
		}
	}

	public static final void closeInput(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.error("InputStream close failed.", e);
			}
		}
	}

	public static final void closeOutput(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.error("OutputStream close failed.", e);
			}
		}
	}

	/**
	 * When open is true, copies record id into data at offset and returns its length, or 0 on any
	 * failure. Deletion of the store follows either way, so open false only removes it.
	 */
	public static final int readRecord(boolean open, String name, int id,
								byte[] data, int offset) {

		int result = 0;

		if (open) {
			try {
				RecordStore rs = RecordStore.openRecordStore(name, false);
				result = rs.getRecord(id, data, offset);
				rs.closeRecordStore();
			} catch (Throwable t) { }
		}

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable t) { }

		return result;
	}

}
