/*
 * Subclasses supply step and render; the engine times frames, collects input and hands paint a
 * core Canvas. Key events arrive on the lcdui event thread and are ORed into keysPending under the
 * instance lock. Each frame swaps them into keysFrame and clears the pending set, so a press lands
 * in exactly one frame and step sees a stable set. The loop thread runs frame, repaint and
 * serviceRepaints, which waits for paint to finish, then sleeps out the rest of the frame. The
 * most recently constructed instance is what getInstance returns.
 */
package core;

import javax.microedition.lcdui.Graphics;

import core.graphics.Canvas;

// The lcdui canvas and the game loop: a thread runs a fixed number of frames a second, gathers
// the keys pressed since the last frame, steps the game and repaints.
public abstract class Engine extends javax.microedition.lcdui.Canvas implements Runnable {
    /**
     * Each mask is 1 shifted by the MIDP game action: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8
     * give 2, 4, 32, 64 and 256. The soft, back and other keys use bits 17 to 20, so no two masks
     * overlap.
     */
    public static final int KEY_UP = 1 << UP;
    public static final int KEY_DOWN = 1 << DOWN;
    public static final int KEY_LEFT = 1 << LEFT;
    public static final int KEY_RIGHT = 1 << RIGHT;
    public static final int KEY_FIRE = 1 << FIRE;
    public static final int KEY_SOFT_LEFT = 131072;
    public static final int KEY_SOFT_RIGHT = 262144;
    public static final int KEY_BACK = 524288;
    // Any other key, such as a letter or a digit.
    public static final int KEY_OTHER = 1048576;

    /**
     * At 50 ms a frame the loop runs at most 20 frames a second.
     */
    private static final int FRAME_MS = 50;

    private static Engine instance;

    private Thread thread;
    /**
     * Cleared by stopLoop on another thread and read by the loop thread, hence volatile.
     */
    private volatile boolean running;
    private int ticks;
    private long startTime;
    private long lastFrame;
    private int delta;
    /**
     * Written by key events and swapped into keysFrame once a frame; only keysFrame is read by the
     * queries.
     */
    private int keysPending;
    private int keysFrame;
    private Canvas canvas;

    protected Engine() {
        instance = this;
        // Full screen changes the size, which paint notices and answers with a new Canvas.
        setFullScreenMode(true);
    }

    public static Engine getInstance() {
        return instance;
    }

    public final synchronized void startLoop() {
        // The guard keeps a second loop thread from starting; startTime keeps its first value, so
        // currentTime also counts paused time.
        if (running) {
            return;
        }
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void stopLoop() {
        running = false;
        Thread t = thread;
        // No join when stopping from the loop thread itself, as that thread cannot end while it
        // waits on itself.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    public final boolean isRunning() {
        return running;
    }

    public final void run() {
        // Reset so the first delta after a restart does not include the paused time.
        lastFrame = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            // A frame that took 30 ms sleeps 20; one that took 70 still sleeps 5, so other threads
            // get time.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // Takes the keys pressed since the last frame and steps the game once.
    public final void frame() {
        long now = System.currentTimeMillis();
        // The real elapsed milliseconds, which may exceed FRAME_MS when frames overrun.
        delta = (int) (now - lastFrame);
        lastFrame = now;
        // The same lock as keyPressed and pressKey, so no press is lost between the copy and the
        // clear.
        synchronized (this) {
            keysFrame = keysPending;
            keysPending = 0;
        }
        ticks++;
        // A throwing step is printed and skipped so the loop keeps running.
        try {
            step();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // One frame of game logic.
    protected abstract void step();

    // Paints one frame.
    protected abstract void render(Canvas c);

    protected final void paint(Graphics g) {
        // Since the canvas bounds start at 0, 0, right and bottom are its width and height; a
        // change of screen size gets a new canvas.
        if (canvas == null || canvas.getBounds().right != getWidth() || canvas.getBounds().bottom != getHeight()) {
            canvas = new Canvas(getWidth(), getHeight());
        }
        canvas.begin(g);
        try {
            render(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final int tickCount() {
        return ticks;
    }

    // Milliseconds since the loop first started.
    public final long currentTime() {
        return System.currentTimeMillis() - startTime;
    }

    public final int frameDelta() {
        return delta;
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    protected int maskOf(int keyCode) {
        switch (keyCode) {
            // These key codes are mapped first; every other code goes through getGameAction.
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            case -8:
                return KEY_BACK;
            case -5:
                return KEY_FIRE;
            default:
                break;
        }
        int action = 0;
        try {
            // An invalid code throws, leaves action at 0 and so falls to KEY_OTHER, as do actions
            // such as GAME_A.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE
                ? 1 << action : KEY_OTHER;
    }

    public void keyPressed(int keyCode) {
        synchronized (this) {
            keysPending |= maskOf(keyCode);
        }
    }

    /**
     * Releases are not tracked; only presses count.
     */
    public void keyReleased(int keyCode) {
    }

    // Adds a key press to the next frame.
    public final synchronized void pressKey(int mask) {
        keysPending |= mask;
    }

    // Forgets the keys of this frame.
    public final void clearKeys() {
        // The pending set is untouched, so only later checks in this frame stop seeing the keys.
        keysFrame = 0;
    }

    public final boolean isKeyPressed(int mask) {
        return (keysFrame & mask) != 0;
    }

    public final boolean hasInput() {
        return keysFrame != 0;
    }

    public final boolean isFirePressed() {
        return isKeyPressed(KEY_FIRE);
    }

    public final boolean isUpPressed() {
        return isKeyPressed(KEY_UP);
    }

    public final boolean isDownPressed() {
        return isKeyPressed(KEY_DOWN);
    }

    public final boolean isLeftPressed() {
        return isKeyPressed(KEY_LEFT);
    }

    public final boolean isRightPressed() {
        return isKeyPressed(KEY_RIGHT);
    }

    public final boolean isBackPressed() {
        return isKeyPressed(KEY_BACK);
    }

    public final void repaintAll() {
        repaint();
    }

    protected final void showNotify() {
        // Both visibility changes go to the single overridable onFocusChange.
        onFocusChange(true);
    }

    protected final void hideNotify() {
        onFocusChange(false);
    }

    public void onFocusChange(boolean focused) {
    }

    public void onResume() {
    }
}
