/*
 * Loads resources from the JAR by numeric id and caches them in one hashtable per kind: images and
 * frame strips decoded once, int tables parsed from text, raw bytes read whole. Failed lookups are
 * cached too: an image as its own Integer key, a table as NO_TABLE, bytes as an empty array. A
 * missing file is therefore opened only once until its entry is dropped. The pack index, read
 * lazily from /pack.txt, drives both the integrity count and the stepwise image preload. Records
 * go through RMS, one store per slot named by setRecordNames, which must run before any record
 * method.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The resource pack: every resource has an int id. Images are /img/<id>.png, frame strips
// /frames/<id>.png (frames side by side, counts in /frames/index.txt), int tables /tab/<id>.txt
// and raw data /bin/<id>. /pack.txt lists the pack, one line per resource category.
public final class Assets {
    /**
     * Maps Integer id to its decoded Image, or to the Integer key itself when decoding failed.
     */
    private static final Hashtable images = new Hashtable();
    private static final Hashtable frames = new Hashtable();
    /**
     * Maps Integer id to parsed rows; a missing file maps to the shared NO_TABLE.
     */
    private static final Hashtable tables = new Hashtable();
    private static final Hashtable bytes = new Hashtable();
    /**
     * Compared by identity, so a missing table differs from a file that exists but parses to no
     * rows.
     */
    private static final int[][] NO_TABLE = new int[0][];
    /**
     * Rows of id then frame count, parsed once on the first getFrameCount.
     */
    private static int[][] frameCounts;
    private static String[][] pack;
    private static String[] recordNames;
    /**
     * Paths under /img/ gathered from every pack category, and the index of the next one to
     * decode.
     */
    private static Vector preload;
    private static int preloaded;

    private Assets() {
    }

    private static InputStream open(String path) {
        // getResourceAsStream gives null for an absent resource, which every caller checks.
        return Assets.class.getResourceAsStream(path);
    }

    // The whole resource, or null when there is none.
    public static byte[] read(String path) {
        // Reads in 1024-byte chunks until read returns no more bytes. Any IOException gives null
        // rather than partial data, and the finally closes the stream either way.
        InputStream in = open(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeStream(in);
        }
    }

    /**
     * Tolerates null so callers can pass open's result straight in; errors on close are swallowed.
     */
    public static void closeStream(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    // ---- images and frame strips -------------------------------------------------------------

    private static Image loadImage(Hashtable cache, String path, int id) {
        // Lookup is per cache, so one id can name both an image and a separate frame strip.
        Integer key = new Integer(id);
        Object img = cache.get(key);
        if (img == null) {
            // When the file is absent, open returns null and createImage throws, which lands in
            // the catch below.
            InputStream in = open(path + id + ".png");
            try {
                img = Image.createImage(in);
            } catch (Exception e) {
                // Storing the key marks the id as failed, so getImage(7) with no /img/7.png
                // returns null now and on every later call without reopening the file;
                // releaseImage clears the mark for images.
                img = key;
            } finally {
                closeStream(in);
            }
            cache.put(key, img);
        }
        return img instanceof Image ? (Image) img : null;
    }

    public static Image getImage(int id) {
        // Negative ids return null without touching the cache.
        return id < 0 ? null : loadImage(images, "/img/", id);
    }

    public static Image getFrames(int id) {
        return id < 0 ? null : loadImage(frames, "/frames/", id);
    }

    // A table's row count, or an image's height.
    public static int getHeight(int id) {
        // Tables win. With /tab/3.txt holding 4 rows, getHeight(3) is 4 even if /img/3.png exists.
        // The lookup also caches NO_TABLE for ids that have no table.
        int[][] table = table(id);
        if (table != NO_TABLE) {
            return table.length;
        }
        Image img = getImage(id);
        return img == null ? 0 : img.getHeight();
    }

    public static int getWidth(int id) {
        Image img = getImage(id);
        return img == null ? 0 : img.getWidth();
    }

    public static void releaseImage(int id) {
        // Only the image cache is cleared; frame strips stay cached.
        images.remove(new Integer(id));
    }

    public static int getFrameCount(int id) {
        if (frameCounts == null) {
            // A missing index parses to NO_TABLE, and every strip then counts as one frame.
            frameCounts = parse(read("/frames/index.txt"));
        }
        for (int i = 0; i < frameCounts.length; i++) {
            // Rows with fewer than two cells are skipped, and the first matching row wins, so the
            // row 12 4 gives getFrameCount(12) = 4.
            if (frameCounts[i].length > 1 && frameCounts[i][0] == id) {
                return frameCounts[i][1];
            }
        }
        return 1;
    }

    public static int frameWidth(int id) {
        Image img = getFrames(id);
        // Integer division: a 100-pixel strip of 3 frames gives frames 33 wide.
        return img == null ? 0 : img.getWidth() / getFrameCount(id);
    }

    public static int frameHeight(int id) {
        Image img = getFrames(id);
        return img == null ? 0 : img.getHeight();
    }

    // ---- int tables --------------------------------------------------------------------------

    // The parts of the text between separator characters; empty parts are left out.
    public static String[] split(String text, String separators) {
        Vector parts = new Vector();
        // Each pass starts just past the separator that ended the last part, so split("a,,b", ",")
        // yields {"a", "b"}.
        for (int i = 0, j; i < text.length(); i = j + 1) {
            j = i;
            while (j < text.length() && separators.indexOf(text.charAt(j)) < 0) {
                j++;
            }
            if (j > i) {
                parts.addElement(text.substring(i, j));
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    // Rows of comma- or space-separated ints; # starts a comment; 0x marks hex.
    private static int[][] parse(byte[] data) {
        // Null data means the file was missing, reported as the shared NO_TABLE.
        if (data == null) {
            return NO_TABLE;
        }
        // Decoded with the platform default encoding.
        String[] lines = split(new String(data), "\n");
        Vector rows = new Vector();
        for (int l = 0; l < lines.length; l++) {
            int hash = lines[l].indexOf('#');
            // Lines left empty after the comment is cut add no row, so row numbers count only
            // lines with cells, and rows may differ in length.
            String[] cells = split(hash >= 0 ? lines[l].substring(0, hash) : lines[l], " \t\r,");
            if (cells.length > 0) {
                int[] row = new int[cells.length];
                for (int c = 0; c < row.length; c++) {
                    // A malformed cell throws NumberFormatException, which is not caught here.
                    row[c] = parseInt(cells[c]);
                }
                rows.addElement(row);
            }
        }
        int[][] table = new int[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    public static int parseInt(String s) {
        // The sign is split off first so it combines with hex: "-0x10" parses "10" in base 16 to
        // 16 and negates it to -16.
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1);
        }
        // Parsing as long lets hex cover all 32 bits: "0xFFFFFFFF" gives 4294967295, which the
        // cast turns into -1. Only the lowercase 0x prefix is recognised.
        long v = s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        return (int) (negative ? -v : v);
    }

    private static int[][] table(int id) {
        Integer key = new Integer(id);
        int[][] table = (int[][]) tables.get(key);
        if (table == null) {
            table = parse(read("/tab/" + id + ".txt"));
            // A missing table is cached as NO_TABLE, so later lookups skip the file.
            tables.put(key, table);
        }
        return table;
    }

    public static int getCell(int table, int row, int col) {
        int[][] t = table(table);
        // Out-of-range rows or columns, and missing tables, read as 0.
        if (row < 0 || row >= t.length || col < 0 || col >= t[row].length) {
            return 0;
        }
        return t[row][col];
    }

    public static void setCell(int table, int row, int col, int value) {
        int[][] t = table(table);
        // Rows out of range are ignored, so no new rows are ever added and NO_TABLE stays empty.
        if (row >= 0 && row < t.length && col >= 0) {
            if (col >= t[row].length) {
                // A short row is widened with zeros. A 2-cell row set at column 4 becomes 5 cells,
                // with columns 2 and 3 at 0.
                int[] wider = new int[col + 1];
                System.arraycopy(t[row], 0, wider, 0, t[row].length);
                t[row] = wider;
            }
            t[row][col] = value;
        }
    }

    // The first row whose column holds the value, or -1.
    public static int findRow(int table, int col, int value) {
        int[][] t = table(table);
        for (int r = 0; r < t.length; r++) {
            // Rows too short to have the column are skipped.
            if (col < t[r].length && t[r][col] == value) {
                return r;
            }
        }
        return -1;
    }

    public static int layoutValue(int layoutTable, int n) {
        // Layout values are the cells of row 0.
        return getCell(layoutTable, 0, n);
    }

    // Drops the cached table, so that it is read afresh, without the cells set since.
    public static void loadTable(int table) {
        tables.remove(new Integer(table));
    }

    // ---- raw data ----------------------------------------------------------------------------

    public static byte[] getBytes(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) bytes.get(key);
        if (data == null) {
            data = read("/bin/" + id);
            if (data == null) {
                // A missing resource is cached as an empty array, so callers never get null, and
                // isLoaded then reports true.
                data = new byte[0];
            }
            bytes.put(key, data);
        }
        return data;
    }

    public static boolean isLoaded(int id) {
        return bytes.containsKey(new Integer(id));
    }

    public static void unload(int id) {
        bytes.remove(new Integer(id));
    }

    // ---- the pack index: integrity and loading progress ---------------------------------------

    private static String[][] packIndex() {
        // Read once; a missing /pack.txt gives an empty index, and each line becomes one category
        // of paths split on spaces.
        if (pack == null) {
            byte[] data = read("/pack.txt");
            String[] lines = split(data == null ? "" : new String(data), "\n");
            pack = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                pack[i] = split(lines[i], " \r");
            }
        }
        return pack;
    }

    // True when each category of the pack holds exactly the expected number of resources present.
    public static boolean checkCounts(int[] expected) {
        String[][] index = packIndex();
        // Only the first expected.length categories are checked; extra lines in the pack are
        // ignored.
        if (index.length < expected.length) {
            return false;
        }
        for (int c = 0; c < expected.length; c++) {
            int present = 0;
            for (int i = 0; i < index[c].length; i++) {
                InputStream in = open(index[c][i]);
                if (in != null) {
                    present++;
                    closeStream(in);
                }
            }
            if (present != expected[c]) {
                return false;
            }
        }
        return true;
    }

    // Decodes the next few images of the pack, for the loading screen.
    public static void loadStep(int count) {
        // The preload list is built on the first call only, from every category in pack order.
        if (preload == null) {
            preload = new Vector();
            String[][] index = packIndex();
            for (int c = 0; c < index.length; c++) {
                for (int i = 0; i < index[c].length; i++) {
                    if (index[c][i].startsWith("/img/")) {
                        preload.addElement(index[c][i]);
                    }
                }
            }
        }
        for (; count > 0 && preloaded < preload.size(); count--) {
            String name = (String) preload.elementAt(preloaded++);
            // Strips the five characters of "/img/" and the four of ".png", so "/img/42.png"
            // decodes image 42 into the image cache for later getImage calls.
            getImage(Integer.parseInt(name.substring(5, name.length() - 4)));
        }
    }

    public static int loadTotal() {
        // Stays 0 until the first loadStep builds the list.
        return preload == null ? 0 : preload.size();
    }

    public static int loadDone() {
        return preloaded;
    }

    // ---- records -----------------------------------------------------------------------------

    public static void setRecordNames(String[] names) {
        // Indexed by slot; each name is one record store.
        recordNames = names;
    }

    public static int[] loadRecord(int slot) {
        RecordStore rs = null;
        try {
            // Opened without creating, so a store that does not exist throws and reads as null.
            rs = RecordStore.openRecordStore(recordNames[slot], false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (!e.hasNextElement()) {
                return null;
            }
            // Only the first record is read. It holds an int count followed by that many ints, as
            // saveRecord writes them.
            byte[] data = e.nextRecord();
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            int[] values = new int[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            // An empty array reads back as null, so saving {} looks the same as never saving.
            return values.length == 0 ? null : values;
        } catch (Exception e) {
            // Every failure, including an unknown slot or names not yet set, is reported as null.
            return null;
        } finally {
            close(rs);
        }
    }

    public static void saveRecord(int slot, int[] values) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] data = buf.toByteArray();
            // Created if absent. The first record is overwritten, otherwise one is added, so each
            // store keeps a single record.
            rs = RecordStore.openRecordStore(recordNames[slot], true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                rs.setRecord(e.nextRecordId(), data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /**
     * Unlike the other record methods, errors here reach the caller, for example when the store
     * does not exist.
     */
    public static void deleteRecord(int slot) throws Exception {
        RecordStore.deleteRecordStore(recordNames[slot]);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                // Errors on close are ignored.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
