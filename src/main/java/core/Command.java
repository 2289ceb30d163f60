package core;

// A menu command packs its type in the low 10 bits and its parameter above them.
public final class Command {
    private Command() {
    }

    public static int make(int type, int param) {
        // type must fit in 10 bits (0 to 1023); make(68, 3) gives 68 + 3 * 1024 = 3140.
        return type | param << 10;
    }

    public static int typeOf(int cmd) {
        return cmd & 0x3FF;
    }

    public static int paramOf(int cmd) {
        // An arithmetic shift, so a negative parameter comes back negative.
        return cmd >> 10;
    }
}
