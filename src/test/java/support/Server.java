package support;

// Runs the game server's stand-in in this JVM on the port the test JADs name.
public final class Server {
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        // Set before the thread starts, so later calls never start a second server on the same
        // port.
        started = true;
        Thread t = new Thread() {
            public void run() {
                try {
                    stub.GameServer.main(new String[] {"17777"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        // Nothing signals that the port is listening, so callers wait a fixed 300 ms before
        // connecting.
        Game.sleep(300);
    }
}
