package platform.midlet;

import core.Engine;
import core.Screen;

// Ends the running program and starts its MIDlet again, as a new start of the phone's program.
public final class Restart {
    /**
     * Ends the current screen before a new MIDlet starts; the records are left as they are.
     */
    public static void program() {
        ((Screen) Engine.getInstance()).end();
        new GameMidlet().startApp();
    }
}
