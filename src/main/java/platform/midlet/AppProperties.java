package platform.midlet;

import javax.microedition.midlet.MIDlet;

// The attributes of the running MIDlet's JAD and manifest.
public final class AppProperties {
    private static MIDlet midlet;

    private AppProperties() {
    }

    static void init(MIDlet owner) {
        midlet = owner;
    }

    /**
     * Null until init has been called with the running MIDlet.
     */
    public static String get(String key) {
        return midlet == null ? null : midlet.getAppProperty(key);
    }
}
