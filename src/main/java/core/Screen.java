package core;

import javax.microedition.midlet.MIDlet;

// What the MIDlet runs: it starts, pauses, resumes and ends the screen.
public abstract class Screen extends Engine {
    private MIDlet midlet;
    private boolean paused;

    public final void start(MIDlet owner) {
        midlet = owner;
        startLoop();
    }

    public final void pause() {
        // resume starts the loop again only after a pause.
        paused = true;
        stopLoop();
        onFocusChange(false);
    }

    public final void resume() {
        if (paused) {
            paused = false;
            startLoop();
            onResume();
        }
    }

    // Clean-up before the program ends.
    protected void destroy() {
    }

    public final void end() {
        // The loop stops before destroy, so clean-up does not run alongside a frame.
        stopLoop();
        destroy();
    }

    // Ends the program.
    public final void quit() {
        end();
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    public final boolean openUrl(String url) {
        try {
            // MIDP's platformRequest returns true when the MIDlet must exit before the request is
            // carried out; that value is passed on.
            return midlet != null && midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }
}
