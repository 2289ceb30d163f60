package support;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

import game.play.GameEvent;
import game.play.ItemTable;
import online.GameHost;

// A second player for the online tests: it speaks the client's wire format to the stand-in.
public final class WireClient {
    private final Socket socket;
    private final DataOutputStream out;
    private final Vector events = new Vector();
    /**
     * -1 means not seated, and then the reader only stores events. Volatile because sit writes it
     * on the test thread while the reader thread reads it.
     */
    private volatile int seat = -1;

    public WireClient(String name) throws Exception {
        socket = new Socket("localhost", 17777);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        GameEvent e = GameEvent.read(in);
                        // Answers before storing, so the reply goes out even if no test ever
                        // awaits the event.
                        answer(e);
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
        // Blocks until the welcome arrives, running game frames meanwhile. Fails with an
        // AssertionError after 5 s.
        await(GameHost.MSG_WELCOME, 5000);
    }

    public void send(int type, int[] ints, String[] strings) throws Exception {
        new GameEvent(type, null, ints, null, strings).write(out);
    }

    // Sits at the seat and from now on plays it: checks, else folds, on its turns, and is ready
    // after each hand.
    public void sit(int at) throws Exception {
        send(GameHost.SEAT, new int[] {at}, null);
        seat = at;
    }

    private void answer(GameEvent e) throws Exception {
        if (seat >= 0 && e.getType() == 7 && e.getBytes()[0] == seat) {
            new GameEvent(GameHost.ACT, new byte[] {(byte) seat},
                    new int[] {ItemTable.hasOption(e.getInts(), 19) ? 19 : 31}, new long[] {0}, null).write(out);
        } else if (seat >= 0 && e.getType() == 19) {
            new GameEvent(GameHost.READY, new byte[] {(byte) seat}, null, null, null).write(out);
        }
    }

    public GameEvent await(int type, long ms) {
        return await(type, ms, true);
    }

    // The first event of the type received so far or within the time given, taken off the list;
    // the game runs its frames meanwhile, or, with frames false, stands still.
    public GameEvent await(int type, long ms, boolean frames) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                // Only the first match in arrival order is taken off the list. Other events stay
                // for later awaits.
                for (int i = 0; i < events.size(); i++) {
                    GameEvent e = (GameEvent) events.elementAt(i);
                    if (e.getType() == type) {
                        events.removeElementAt(i);
                        return e;
                    }
                }
            }
            if (frames) {
                Game.frame();
            } else {
                Game.sleep(50);
            }
        }
        // Fails the test with the type it waited for. Matching events that arrive later stay
        // stored.
        throw new AssertionError("no event " + type);
    }
}
