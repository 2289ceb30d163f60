package core.math;

import java.util.Random;

// Fixed-point helpers: angles run 0..1023 for a full turn, and 1024 stands for 1.0.
public final class MathUtil {
    private static final int[] SINE = new int[257];
    private static final Random random = new Random();

    static {
        for (int i = 0; i <= 256; i++) {
            // Only a quarter turn is stored, rounded to nearest: SINE[0] is 0 and SINE[256] is
            // 1024. sin() mirrors it for the other three quarters.
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 512.0) * 1024.0 + 0.5);
        }
    }

    private MathUtil() {
    }

    public static int sin(int angle) {
        // Wraps any int into one turn, negatives too: -256 becomes 768, which gives -1024.
        angle &= 1023;
        if (angle <= 256) {
            return SINE[angle];
        }
        if (angle <= 512) {
            return SINE[512 - angle];
        }
        if (angle <= 768) {
            return -SINE[angle - 512];
        }
        return -SINE[1024 - angle];
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    // A random int in [0, n), or 0 when n is not positive.
    public static int random(int n) {
        return n > 0 ? (random.nextInt() & 0x7FFFFFFF) % n : 0;
    }

    // A random int in [min, max].
    public static int randomRange(int min, int max) {
        return max <= min ? min : min + random(max - min + 1);
    }
}
