package support;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

import game.play.GameEvent;
import online.GameHost;

// A second player for the online tests: it speaks the client's wire format to the stand-in.
public final class WireClient {
    private final Socket socket;
    private final DataOutputStream out;
    private final Vector events = new Vector();

    public WireClient(String name) throws Exception {
        socket = new Socket("localhost", 17777);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        GameEvent e = GameEvent.read(in);
                        synchronized (events) {
                            events.addElement(e);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        send(GameHost.LOGIN, null, new String[] {name});
        await(GameHost.MSG_WELCOME, 5000);
    }

    public void send(int type, int[] ints, String[] strings) throws Exception {
        new GameEvent(type, null, ints, null, strings).write(out);
    }

    // The first event of the type received so far or within the time given, taken off the list.
    public GameEvent await(int type, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (int i = 0; i < events.size(); i++) {
                    GameEvent e = (GameEvent) events.elementAt(i);
                    if (e.getType() == type) {
                        events.removeElementAt(i);
                        return e;
                    }
                }
            }
            Game.frame();
        }
        throw new AssertionError("no event " + type);
    }
}
