/*
 * Mutable rectangle stored as four public edges, with its size worked out from them.
 */
package core;

// A rectangle with exclusive right and bottom edges.
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public final void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final int getWidth() {
        // Rect(2, 3, 10, 7) is 8 wide and 4 high; nothing keeps right at or past left.
        return right - left;
    }

    public final int getHeight() {
        return bottom - top;
    }
}
