package game.play;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// One event from the server or the offline dealer: a type and up to four payload arrays, any of
// them null.
public final class GameEvent {
    private final byte type;
    private final byte[] bytes;
    private final int[] ints;
    private final long[] longs;
    private final String[] strings;

    public GameEvent(int type, byte[] bytes, int[] ints, long[] longs, String[] strings) {
        // The type is kept as a byte, so values above 127 come back negative from getType().
        this.type = (byte) type;
        this.bytes = bytes;
        this.ints = ints;
        this.longs = longs;
        this.strings = strings;
    }

    // A forced leave (type 28) with param 0 or 1; queued locally, it makes the client leave the
    // table, and a host that sees it in its queue ends the offline game.
    public static GameEvent makeLeave(boolean stayConnected) {
        return new GameEvent(28, new byte[]{(byte) (stayConnected ? 1 : 0)}, null, null, null);
    }

    public byte getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int[] getInts() {
        return ints;
    }

    public long[] getLongs() {
        return longs;
    }

    public String[] getStrings() {
        return strings;
    }

    // The wire format: a length-prefixed frame holding the type, then each array as a count
    // (-1 for null) and its elements.
    public void write(DataOutputStream out) throws IOException {
        // The frame is built first so that its length can be written ahead of it.
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeByte(type);
        d.writeInt(bytes == null ? -1 : bytes.length);
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            d.writeByte(bytes[i]);
        }
        d.writeInt(ints == null ? -1 : ints.length);
        for (int i = 0; ints != null && i < ints.length; i++) {
            d.writeInt(ints[i]);
        }
        d.writeInt(longs == null ? -1 : longs.length);
        for (int i = 0; longs != null && i < longs.length; i++) {
            d.writeLong(longs[i]);
        }
        d.writeInt(strings == null ? -1 : strings.length);
        for (int i = 0; strings != null && i < strings.length; i++) {
            // A null string goes out as false plus an empty string, so read() can restore the
            // null. writeUTF fails for strings over 65535 encoded bytes.
            d.writeBoolean(strings[i] != null);
            d.writeUTF(strings[i] == null ? "" : strings[i]);
        }
        byte[] frame = buf.toByteArray();
        // Length and frame go out under the stream's lock, so two threads writing to the same
        // stream cannot interleave their frames.
        synchronized (out) {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    public static GameEvent read(DataInputStream in) throws IOException {
        // The frame length is skipped; the fields carry their own counts.
        in.readInt();
        int type = in.readByte();
        int n = in.readInt();
        // A negative count (-1) reads as null, and the loop then runs zero times.
        byte[] b = n < 0 ? null : new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = in.readByte();
        }
        n = in.readInt();
        int[] ints = n < 0 ? null : new int[n];
        for (int i = 0; i < n; i++) {
            ints[i] = in.readInt();
        }
        n = in.readInt();
        long[] longs = n < 0 ? null : new long[n];
        for (int i = 0; i < n; i++) {
            longs[i] = in.readLong();
        }
        n = in.readInt();
        String[] strings = n < 0 ? null : new String[n];
        for (int i = 0; i < n; i++) {
            boolean present = in.readBoolean();
            String s = in.readUTF();
            strings[i] = present ? s : null;
        }
        return new GameEvent(type, b, ints, longs, strings);
    }
}
