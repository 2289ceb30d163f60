/*
 * Wraps the Graphics of one paint so resources are drawn by id: images and frame strips come from
 * Assets, text and fonts from ResourceUtil. begin must run at each paint before any other method,
 * since every method draws through the Graphics it stores. Clips are kept in absolute screen
 * coordinates, with translation added, so they stay right across translate calls. Translucent
 * fills are drawn as rows of one-pixel-high alpha images, cached for reuse.
 */
package core.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.Assets;
import core.Rect;
import text.ResourceUtil;

// Draws resources by id on an lcdui Graphics. Colours are ARGB; alpha 0 counts as opaque, and
// other alphas below 255 blend fills; text takes the current colour, white at the start of each
// frame. The clip nests: saveClip pushes it with the colour, restoreClip pops both.
public class Canvas {
    /**
     * The same values as the MIDP Graphics anchor constants, so anchors pass straight through.
     */
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int TOP = 16;
    private static final int BOTTOM = 32;

    private Graphics g;
    private final Rect bounds;
    /**
     * -1 is 0xFFFFFFFF, opaque white.
     */
    private int color = -1;
    private int font;
    /**
     * Four ints per saved level for 32 levels; depth counts ints, and the colour of a level sits
     * at depth / 4.
     */
    private final int[] clipStack = new int[4 * 32];
    private final int[] colorStack = new int[32];
    private int depth;
    /**
     * The current clip, in absolute screen coordinates.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    // The last few blend rows made, so that the fills of each frame reuse them.
    private final Image[] blendRows = new Image[4];
    /**
     * The colour of each cached row; blendNext picks the slot to replace next, round robin.
     */
    private final int[] blendColors = new int[4];
    private int blendNext;

    public Canvas(int width, int height) {
        bounds = new Rect(0, 0, width, height);
    }

    // Starts a frame on the given graphics, with the whole screen as the clip and white text.
    public final void begin(Graphics graphics) {
        g = graphics;
        // Undoes any translation left by the previous paint, so each frame starts at the screen
        // origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        depth = 0;
        setClip(0, 0, bounds.right, bounds.bottom);
        setColor(-1);
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final int setColor(int argb) {
        int old = color;
        color = argb;
        // Graphics takes only RGB; the alpha stays in color for fillRect to use.
        g.setColor(argb & 0xFFFFFF);
        return old;
    }

    public final int getColor() {
        return color;
    }

    public final void setFont(int fontId) {
        font = fontId;
    }

    public final int getFont() {
        return font;
    }

    public final void translate(int dx, int dy) {
        g.translate(dx, dy);
    }

    public final void fillRect(int x, int y, int w, int h) {
        int alpha = color >>> 24;
        // Alpha 128, as in 0x80000000, takes the blended path; 0 and 255 draw a plain fill.
        if (alpha == 0 || alpha == 255) {
            g.fillRect(x, y, w, h);
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        Image blendRow = null;
        for (int i = 0; i < blendRows.length && blendRow == null; i++) {
            // A row is reused only for the exact colour and width.
            if (blendRows[i] != null && blendColors[i] == color && blendRows[i].getWidth() == w) {
                blendRow = blendRows[i];
            }
        }
        if (blendRow == null) {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = color;
            }
            // processAlpha true keeps the alpha of each pixel when the row is drawn.
            blendRow = Image.createRGBImage(row, w, 1, true);
            blendRows[blendNext] = blendRow;
            blendColors[blendNext] = color;
            blendNext = (blendNext + 1) % blendRows.length;
        }
        for (int i = 0; i < h; i++) {
            // The area is filled by stamping the one-pixel row h times.
            g.drawImage(blendRow, x, y + i, TOP | LEFT);
        }
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawImage(int imageId, int x, int y, int anchor) {
        Image img = Assets.getImage(imageId);
        if (img != null) {
            g.drawImage(img, x, y, anchor == 0 ? TOP | LEFT : anchor);
        }
    }

    public final void drawTile(int imageId, int x, int y) {
        drawImage(imageId, x, y, TOP | LEFT);
    }

    public final void drawFrame(int spriteId, int x, int y, int frame) {
        drawFrameAnchored(spriteId, x, y, frame, TOP | LEFT);
    }

    public final void drawFrameAnchored(int spriteId, int x, int y, int frame, int anchor) {
        Image img = Assets.getFrames(spriteId);
        int count = Assets.getFrameCount(spriteId);
        // A missing strip or an out-of-range frame draws nothing.
        if (img == null || frame < 0 || frame >= count) {
            return;
        }
        int w = img.getWidth() / count;
        // Frames sit side by side: in a 120-pixel strip of 4 frames, each is 30 wide and frame 2
        // starts at x 60.
        g.drawRegion(img, frame * w, 0, w, img.getHeight(), 0, x, y, anchor);
    }

    // MIDP draws text at TOP, BOTTOM or BASELINE only, so a vertical centre is placed here.
    private int textAnchor(int anchor) {
        if ((anchor & (HCENTER | LEFT | RIGHT)) == 0) {
            // Without a horizontal part, text is left-aligned.
            anchor |= LEFT;
        }
        if ((anchor & (TOP | BOTTOM)) == 0) {
            // Without TOP or BOTTOM, VCENTER is swapped for TOP, since drawLine has already moved
            // y up.
            anchor = anchor & ~VCENTER | TOP;
        }
        return anchor;
    }

    private void drawLine(String s, int start, int length, int x, int y, int anchor) {
        // Set for every line, since the font id may change between calls.
        g.setFont(ResourceUtil.getFont(font));
        if ((anchor & VCENTER) != 0) {
            // With a line height of 16 and y 100, the text top lands at 92.
            y -= ResourceUtil.lineHeight(font) >> 1;
        }
        g.drawSubstring(s, start, length, x, y, textAnchor(anchor));
    }

    public final void drawText(int textId, int x, int y, int anchor) {
        String s = ResourceUtil.getText(textId);
        if (s != null) {
            drawLine(s, 0, s.length(), x, y, anchor);
        }
    }

    // Draws the lines of a wrap table; the vertical part of the anchor places the whole block.
    public final void drawWrapped(int textId, short[] wrap, int x, int y, int anchor) {
        String s = ResourceUtil.getText(textId);
        if (s == null) {
            return;
        }
        if (wrap == null) {
            drawText(textId, x, y, anchor);
            return;
        }
        int lineH = ResourceUtil.lineHeight(font);
        int height = wrap[0] * lineH;
        if ((anchor & BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & VCENTER) != 0) {
            y -= height >> 1;
        }
        // Each line keeps only the horizontal part and TOP, since the block is already placed.
        int lineAnchor = anchor & (HCENTER | LEFT | RIGHT) | TOP;
        for (int i = 0; i < wrap[0]; i++) {
            int start = wrap[1 + 2 * i];
            // End is clamped to the text length, and lines left empty are skipped but still take
            // their height.
            int end = Math.min(s.length(), start + wrap[2 + 2 * i]);
            if (start < end) {
                drawLine(s, start, end - start, x, y, lineAnchor);
            }
            y += lineH;
        }
    }

    // ---- clip --------------------------------------------------------------------------------

    public final void saveClip() {
        // Past 32 levels nothing is stored, yet depth still rises so save and restore stay paired.
        if (depth < clipStack.length) {
            clipStack[depth] = clipX;
            clipStack[depth + 1] = clipY;
            clipStack[depth + 2] = clipW;
            clipStack[depth + 3] = clipH;
            colorStack[depth >> 2] = color;
        }
        depth += 4;
    }

    public final void restoreClip() {
        // A restore with nothing saved is ignored.
        if (depth >= 4) {
            depth -= 4;
            if (depth < clipStack.length) {
                applyClip(clipStack[depth], clipStack[depth + 1], clipStack[depth + 2], clipStack[depth + 3]);
                setColor(colorStack[depth >> 2]);
            }
        }
    }

    private void applyClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        // Graphics wants the clip in translated coordinates, so the current translation is taken
        // off.
        g.setClip(x - g.getTranslateX(), y - g.getTranslateY(), w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        // The caller's translated coordinates are made absolute before storing.
        applyClip(x + g.getTranslateX(), y + g.getTranslateY(), w, h);
    }

    // Narrows the clip saved by the innermost saveClip to the rectangle, so that successive calls
    // inside one save clip side by side regions.
    public final void clipRect(int x, int y, int w, int h) {
        int sx = 0;
        int sy = 0;
        int sw = bounds.right;
        int sh = bounds.bottom;
        // With no save, or one too deep to be stored, the whole screen is the base.
        if (depth >= 4 && depth - 4 < clipStack.length) {
            sx = clipStack[depth - 4];
            sy = clipStack[depth - 3];
            sw = clipStack[depth - 2];
            sh = clipStack[depth - 1];
        }
        x += g.getTranslateX();
        y += g.getTranslateY();
        int left = Math.max(x, sx);
        int top = Math.max(y, sy);
        int right = Math.min(x + w, sx + sw);
        int bottom = Math.min(y + h, sy + sh);
        // The intersection, never negative. With the saved clip 0, 0, 100, 100 and no translation,
        // clipRect(80, 90, 40, 40) gives 80, 90, 20, 10.
        applyClip(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }
}
