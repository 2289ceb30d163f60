package platform.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.ui.GameScreen;
import core.Screen;

// The start: shows the game's screen and hands the MIDlet's pause, resume and end on to it.
public class GameMidlet extends MIDlet {
    private Screen screen;

    protected void startApp() {
        // startApp runs again after every pause. The session is built only on the first call;
        // later calls show it again and resume it.
        if (screen == null) {
            // Set before the session is created, so properties can be read from then on.
            AppProperties.init(this);
            screen = GameScreen.createSession();
            Display.getDisplay(this).setCurrent(screen);
            screen.start(this);
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.resume();
        }
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.end();
        }
    }
}
