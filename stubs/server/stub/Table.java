// The stand-in for the game server (not the real one): one table, run by the client's own
// online.Dealer, with AI bots on some seats, the human seats and the clients watching it.
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import game.play.Creature;
import game.play.GameEvent;
import game.play.ItemTable;
import online.Dealer;
import online.GameHost;

final class Table {
    static final int CASH = 1, SNG = 2, TOURNAMENT = 3, PRIVATE = 4;
    private static final String[] BOTS = {"Ada", "Ben", "Cleo", "Dan", "Eve", "Finn", "Gus", "Hana"};
    private static final int[] AVATARS = {132, 133, 134, 135, 136, 138, 140, 141};
    private static final int[] BOT_SEATS = {0, 2, 4, 6, 1, 5, 7, 3};
    private static final long TURN_MS = 30000, START_MS = 15000;

    final int kind, theme, bots;
    final long stake, bigBlind;
    private final int raiseEvery;
    final String title;
    boolean extra;
    Dealer dealer;
    final Session[] humans = new Session[Dealer.SEATS];
    private final String[] names = new String[Dealer.SEATS];
    final List<Session> watchers = new ArrayList<Session>();
    private final long[] deadline = new long[Dealer.SEATS];
    private final int[][] offered = new int[Dealer.SEATS][];
    private final boolean[] allIn = new boolean[Dealer.SEATS];
    boolean started;
    private long startAt;
    private boolean handOver;

    // The table's artwork 0..6, the cash buy-in or tournament entry, the bots it seats, and the
    // hands between blind rises (0: never).
    Table(int kind, int theme, long stake, long bigBlind, int raiseEvery, int bots, String title) {
        this.kind = kind;
        this.theme = theme;
        this.stake = stake;
        this.bigBlind = bigBlind;
        this.raiseEvery = raiseEvery;
        this.bots = bots;
        this.title = title;
        reset();
    }

    static boolean isBotName(String name) {
        return Arrays.asList(BOTS).contains(name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase());
    }

    boolean tournament() {
        return kind == SNG || kind == TOURNAMENT;
    }

    // A fresh dealer with fresh bots; the clients watching get the new table.
    private void reset() {
        dealer = new Dealer(theme, bigBlind / 2, bigBlind, raiseEvery);
        dealer.watch(true);
        Arrays.fill(names, null);
        Arrays.fill(deadline, 0);
        started = false;
        startAt = 0;
        fillBots();
        while (dealer.poll(-1) != null) {
        }
        for (Session w : new ArrayList<Session>(watchers)) {
            show(w);
        }
    }

    private void fillBots() {
        int count = Dealer.SEATS - Integer.bitCount(freeMask()) - humanCount();
        for (int i = 0; i < Dealer.SEATS && count < bots && Integer.bitCount(freeMask()) > (tournament() ? 0 : 2); i++) {
            int s = BOT_SEATS[i];
            if (names[s] == null) {
                int n = 0;
                while (Arrays.asList(names).contains(BOTS[n])) {
                    n++;
                }
                names[s] = BOTS[n];
                dealer.sit(s, BOTS[n], stake, AVATARS[n], false);
                count++;
            }
        }
    }

    private int humanCount() {
        return Dealer.SEATS - Collections.frequency(Arrays.asList(humans), null);
    }

    // Bit s set: seat s is free; 0 once a tournament plays.
    int freeMask() {
        int mask = 0;
        for (int s = 0; s < Dealer.SEATS; s++) {
            mask |= names[s] == null ? 1 << s : 0;
        }
        return tournament() && started ? 0 : mask;
    }

    boolean active() {
        return tournament() ? started : humanCount() > 0 || !watchers.isEmpty();
    }

    boolean empty() {
        return humanCount() == 0 && watchers.isEmpty();
    }

    String describe(boolean carousel) {
        int taken = Dealer.SEATS - Collections.frequency(Arrays.asList(names), null);
        if (tournament()) {
            return "Buy-in " + stake + ", " + taken + "/8 " + (started ? "playing" : "seated, open");
        }
        String blinds = "Blinds " + bigBlind / 2 + "/" + bigBlind;
        return carousel ? blinds + ", buy-in " + stake : blinds + ", " + taken + "/8 seated";
    }

    // The client watches: the snapshot (23, 21, 25s), then 22 so that it picks a seat.
    void show(Session w) {
        dispatch();
        dealer.watch(true);
        for (GameEvent e; (e = dealer.poll(-1)) != null; ) {
            w.send(fix(e));
        }
        if (!watchers.contains(w)) {
            watchers.add(w);
        }
        w.table = this;
        w.seat = -1;
        w.send(new GameEvent(22, null, new int[] {-1, freeMask()}, null, null));
    }

    void sit(Session h, int s) {
        if (s < 0 || s > 7 || names[s] != null || freeMask() == 0) {
            h.send(new GameEvent(22, null, new int[] {-1, freeMask()}, null, null));
            return;
        }
        Account a = h.acc;
        long buyIn = tournament() ? stake : Math.min(stake, a.bankroll);
        if (a.bankroll < buyIn || buyIn < (tournament() ? stake : bigBlind)) {
            watchers.remove(h);
            h.table = null;
            sendAway(h, "You need " + (tournament() ? stake : bigBlind) + " to sit here; you have "
                    + a.bankroll + ".");
            return;
        }
        a.bankroll -= buyIn;
        watchers.remove(h);
        humans[s] = h;
        names[s] = a.name;
        h.seat = s;
        dealer.sit(s, a.name, buyIn, (int) a.avatar, true);
        if (tournament() && startAt == 0) {
            startAt = System.currentTimeMillis() + START_MS;
            h.send(new GameEvent(GameHost.MSG_NOTICE, null, null, null, new String[] {title,
                    "The game starts in " + START_MS / 1000 + " seconds, or when the table is full."}));
        }
        started |= tournament() && freeMask() == 0;
        dispatch();
    }

    void act(int s, int option, long amount) {
        deadline[s] = 0;
        dealer.act(s, option, amount);
        dispatch();
    }

    // The seated client stands up; a cash stack goes back to the bankroll, a tournament stack is
    // kept only before the start.
    void stand(Session h) {
        int s = h.seat;
        if (!tournament() || !started) {
            h.acc.bankroll += dealer.getChips(s);
        }
        dealer.leave(s);
        humans[s] = null;
        names[s] = null;
        deadline[s] = 0;
        h.table = null;
        h.seat = -1;
        if (tournament() && !started && humanCount() == 0) {
            startAt = 0;
        }
        dispatch();
        broadcast(new GameEvent(2, new byte[] {(byte) s}, null, null, null));
        h.acc.milestones();
    }

    // The seated client stands up and is sent away.
    private void kick(Session h, String why) {
        stand(h);
        sendAway(h, why);
    }

    // Tells the client why, then makes it leave (event 28).
    private static void sendAway(Session h, String why) {
        h.send(new GameEvent(30, null, null, null, new String[] {why}));
        h.send(GameEvent.makeLeave(true));
    }

    void broadcast(GameEvent e) {
        for (Session h : humans) {
            if (h != null) {
                h.send(e);
            }
        }
        for (Session w : watchers) {
            w.send(e);
        }
    }

    void tick(long now) {
        if (!started && startAt > 0 && now >= startAt) {
            started = true;
        }
        if (!active()) {
            return;
        }
        dealer.step();
        dispatch();
        for (int s = 0; s < Dealer.SEATS; s++) {
            if (deadline[s] > 0 && now > deadline[s]) {
                act(s, ItemTable.hasOption(offered[s], 19) ? 19 : 31, 0);
            }
        }
        if (handOver) {
            handOver = false;
            afterHand();
        }
    }

    // Each human seat's events to its client, the observers' events to every watching client.
    void dispatch() {
        for (int s = 0; s < Dealer.SEATS; s++) {
            for (GameEvent e; humans[s] != null && (e = dealer.poll(s)) != null; ) {
                look(s, e);
                humans[s].send(fix(e));
            }
        }
        for (GameEvent e; (e = dealer.poll(-1)) != null; ) {
            handOver |= e.getType() == 31;
            for (Session w : watchers) {
                w.send(fix(e));
            }
        }
    }

    // What the server keeps from a human seat's events: its turn, its all-ins, its results.
    private void look(int s, GameEvent e) {
        int type = e.getType();
        int who = type == 7 || type == 9 || type == 10 ? e.getBytes()[0] : type >= 11 && type <= 13 ? (int) e.getLongs()[0] : -1;
        if (type == 7 && who == s) {
            deadline[s] = System.currentTimeMillis() + TURN_MS;
            offered[s] = e.getInts();
        } else if (who == s) {
            deadline[s] = 0;
            allIn[s] |= type == 13;
        } else if (type == 20) {
            allIn[s] = false;
        } else if (type == 19) {
            deadline[s] = 0;
            byte[] b = e.getBytes();
            for (int i = 0; i < b[0]; i++) {
                if (b[1 + 8 * i] == s) {
                    String label = e.getStrings()[2 * i + 1];
                    boolean shown = label != null && !label.equals("Folded");
                    int category = shown ? Creature.evaluate(Arrays.copyOfRange(b, 2 + 8 * i, 9 + 8 * i)) >> 20 : -1;
                    humans[s].acc.hand(Math.max(0, e.getLongs()[i]), category, allIn[s], kind == CASH ? theme : -1);
                }
            }
        }
    }

    // A human's profile (25) carries the appearance stored in the account.
    private GameEvent fix(GameEvent e) {
        int s = e.getType() == 25 ? e.getBytes()[0] : -1;
        if (s < 0 || s > 7 || humans[s] == null || humans[s].acc.look == null) {
            return e;
        }
        return new GameEvent(25, e.getBytes(), humans[s].acc.look, e.getLongs(), e.getStrings());
    }

    // After each hand: busted bots are gone, busted humans leave, a tournament ends with one
    // player left; cash tables get new bots.
    private void afterHand() {
        int alive = 0;
        for (int s = 0; s < Dealer.SEATS; s++) {
            if (names[s] != null && humans[s] == null && dealer.getChips(s) == 0) {
                names[s] = null;
                broadcast(new GameEvent(2, new byte[] {(byte) s}, null, null, null));
            }
            alive += names[s] != null && dealer.getChips(s) > 0 ? 1 : 0;
        }
        for (int s = 0; s < Dealer.SEATS; s++) {
            if (humans[s] != null && dealer.getChips(s) == 0) {
                kick(humans[s], tournament() ? "You finished " + place(alive + 1) + " at " + title + "."
                        : "You have no chips left at this table.");
            }
        }
        if (!tournament()) {
            fillBots();
            dispatch();
            return;
        }
        int winner = dealer.getWinner();
        if (winner >= 0 && humans[winner] != null) {
            Session h = humans[winner];
            long prize = dealer.getChips(winner);
            h.acc.bankroll += prize;
            h.acc.tournamentWon(kind == TOURNAMENT);
            kick(h, "You won " + title + " and " + prize + ".");
        }
        if (winner >= 0 || humanCount() == 0) {
            reset();
        }
    }

    private static String place(int n) {
        return n + (n == 1 ? "st" : n == 2 ? "nd" : n == 3 ? "rd" : "th");
    }
}
