// The stand-in for the game server (not the real one): one client connection, on its own thread,
// and the answer to each of the client's requests.
package stub;

import static online.GameHost.*;
import static stub.GameServer.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import game.play.GameEvent;

final class Session extends Thread {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    Account acc;
    Table table;
    int seat = -1;
    int presence;
    private String invitedBy;
    private List<Table> rooms = new ArrayList<Table>();
    private boolean quick;
    private List<Account> shownBuddies = new ArrayList<Account>();

    Session(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public void run() {
        try {
            while (true) {
                GameEvent e = GameEvent.read(in);
                synchronized (LOCK) {
                    try {
                        handle(e);
                    } catch (RuntimeException x) {
                        x.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // the client is gone
        } finally {
            synchronized (LOCK) {
                logout();
                sessions.remove(this);
            }
            close();
        }
    }

    void send(GameEvent e) {
        try {
            e.write(out);
        } catch (IOException x) {
            close();
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private void send(int type, String... s) {
        send(new GameEvent(type, null, null, null, s));
    }

    private static String str(GameEvent e, int i) {
        String[] s = e.getStrings();
        return s == null || i >= s.length || s[i] == null ? "" : s[i].trim();
    }

    private static int arg(GameEvent e, int i) {
        int[] v = e.getInts();
        return v == null || i >= v.length ? 0 : v[i];
    }

    private void handle(GameEvent e) {
        int type = e.getType();
        if (type == LOGIN || type == FORM && arg(e, 0) == 1) {
            login(str(e, 0));
            return;
        }
        if (type == LOGOUT) {
            close();
            return;
        }
        if (acc == null) {
            send(MSG_ERROR, "Please log in first.");
            loginForm();
            return;
        }
        if (type == FORM && arg(e, 0) == 2) {
            privateTable(str(e, 0));
        } else if (type == LIST) {
            list(arg(e, 0));
        } else if (type == JOIN) {
            int i = arg(e, 0);
            Table t = i >= 0 && i < rooms.size() ? rooms.get(i) : null;
            if (t == null || !tables.contains(t)) {
                send(MSG_ERROR, "That table is gone; please refresh the list.");
            } else {
                join(quick ? quickTable(t.theme) : t);
            }
        } else if (type == SEAT && table != null && seat < 0) {
            table.sit(this, arg(e, 0));
        } else if (type == SIT_IN && table != null) {
            send(new GameEvent(22, null, new int[] {seat, table.freeMask()}, null, null));
        } else if (type == READY && seat >= 0) {
            table.dealer.ready(seat);
        } else if (type == ACT && seat >= 0) {
            long[] v = e.getLongs();
            table.act(seat, arg(e, 0), v == null || v.length == 0 ? 0 : v[0]);
        } else if (type == LEAVE) {
            leaveTable();
            // the bankroll with the table's chips back
            send(new GameEvent(27, null, null, acc.statsEvent(), null));
        } else if (type == CHAT && table != null) {
            table.broadcast(chat(str(e, 0)));
        } else if (type == TELL) {
            int to = arg(e, 0);
            Session s = table != null && to >= 0 && to < 8 ? table.humans[to] : null;
            if (s != null && s != this) {
                s.send(chat(str(e, 0)));
            }
            send(chat(str(e, 0)));
        } else if (type == WHISPER) {
            Account b = account(str(e, 0));
            if (b == null || b.session == null) {
                send(MSG_ERROR, str(e, 0) + " is not online.");
            } else {
                b.session.send(chat(str(e, 1)));
            }
        } else if (type == BUDDY) {
            buddy(arg(e, 0), arg(e, 1), str(e, 0));
        } else if (type == SCORES) {
            scores(arg(e, 0), arg(e, 1), arg(e, 2), e.getStrings());
        } else if (type == PROFILE) {
            profile(e);
        } else if (type == ANSWER) {
            answer(e.getBytes() != null && e.getBytes()[0] == 1, str(e, 0));
        } else if (type == PRESENCE) {
            presence = arg(e, 0);
        }
    }

    private GameEvent chat(String text) {
        return new GameEvent(MSG_CHAT, null, null, null, new String[] {acc.name, text});
    }

    private void loginForm() {
        send(new GameEvent(MSG_FORM, null, new int[] {1}, null, new String[] {"Log in", "Name", ""}));
    }

    private void login(String name) {
        if (name.length() == 0) {
            loginForm();
            return;
        }
        Account a = account(name);
        if (!name.matches("[A-Za-z0-9]{1,12}")) {
            send(MSG_ERROR, "A name is 1 to 12 letters or digits.");
            loginForm();
            return;
        }
        if (a != null && a.session != null && a.session != this || Table.isBotName(name)) {
            send(MSG_ERROR, "The name " + name + " is in use.");
            loginForm();
            return;
        }
        if (acc != null && acc != a) {
            logout();
        }
        if (a == null) {
            a = new Account(name);
            accounts.put(name.toLowerCase(), a);
        }
        acc = a;
        a.session = this;
        send(new GameEvent(MSG_WELCOME, null, null, new long[] {a.bankroll}, new String[] {a.name}));
        if (a.look != null) {
            send(profileEvent(-1));
        }
        int running = 0;
        for (Table t : tables) {
            running += t.active() ? 1 : 0;
        }
        send(MSG_NOTICE, "Welcome, " + a.name, "Players online: " + online() + ". Tables running: " + running
                + " of " + tables.size() + ".");
        for (Session s : sessions) {
            if (s != this && s.acc != null && s.acc.buddies.contains(a.name)) {
                s.send(MSG_NOTICE, "Buddies", a.name + " is online.");
            }
        }
    }

    private void logout() {
        leaveTable();
        if (acc != null) {
            acc.session = null;
            acc = null;
        }
    }

    private GameEvent profileEvent(int at) {
        return new GameEvent(25, new byte[] {(byte) at}, acc.look, new long[] {acc.avatar}, new String[] {acc.name});
    }

    // 2: the stats (27); 5: the appearance and avatar uploaded, echoed (25); 6: 25 and the
    // editor (33).
    private void profile(GameEvent e) {
        int what = arg(e, 0);
        if (what == 2) {
            send(new GameEvent(27, null, null, acc.statsEvent(), null));
        } else if (what == 5) {
            int[] v = e.getInts();
            if (v.length >= 8) {
                acc.look = Arrays.copyOfRange(v, 1, 8);
            }
            if (e.getLongs() != null && e.getLongs().length > 0) {
                acc.avatar = e.getLongs()[0];
            }
            send(profileEvent(-1));
        } else if (what == 6) {
            send(profileEvent(-1));
            send(new GameEvent(33, null, null, null, null));
        }
    }

    // 0 the quick game's 7 stakes (a carousel), 1 the cash tables, 2 sit & go, 3 tournaments,
    // 4 the private table's form.
    private void list(int kind) {
        if (kind == 4) {
            privateForm();
            return;
        }
        rooms = new ArrayList<Table>();
        for (Table t : tables) {
            if (kind == 0 ? t.kind == Table.CASH && !t.extra : kind == 1 ? t.kind == Table.CASH : t.kind == kind) {
                rooms.add(t);
            }
        }
        Collections.sort(rooms, (a, b) -> a.theme - b.theme);
        quick = kind == 0;
        String[] s = new String[3 * rooms.size()];
        for (int i = 0; i < rooms.size(); i++) {
            Table t = rooms.get(i);
            s[3 * i] = quick ? "Stakes " + t.stake : t.title;
            s[3 * i + 1] = t.describe(quick);
            s[3 * i + 2] = quick ? String.valueOf(t.theme) : null;
        }
        send(new GameEvent(MSG_ROOMS, null, new int[] {kind, quick ? 1 : 0, 0}, null, s));
    }

    private void privateForm() {
        send(new GameEvent(MSG_FORM, null, new int[] {2}, null,
                new String[] {"Private table", "Table name", ""}));
    }

    // Joins the private table of that name, made on first use.
    private void privateTable(String name) {
        if (name.length() == 0 || name.length() > 12) {
            send(MSG_ERROR, "A table name is 1 to 12 characters.");
            privateForm();
            return;
        }
        for (Table t : tables) {
            if (t.kind == Table.PRIVATE && t.title.equalsIgnoreCase(name)) {
                join(t);
                return;
            }
        }
        Table t = new Table(Table.PRIVATE, 2, STAKES[2], STAKES[2] / 20, 0, 3, name);
        tables.add(t);
        join(t);
    }

    private void join(Table t) {
        if (table == t && seat >= 0) {
            send(MSG_ERROR, "You sit at that table.");
            return;
        }
        if (table != t) {
            leaveTable();
        }
        t.show(this);
    }

    private void leaveTable() {
        if (table != null && seat >= 0) {
            table.stand(this);
        } else if (table != null) {
            table.watchers.remove(this);
        }
        table = null;
        seat = -1;
    }

    private static boolean joinable(Account b) {
        return b.session != null && b.session.table != null && b.session.table.freeMask() != 0;
    }

    // 0 list, 1 add, 2 remove, 3 join the buddy's table, 4 invite the buddy, 5 filter: 0 all,
    // 1 online, 2 offline.
    private void buddy(int op, int arg, String name) {
        Account b = arg >= 0 && arg < shownBuddies.size() ? shownBuddies.get(arg) : null;
        if (op == 1) {
            Account a = account(name);
            if (a == null || a == acc) {
                send(MSG_ERROR, a == null ? "There is no player " + name + "." : "You cannot add yourself.");
            } else if (!acc.buddies.contains(a.name)) {
                acc.buddies.add(a.name);
            }
        } else if (op == 2 && b != null) {
            acc.buddies.remove(b.name);
        } else if (op == 3) {
            if (b != null && joinable(b)) {
                join(b.session.table);
            } else {
                send(MSG_ERROR, "There is no table to join.");
            }
            return;
        } else if (op == 4) {
            if (b == null || b.session == null || table == null) {
                send(MSG_ERROR, table == null ? "Sit at a table first." : "Your buddy is not online.");
            } else {
                b.session.invitedBy = acc.name;
                b.session.send(new GameEvent(29, null, null, null, new String[] {acc.name}));
            }
            return;
        } else if (op == 5) {
            acc.filter = Math.max(0, Math.min(2, arg));
        }
        buddies();
    }

    private void buddies() {
        List<Account> list = new ArrayList<Account>();
        for (String n : acc.buddies) {
            Account a = account(n);
            if (acc.filter == 0 || acc.filter == (a.session != null ? 1 : 2)) {
                list.add(a);
            }
        }
        Collections.sort(list, (a, b) -> a.name.compareToIgnoreCase(b.name));
        shownBuddies = list;
        String[] names = new String[list.size()];
        int[] v = new int[2 * list.size()];
        for (int i = 0; i < names.length; i++) {
            Account a = list.get(i);
            names[i] = a.name;
            v[2 * i] = joinable(a) ? 1 : 0;
            v[2 * i + 1] = a.session != null ? 1 : 0;
        }
        send(new GameEvent(26, null, v, null, names));
    }

    private void answer(boolean accept, String inviter) {
        Account a = account(inviter);
        if (a == null || !a.name.equals(invitedBy)) {
            return;
        }
        invitedBy = null;
        if (a.session == null || a.session.table == null) {
            send(MSG_ERROR, a.name + " has left the table.");
            return;
        }
        a.session.send(MSG_NOTICE, "Buddies", acc.name + (accept ? " accepted" : " declined") + " your invitation.");
        if (accept) {
            join(a.session.table);
        }
    }

    // 35 (rank and worth), then 36: 1 the ten biggest pots won, 2 the top a, 3 a above and b
    // below the player, 4 the named players and the player; 3 and 4 with ranks.
    private void scores(int mode, int a, int b, String[] names) {
        List<Account> all = ranking();
        int me = all.indexOf(acc);
        send(new GameEvent(35, null, new int[] {me + 1}, new long[] {acc.stats[0]}, null));
        List<Account> shown = new ArrayList<Account>();
        if (mode == 1) {
            shown.addAll(all);
            Collections.sort(shown, (x, y) -> Long.compare(y.stats[11], x.stats[11]));
            shown = shown.subList(0, Math.min(10, shown.size()));
        } else if (mode == 2) {
            shown = all.subList(0, Math.min(a > 0 ? a : 10, all.size()));
        } else if (mode == 3) {
            shown = all.subList(Math.max(0, me - a), Math.min(all.size(), me + b + 1));
        } else if (mode == 4) {
            for (Account x : all) {
                if (x == acc || names != null && Arrays.asList(names).contains(x.name)) {
                    shown.add(x);
                }
            }
        }
        String[] s = new String[shown.size()];
        long[] v = new long[s.length];
        int[] r = mode >= 3 ? new int[s.length] : null;
        for (int i = 0; i < s.length; i++) {
            Account x = shown.get(i);
            s[i] = x.name;
            v[i] = mode == 1 ? x.stats[11] : x.stats[0];
            if (r != null) {
                r[i] = all.indexOf(x) + 1;
            }
        }
        send(new GameEvent(36, null, r, v, s));
    }
}
