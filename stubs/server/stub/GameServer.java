// The stand-in for the game server (not the real one): it speaks the client's wire format
// (game.play.GameEvent frames), keeps every account and table in memory, and runs each table
// with the client's own online.Dealer. Usage: java stub.GameServer <port>
package stub;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {
    // The cash stakes of the quick game's tables 0..6 (the client's table 188).
    static final long[] STAKES = {100, 250, 500, 1000, 2500, 5000, 10000};

    // Every request and every tick holds this lock.
    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<String, Account>();
    static final List<Table> tables = new ArrayList<Table>();
    static final List<Session> sessions = new ArrayList<Session>();

    private GameServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        for (int i = 0; i < 7; i++) {
            tables.add(cash(i));
        }
        tables.add(new Table(Table.SNG, 1, 100, 4, 8, 5, "Sit & Go 100"));
        tables.add(new Table(Table.SNG, 3, 500, 20, 8, 5, "Sit & Go 500"));
        tables.add(new Table(Table.SNG, 5, 2500, 100, 8, 5, "Sit & Go 2500"));
        tables.add(new Table(Table.TOURNAMENT, 4, 1000, 20, 5, 6, "Tournament 1000"));
        tables.add(new Table(Table.TOURNAMENT, 6, 5000, 100, 5, 6, "Tournament 5000"));

        Thread ticker = new Thread("ticker") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (LOCK) {
                        long now = System.currentTimeMillis();
                        for (Table t : new ArrayList<Table>(tables)) {
                            try {
                                t.tick(now);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                            if ((t.extra || t.kind == Table.PRIVATE) && t.empty()) {
                                tables.remove(t);
                            }
                        }
                    }
                }
            }
        };
        ticker.setDaemon(true);
        ticker.start();

        ServerSocket server = new ServerSocket(port);
        System.out.println("Stand-in game server on port " + port);
        while (true) {
            Socket socket = server.accept();
            Session s = new Session(socket);
            synchronized (LOCK) {
                sessions.add(s);
            }
            s.start();
        }
    }

    static Table cash(int theme) {
        long stake = STAKES[theme];
        return new Table(Table.CASH, theme, stake, stake / 20, 0, 4, "Table " + (theme + 1) + ", stakes " + stake);
    }

    // A cash table of those stakes with a free seat; a new one when all are full.
    static Table quickTable(int theme) {
        for (Table t : tables) {
            if (t.kind == Table.CASH && t.theme == theme && t.freeMask() != 0) {
                return t;
            }
        }
        Table t = cash(theme);
        t.extra = true;
        tables.add(t);
        return t;
    }

    static Account account(String name) {
        return name == null ? null : accounts.get(name.trim().toLowerCase());
    }

    // Every account, the richest first.
    static List<Account> ranking() {
        List<Account> all = new ArrayList<Account>(accounts.values());
        for (Account a : all) {
            a.milestones();
        }
        Collections.sort(all, (a, b) -> a.stats[0] != b.stats[0] ? Long.compare(b.stats[0], a.stats[0])
                : a.name.compareToIgnoreCase(b.name));
        return all;
    }

    static int online() {
        int n = 0;
        for (Session s : sessions) {
            n += s.acc == null ? 0 : 1;
        }
        return n;
    }
}
