/*
 * Exercises the core services on an emulated device: record save, load and delete in Assets, text
 * wrapping, fitting and template filling in ResourceUtil, table lookups and reloads in Assets, and
 * the clip and colour stack of Canvas. setUp prepares MicroEmulator and loads language 0 before
 * any test, because fonts, texts and records depend on both. The tests share static texts, tables
 * and records, so the ones that change a table or add a text put it back before they end.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import core.graphics.Canvas;
import support.Emu;
import text.ResourceUtil;

public class ServicesTest {
    @BeforeClass
    public static void setUp() {
        Emu.device();
        ResourceUtil.loadLanguage(0);
    }

    @Test
    public void recordRoundTrip() throws Exception {
        Assets.setRecordNames(new String[] {"t_opt", "t_ver"});
        Assets.saveRecord(1, new int[] {3, -7, 65536});
        // The second save is shorter than the first and must replace it whole: the load gives {4,
        // 5}, with no 65536 left over from the first save.
        Assets.saveRecord(1, new int[] {4, 5});
        assertArrayEquals(new int[] {4, 5}, Assets.loadRecord(1));
        Assets.deleteRecord(1);
        // Once a record is deleted, loading it gives null rather than an empty array.
        assertNull(Assets.loadRecord(1));
    }

    @Test
    public void wrapTableBreaksAtSpacesAndNewlines() {
        int font = 6;
        ResourceUtil.setText(185, "one two three\nfour");
        // Text 164 sets the wrap width, so the first line of text 185 holds exactly "one two".
        ResourceUtil.setText(164, "one two");
        int width = ResourceUtil.textWidth(164, font);
        short[] wrap = ResourceUtil.wrapText(185, font, width);
        // The table starts with the line count, then gives a start and a length per line: "one
        // two" at 0 for 7, "three" at 8 for 5 (the space at 7 is dropped), and "four" at 14 for 4
        // (after the newline at 13).
        assertArrayEquals(new short[] {3, 0, 7, 8, 5, 14, 4}, wrap);
        assertEquals(3 * ResourceUtil.lineHeight(font), ResourceUtil.wrappedHeight(wrap, font));
        // The widest line is "one two", so the wrapped width equals the width measured for text
        // 164.
        assertEquals(width, ResourceUtil.getWrappedWidth(185, wrap, font));
        assertNull(ResourceUtil.wrapText(-1, font, width));
    }

    @Test
    public void fitTextKeepsFittingTextAndShortensTheRest() {
        ResourceUtil.setText(182, "Tournament table");
        int full = ResourceUtil.textWidth(182, 6);
        // Text that already fits keeps its own id, so no new entry is made.
        assertEquals(182, ResourceUtil.fitText(182, full, 6));
        int fitted = ResourceUtil.fitText(182, full / 2, 6);
        assertTrue(fitted != 182 && ResourceUtil.getText(fitted).endsWith("..."));
        assertTrue(ResourceUtil.textWidth(fitted, 6) <= full / 2);
        // The shortened copy is a separate entry. Removing it leaves the text table as it was, and
        // the id then reads as null.
        ResourceUtil.removeText(fitted);
        assertNull(ResourceUtil.getText(fitted));
    }

    @Test
    public void templateFillKeepsTheTemplate() {
        ResourceUtil.setValues(11, "Ann", "$ 20");
        assertTrue(ResourceUtil.getText(11).indexOf("Ann") >= 0 && ResourceUtil.getText(11).indexOf("$ 20") >= 0);
        // The second fill starts again from the template and not from the filled text, so "Ann" is
        // gone.
        ResourceUtil.setValues(11, "Bob", "$ 5");
        assertTrue(ResourceUtil.getText(11).indexOf("Bob") >= 0 && ResourceUtil.getText(11).indexOf("Ann") < 0);
    }

    @Test
    public void tableLookUpAndReload() {
        int rows = Assets.getHeight(188);
        assertEquals(7, rows);
        int stake = Assets.getCell(188, 3, 1);
        assertEquals(3, Assets.findRow(188, 1, stake));
        assertEquals(-1, Assets.findRow(188, 1, -12345));
        // setCell changes only the loaded table, so findRow now finds the new value in row 3.
        // loadTable then brings back the original stake.
        Assets.setCell(188, 3, 1, -12345);
        assertEquals(3, Assets.findRow(188, 1, -12345));
        Assets.loadTable(188);
        assertEquals(stake, Assets.getCell(188, 3, 1));
    }

    @Test
    public void clipRectNarrowsTheSavedClip() {
        Image img = Image.createImage(320, 240);
        Graphics g = img.getGraphics();
        Canvas c = new Canvas(320, 240);
        c.begin(g);
        c.saveClip();
        c.setClip(10, 10, 100, 100);
        c.saveClip();
        // clipRect intersects with the clip last saved, not with the current one. (0,0,50,50) with
        // the saved (10,10,100,100) gives (10,10,40,40). (60,60,100,100) then gives (60,60,50,50),
        // where intersecting with the current clip would leave nothing.
        c.clipRect(0, 0, 50, 50);
        assertClip(g, 10, 10, 40, 40);
        c.clipRect(60, 60, 100, 100);
        assertClip(g, 60, 60, 50, 50);
        // Each restoreClip goes back one save, first to the set clip, then to the full 320x240.
        c.restoreClip();
        assertClip(g, 10, 10, 100, 100);
        c.restoreClip();
        assertClip(g, 0, 0, 320, 240);
    }

    // Text is white at the start of each frame, and a colour set inside a save ends with it.
    @Test
    public void colourEndsWithItsSaveAndEachFrameStartsWhite() {
        Graphics g = Image.createImage(320, 240).getGraphics();
        Canvas c = new Canvas(320, 240);
        c.begin(g);
        c.saveClip();
        c.setColor(0xFFFFFF00);
        c.restoreClip();
        assertEquals(0xFFFFFF, g.getColor());
        c.setColor(0xFF009000);
        // begin sets white again even with no save open, so a colour set in one frame does not
        // carry into the next.
        c.begin(g);
        assertEquals(0xFFFFFF, g.getColor());
    }

    /**
     * All four clip values are compared as one array, so a failure shows the whole rectangle.
     */
    private static void assertClip(Graphics g, int x, int y, int w, int h) {
        assertArrayEquals(new int[] {x, y, w, h},
                new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }
}
