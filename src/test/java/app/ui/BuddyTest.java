package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import online.GameHost;
import support.Game;
import support.WireClient;

public class BuddyTest {
    @Test
    public void aBuddyAddedByNameGetsTheInvitation() throws Exception {
        GameScreen s = OnlineTest.logIn("ivy");
        // A second client at a table, so the invitation sent at the end reaches it as message 29.
        WireClient max = new WireClient("max");
        max.send(GameHost.LIST, new int[] {0}, null);
        max.await(GameHost.MSG_ROOMS, 3000);
        max.send(GameHost.JOIN, new int[] {6}, null);
        max.await(22, 3000);

        // At a table: the options give the buddy list.
        OnlineTest.sitDown(s);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.FIRE);
        Game.until(20, 5000);
        // Two steps down from the options' first entry reach the buddy list, menu 33, which starts
        // empty.
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.until(33, 5000);
        assertEquals(0, s.getBuddyList().size());

        // Add a buddy by name: the name typed in the editor.
        Game.key(Game.FIRE);
        Game.until(48, 5000);

        // A name wider than the field, the caret moved back to its start: the end is cut so the
        // text stays in the field (image 28, 200 wide, from x 60), and the caret stands at the
        // text's left edge.
        for (int i = 0; i < 20; i++) {
            s.keyPressed('w');
            Game.frame();
        }
        Game.keys(Game.LEFT, 20);
        int[] seen = textAndCursor(s);
        // The field runs from x 60 and is 200 wide, so every text column must lie in 60 to 259.
        assertTrue("text from " + seen[0] + " to " + seen[1], seen[0] >= 60 && seen[1] < 260);
        // The cursor may stand up to 3 columns left of the text's first column.
        assertTrue("cursor at " + seen[2], seen[2] >= seen[0] - 3 && seen[2] <= seen[0]);
        // The left soft key leaves the editor; the list's first entry afterwards is "max", so the
        // long name is not added.
        Game.key(Game.SOFT_LEFT);
        Game.until(33, 5000);
        Game.key(Game.FIRE);
        Game.until(48, 5000);
        for (int i = 0; i < 3; i++) {
            s.keyPressed("max".charAt(i));
            Game.frame();
        }
        Game.key(Game.FIRE);
        Game.until(33, 5000);
        // The server's answer comes in over frames, so up to 40 frames are allowed before the name
        // is read.
        for (int i = 0; i < 40 && s.getBuddyList().size() == 0; i++) {
            Game.frame();
        }
        assertEquals("max", s.getBuddyList().getName(0));

        // The buddy's detail: invite.
        Game.key(Game.FIRE);
        Game.until(34, 5000);
        Game.key(Game.FIRE);
        // The invitation carries the inviter's name in capitals: "IVY" for "ivy".
        assertEquals("IVY", max.await(29, 5000).getStrings()[0]);
    }

    // The leftmost and rightmost text column and the cursor's column in the editor's field, from
    // a paint that shows the blinking cursor.
    private static int[] textAndCursor(GameScreen s) throws Exception {
        // paint is looked up on core.Engine and opened with setAccessible, since it cannot be
        // called from here.
        Method paint = core.Engine.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        int[] px = new int[320 * 240];
        // The cursor blinks, so up to 20 paints 150 ms apart are tried before giving up.
        for (int tries = 0; tries < 20; tries++) {
            Image img = Image.createImage(320, 240);
            paint.invoke(s, img.getGraphics());
            img.getRGB(px, 0, 320, 0, 0, 320, 240);
            int[] seen = {320, -1, -1};
            for (int i = 0; i < px.length && seen[2] < 0; i++) {
                // The first pixel of colour 0x888888, alpha masked off, is taken as the cursor;
                // its column is i % 320.
                if ((px[i] & 0xFFFFFF) == 0x888888) {
                    seen[2] = i % 320;
                    // The 16 rows from the start of the cursor's row are scanned, and every white
                    // pixel there counts as text.
                    for (int j = i - seen[2]; j < i - seen[2] + 320 * 16; j++) {
                        if ((px[j] & 0xFFFFFF) == 0xFFFFFF) {
                            seen[0] = Math.min(seen[0], j % 320);
                            seen[1] = Math.max(seen[1], j % 320);
                        }
                    }
                }
            }
            if (seen[2] >= 0) {
                return seen;
            }
            Game.sleep(150);
        }
        throw new AssertionError("no cursor");
    }
}
