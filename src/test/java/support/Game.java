package support;

import app.ui.GameScreen;
import core.Engine;
import game.play.Creature;
import game.play.ItemTable;

// Starts the program through its MIDlet in MicroEmulator, in this JVM, and drives its frames and
// keys from the test's thread.
public final class Game {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int CLEAR = -8;

    private static boolean booted;

    // Starts the MIDlet with the given JAD (the first start of this JVM picks it).
    public static GameScreen start(String jad) {
        // MicroEmulator boots once per JVM; later calls reuse it and ignore their jad argument.
        if (!booted) {
            booted = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "320", "240", "platform.midlet.GameMidlet", "--propertiesjad", jad});
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the screen to exist and run.
        while (screen() == null || !screen().isRunning()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            sleep(20);
        }
        // Stops the engine's own loop, so only the test thread runs frames, through frame().
        screen().stopLoop();
        return screen();
    }

    // Quits the program and starts it again; the records stay.
    public static GameScreen restart() {
        GameScreen old = screen();
        platform.midlet.Restart.program();
        // Waits for a new screen, not the old one still running; this wait has no time limit.
        while (screen() == old || !screen().isRunning()) {
            sleep(20);
        }
        screen().stopLoop();
        return screen();
    }

    public static GameScreen screen() {
        return (GameScreen) Engine.getInstance();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // One frame, 50 ms apart, painted as the engine's loop paints it.
    public static void frame() {
        // The 50 ms sleep lets the game's timers advance as they would between real frames.
        sleep(50);
        screen().frame();
        screen().repaint();
        screen().serviceRepaints();
    }

    public static void key(int code) {
        screen().keyPressed(code);
        // Two frames after each key let its effect settle before the next key.
        frame();
        frame();
    }

    public static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    // The local player's turn at the table, its options shown and nothing sent yet.
    public static boolean myTurn() {
        GameScreen s = screen();
        ItemTable t = s.getTurnState();
        // State 14, an action shown but not sent, on the local player's seat, with events being
        // received.
        return s.getState() == 14 && t.getActionInfo() != null && !t.isActionSent()
                && t.getCurrentSeat() == Creature.getLocal().getSeat() && s.canReceiveEvents();
    }

    // From the first start's splash through the language list, the intro and the sound question
    // to the main menu.
    public static GameScreen toMainMenu() {
        until(4, 15000);
        key(FIRE);
        until(64, 5000);
        key(FIRE);
        until(5, 5000);
        key(FIRE);
        until(6, 10000);
        return screen();
    }

    // Runs frames until the menu shows, or fails after the time given.
    public static void until(int menu, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (screen().currentMenu() != menu) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + menu + " did not show; menu " + screen().currentMenu()
                        + ", state " + screen().getState());
            }
            frame();
        }
        // Once the menu shows, its animation is skipped and one more frame runs, so the next key
        // reaches a settled menu.
        screen().skipAnimation();
        frame();
    }
}
