/*
 * Keeps string settings in a synchronized Hashtable and converts them to and from CRLF-separated
 * key=value text. load reads a file's bytes with FileUtil and hands the text to parse, which
 * builds either a ConfigStore or a Vector of key/value String pairs. save does the reverse,
 * writing one key=value per line with no trailing line break. Null keys and null values are never
 * stored.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigStore {
    private final Hashtable map;

    public ConfigStore(int size) { map = new Hashtable(size); }
    public final synchronized String get(String key) {
        if (key == null) return null;
        return (String) map.get(key);
    }
    public final synchronized String put(String key, String value) {
        if (key == null || value == null) return null;
        return (String) map.put(key, value);
    }
    public final synchronized Enumeration keys() {
        return map.keys();
    }
    public final synchronized String remove(String key) {
        return (String) map.remove(key);
    }
    public final synchronized void clear() {
        map.clear();
    }
    public final synchronized int size() {
        return map.size();
    }

    public static final ConfigStore load(String newPath, boolean create) {

        byte[] bytes = FileUtil.readBytes(newPath, create, true, false);
        ConfigStore store = null;

        // Null or empty file contents leave store null; e.g. "a=1\r\n#x\r\nb=2" yields a store
        // holding a→1 and b→2.
        if (bytes != null && bytes.length != 0) store = (ConfigStore) ConfigStore.parse(new String(bytes),
                                "\r\n", true);

        return store;
    }
    public static final Object parse(String persistentString, String splitString, boolean toStore) {
        String[] items = StringUtil.splitString(persistentString, splitString);
        if (items.length <= 0) return null;

        // Sized to the line count, so it is at least as large as the number of valid entries.
        Object result = toStore? (Object) new ConfigStore(items.length) : (Object) new Vector(items.length);
        short i = 0;
        // this for-loop strips out any entry that does not contain a proper key=value relationship,
        // or that has no content (skips null and empty entries)
        // therefore, the vector's length will be less than or equal to the lineStrings' length
        for (; i < items.length; i++) {
            // The '#' test uses the untrimmed line, so " #x" with a leading space is not treated
            // as a comment.
            if (items[i] != null && items[i].trim().length() > 0 && items[i].charAt(0) != '#') { // skip blank & comment lines
                String[] parsed = StringUtil.splitPair(items[i], '=');
                // Lines for which splitPair gives no second part are logged and dropped.
                if (parsed[1] == null) {
                    if (Log.isDebugEnabled()) Log.debug("Ignoring invalid key-value line: " + items[i]);
                } else {
                    if (Log.isDebugEnabled()) Log.debug("Parsed key-value pair '" + parsed[0] + "', '" + parsed[1] + "'");
                    // A key repeated on a later line overwrites the earlier value.
                    if (toStore) ((ConfigStore) result).put(parsed[0], parsed[1]);
                    else ((Vector) result).addElement(parsed);
                }
            }
        }
        return result;
    }

    public static final boolean save(String path, ConfigStore store) {
        byte[] toWrite = null;
        // A null or empty store leaves toWrite null, which is still passed to writeFile.
        if (store != null && !store.map.isEmpty()) {
            StringBuffer inne = new StringBuffer(50 * store.map.size());
            boolean first = false;
            for (Enumeration e = store.map.keys(); e.hasMoreElements();) {
                // The flag puts a separator before every entry except the first, so {a=1, b=2}
                // becomes "a=1\r\nb=2" in the Hashtable's key order.
                if (first) inne.append("\r\n"); // not preceded by line break
                else first = true;
                String key = (String) e.nextElement();
                inne.append(key).append('=');
                String value = store.get(key);
                if (value != null) inne.append(value);
            }
            toWrite = inne.toString().getBytes();
        }
        return FileUtil.writeFile(toWrite, path);
    }

}
