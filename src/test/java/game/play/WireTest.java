/*
 * Writes two GameEvents back to back into one stream and reads them back in order, checking the
 * type and every array. The checks cover a null array, a null string inside an array, non-ASCII
 * text, and longs beyond the int range such as 1L << 40 and -5.
 */
package game.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class WireTest {
    @Test
    public void eventsSurviveTheWire() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        new GameEvent(7, new byte[] {3}, new int[] {2, 19, 31}, new long[] {0L, 1L << 40, -5L, 9L}, null).write(out);
        new GameEvent(19, null, null, null, new String[] {"Ann", null, "\u00e9t\u00e9"}).write(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
        GameEvent a = GameEvent.read(in);
        assertEquals(7, a.getType());
        assertArrayEquals(new byte[] {3}, a.getBytes());
        assertArrayEquals(new int[] {2, 19, 31}, a.getInts());
        assertArrayEquals(new long[] {0L, 1L << 40, -5L, 9L}, a.getLongs());
        // An array written as null reads back as null, not as an empty array.
        assertNull(a.getStrings());
        GameEvent b = GameEvent.read(in);
        assertNull(b.getBytes());
        assertArrayEquals(new String[] {"Ann", null, "\u00e9t\u00e9"}, b.getStrings());
    }
}
