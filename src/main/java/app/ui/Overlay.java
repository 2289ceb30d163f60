package app.ui;

import core.graphics.Canvas;

// Dims what lies under a menu shown over the table.
public final class Overlay {
    private Overlay() {
    }

    public static void draw(Canvas canvas) {
        // Black at half alpha, so the fill is blended; the old colour is restored afterwards.
        int old = canvas.setColor(0x80000000);
        canvas.fillRect(0, 0, canvas.getBounds().getWidth(), canvas.getBounds().getHeight());
        canvas.setColor(old);
    }
}
