package game.play;

// One event from the server or the offline dealer: a type and up to four payload arrays, any of
// them null.
public final class GameEvent {
    private final byte type;
    private final byte[] bytes;
    private final int[] ints;
    private final long[] longs;
    private final String[] strings;

    public GameEvent(int type, byte[] bytes, int[] ints, long[] longs, String[] strings) {
        this.type = (byte) type;
        this.bytes = bytes;
        this.ints = ints;
        this.longs = longs;
        this.strings = strings;
    }

    // A forced leave (type 28) with param 0 or 1; queued locally, it makes the client leave the
    // table, and a host that sees it in its queue ends the offline game.
    public static GameEvent makeRequest(boolean flag) {
        return new GameEvent(28, new byte[]{(byte) (flag ? 1 : 0)}, null, null, null);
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
}
