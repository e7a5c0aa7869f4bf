/*
 * Stand-in for the Cinterion module API's FileConnection: a file of the module's flash file
 * system (file:///a:/<name>), kept as a file in the folder named by system property flash.dir.
 */
package com.siemens.icm.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public class FileConnection implements StreamConnection {
    private final File file;

    public FileConnection(String url) {
        File flash = new File(System.getProperty("flash.dir", "target/flash"));
        flash.mkdirs();
        file = new File(flash, url.substring(url.indexOf("a:/") + 3));
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        file.createNewFile();
    }

    public void delete() throws IOException {
        if (!file.delete()) throw new IOException("Could not delete " + file);
    }

    public void truncate(long size) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.setLength(size);
        } finally {
            raf.close();
        }
    }

    /** Names of the files in this folder that match the filter, where '*' stands for any text. */
    public java.util.Enumeration list(String filter, boolean includeHidden) {
        String pattern = ("\\Q" + filter + "\\E").replace("*", "\\E.*\\Q");
        Vector names = new Vector();
        String[] all = file.list();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].matches(pattern)) names.addElement(all[i]);
        }
        return names.elements();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file, true);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }
}
