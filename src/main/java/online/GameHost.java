package online;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import app.ui.GameScreen;
import app.ui.TourProgress;
import core.Assets;
import game.play.Creature;
import game.play.GameEvent;
import game.play.ItemTable;
import platform.midlet.AppProperties;
import text.ResourceUtil;

// The session: the connection to the game server, or, offline, a table run by the Dealer inside
// the client. Both feed the same GameEvents to the screen through the queue.
//
// The server speaks GameEvents (GameEvent.write/read) over the socket the JAD names in
// "Game-Server". The client sends the requests below; the server answers with table events 1..36
// (26 also carries the buddy list, 35 the rank, 36 the scores) and the lobby messages 90..95.
public final class GameHost {
    public static final int LOGIN = 64;       // S [name]: "" asks for the login form
    public static final int FORM = 65;        // I [form id], S [field values]
    public static final int LIST = 66;        // I [list kind: 0 quick, 1 rooms, 2 sit & go, 3 tournaments, 4 private]
    public static final int JOIN = 67;        // I [room index]
    public static final int SEAT = 68;        // I [seat]
    public static final int READY = 69;       // B [seat]
    public static final int ACT = 70;         // B [seat], I [option 19 check, 20 call, 21 raise, 22 all-in, 31 fold], L [amount]
    public static final int LEAVE = 71;       // B [1: the player left, 0: the server's kick]
    public static final int CHAT = 72;        // S [text]
    public static final int TELL = 73;        // I [player id], S [text]
    public static final int WHISPER = 74;     // S [buddy name, text]
    public static final int BUDDY = 75;       // I [op: 0 list, 1 add, 2 remove, 3 join, 4 invite, 5 filter, arg], S [name]
    public static final int SCORES = 76;      // I [mode: 1 high, 2 top n, 3 rankings, 4 buddies, a, b], S [names]
    public static final int PROFILE = 77;     // I [2 stats, 5 upload, 6 fetch for editing, appearance...], L [avatar]
    public static final int ANSWER = 78;      // B [1 accept, 0 decline] an invitation
    public static final int SIT_IN = 79;
    public static final int PRESENCE = 80;    // I [code]
    public static final int LOGOUT = 81;
    public static final int MSG_FORM = 90;    // I [form id], S [title, label0, default0, label1, default1...]
    public static final int MSG_WELCOME = 91; // S [nickname], L [bankroll]
    public static final int MSG_ROOMS = 92;   // I [kind, owner, editable], S [name, description, locnum or null]...
    public static final int MSG_CHAT = 93;    // S [name, text]
    public static final int MSG_NOTICE = 94;  // S [heading, body]
    public static final int MSG_ERROR = 95;   // S [message]

    private static final int LOCAL_SEAT = 3;
    private static final int CANNOT_CONNECT = 579;
    private static final int CONNECTION_LOST = 580;
    private static final long TURN_MS = 20000L;
    private static final long RESULTS_MS = 10000L;
    // Milliseconds between offline table events, by speed option: slow, normal, fast.
    private static final int[] PACE = {900, 500, 200};

    private static GameHost instance;
    /**
     * Static, so it is shared by every host; createTournament and leaveGame clear it.
     */
    private static final Vector queue = new Vector();
    private static boolean autoConnect;

    private final GameScreen screen;
    private final Lobby lobby;
    private final BuddyList buddies;
    private final Tournament tournament = new Tournament();
    private final Vector notices = new Vector();
    private final Vector received = new Vector();

    private boolean online;
    private boolean saveEnabled;
    private StreamConnection connection;
    private DataOutputStream out;
    /**
     * Written on the connection thread and read on the game's thread.
     */
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile String failure;
    private boolean joining;
    private boolean leaving;
    private boolean atTable;
    private boolean tournamentTable;
    private int state;
    private boolean busy;
    private long turnDeadline;
    private long resultsDeadline;
    private boolean readySent;

    private Dealer dealer;
    private int pace;
    private long holdUntil;
    private boolean fastForward;
    private boolean handEnded;
    // A hand's end (31) is queued: the dealer waits until the screen has taken it.
    private boolean endQueued;

    public GameHost(GameScreen screen) {
        this.screen = screen;
        // Set by each new host and cleared by shutdown(), after which getInstance() returns null.
        instance = this;
        lobby = new Lobby(this);
        buddies = new BuddyList();
    }

    public static GameHost getInstance() {
        return instance;
    }

    // Adds an event for the screen, ahead of what the table sends.
    public static void queue(GameEvent event) {
        queue.insertElementAt(event, 0);
    }

    public static void resetQueue() {
        queue.removeAllElements();
    }

    public static void setAutoConnect(boolean on) {
        autoConnect = on;
    }

    public Lobby getLobby() {
        return lobby;
    }

    public BuddyList getBuddyList() {
        return buddies;
    }

    public Tournament getTournament() {
        return tournament;
    }

    // ---- connection --------------------------------------------------------------------------

    public boolean hasCredentials() {
        return storedName() != null;
    }

    private static String storedName() {
        // Record 2 holds one int per character of the name. With no record there is no stored
        // login.
        int[] codes = Assets.loadRecord(2);
        if (codes == null) {
            return null;
        }
        char[] chars = new char[codes.length];
        for (int i = 0; i < codes.length; i++) {
            chars[i] = (char) codes[i];
        }
        return new String(chars);
    }

    // Logs in with the stored name.
    public void connect() {
        open(storedName());
    }

    // Asks the server for its login form.
    public void startLogin() {
        open("");
    }

    private void open(String name) {
        if (connected) {
            send(new GameEvent(LOGIN, null, null, null, new String[] {name}));
            return;
        }
        // A connect already in progress will send its own login, so a second request is dropped
        // along with its name.
        if (connecting) {
            return;
        }
        connecting = true;
        failure = null;
        final String login = name;
        new Thread() {
            public void run() {
                try {
                    StreamConnection c = (StreamConnection) Connector.open(AppProperties.get("Game-Server"));
                    DataInputStream in = c.openDataInputStream();
                    // connection and out are set before connected, and connected before the login:
                    // send() does nothing until both are true.
                    connection = c;
                    out = c.openDataOutputStream();
                    connected = true;
                    connecting = false;
                    send(new GameEvent(LOGIN, null, null, null, new String[] {login}));
                    // Blocks this thread, reading until the connection ends.
                    read(in);
                } catch (Exception e) {
                    connecting = false;
                    failure = ResourceUtil.getText(CANNOT_CONNECT);
                }
            }
        }.start();
    }

    private void read(DataInputStream in) {
        try {
            while (connected) {
                GameEvent e = GameEvent.read(in);
                synchronized (received) {
                    received.addElement(e);
                }
            }
        } catch (Exception e) {
            // When connected is already false, disconnect() closed the stream on purpose, so no
            // error is shown.
            if (connected) {
                failure = ResourceUtil.getText(CONNECTION_LOST);
            }
        }
        connected = false;
    }

    void send(GameEvent e) {
        // Copied once, as out is set on the connection thread.
        DataOutputStream o = out;
        if (o == null || !connected) {
            return;
        }
        try {
            e.write(o);
        } catch (Exception x) {
            // handleMessages shows this and disconnects on the next poll.
            failure = ResourceUtil.getText(CONNECTION_LOST);
            connected = false;
        }
    }

    public void disconnect() {
        // Streams are closed only if a connection was made. Clearing connected first makes the
        // reader's resulting exception silent.
        boolean was = connected;
        connected = false;
        joining = false;
        leaving = false;
        connecting = false;
        busy = false;
        atTable = false;
        try {
            if (was) {
                out.close();
                connection.close();
            }
        } catch (Exception e) {
        }
        // Runs even with no connection, so the lobby is reset on every call.
        lobby.onDisconnected();
    }

    public void shutdown() {
        disconnect();
        dealer = null;
        instance = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isJoining() {
        return joining;
    }

    public boolean isLeaving() {
        return leaving;
    }

    public boolean isBusy() {
        return busy || connecting;
    }

    void setBusy(boolean waiting) {
        busy = waiting;
    }

    public boolean isReconnecting() {
        return connecting;
    }

    public boolean isOffline() {
        return !online;
    }

    public boolean canReconnect() {
        return true;
    }

    // True when a game ran at the table as the program was paused; that game is left.
    public boolean wasInterrupted() {
        boolean was = atTable;
        if (was) {
            // Leaving here sends an online leave as the player's own (1), not as a kick.
            leaveGame(false);
        }
        return was;
    }

    // 9 while the player looks through a sit & go or tournament list.
    public int getState() {
        return state;
    }

    void setState(int s) {
        state = s;
    }

    // Online mode on or off; going online connects through the loading screen.
    public void setOnlineMode(boolean on) {
        online = on;
        if (on && !connected && !connecting) {
            screen.handleCommand(70);
        }
    }

    public boolean isTournament() {
        return tournamentTable;
    }

    // ---- dialogs and notices -----------------------------------------------------------------

    public void showDialog(int kind, int buttons, String body, String title) {
        notices.addElement(new Notice(title, body));
    }

    public int noticeCount() {
        return notices.size();
    }

    public Notice nextNotice() {
        if (notices.size() == 0) {
            return null;
        }
        Notice n = (Notice) notices.elementAt(0);
        notices.removeElementAt(0);
        return n;
    }

    // ---- the event stream --------------------------------------------------------------------

    // The next event for the screen, or null. Events wait while the screen animates (ready false),
    // while an invitation is open, and while a showdown is revealed.
    public GameEvent pollEvent(boolean ready, boolean inviteOpen, boolean revealing) {
        handleMessages();
        long now = System.currentTimeMillis();
        ItemTable table = screen.getTurnState();
        if (dealer != null) {
            // The hand end was taken by the screen on an earlier poll. The end of the game is
            // decided before the dealer steps again, and checkGameEnd may drop the dealer.
            if (handEnded) {
                handEnded = false;
                endQueued = false;
                checkGameEnd();
            }
            // Runs one dealer step per poll, or up to 40 while fast-forwarding. It stops as soon
            // as a hand end (31) is queued, so the screen takes that end before the dealer deals
            // on. It also stops if the game was dropped during the loop.
            for (int i = fastForward ? 40 : 1; i > 0 && dealer != null && !endQueued; i--) {
                dealer.step();
                drainDealer();
            }
        } else if (online && table != null) {
            if (turnDeadline > 0 && now > turnDeadline) {
                turnDeadline = 0;
                // The timeout acts only when it is still the local player's turn and no action has
                // gone out.
                if (Creature.getLocal().getSeat() == table.getCurrentSeat() && !table.isActionSent()) {
                    screen.checkOrFold();
                }
            }
            if (resultsDeadline > 0 && now > resultsDeadline) {
                resultsDeadline = 0;
                // A ready already sent cancels the results timeout.
                if (!readySent) {
                    screen.onTurnTimeout();
                }
            }
            if (table.needsAdvance()) {
                table.advance();
            }
        }
        // The && binds tighter than the ||, so the pace hold applies only when not
        // fast-forwarding. The other conditions hold events back in every mode.
        if (!ready || inviteOpen || revealing || queue.size() == 0 || now < holdUntil && !fastForward) {
            return null;
        }
        GameEvent e = (GameEvent) queue.elementAt(0);
        queue.removeElementAt(0);
        deliver(e, now);
        return e;
    }

    // What the host does with an event as the screen takes it.
    private void deliver(GameEvent e, long now) {
        int type = e.getType();
        ItemTable table = screen.getTurnState();
        if ((type == 20 || type == 23) && table != null) {
            // For 20 and 23, the second long is the dealer's seat. A zero countdown stops the
            // results countdown.
            table.setDealerSeat((int) e.getLongs()[1]);
            table.startCountdown(0L);
        }
        if (type == 23) {
            atTable = true;
            joining = false;
            leaving = false;
        } else if (type == 22 && table != null) {
            // No seat and none free: the player watches until asking to sit in.
            table.setObserving(e.getInts()[0] < 0 && e.getInts()[1] == 0);
        } else if (type == 20) {
            // The next hand ends the last one's results, and their countdown above.
            readySent = false;
            resultsDeadline = 0;
        } else if (type == 26) {
            buddies.update(e);
        } else if (type == 35) {
            lobby.setRank(e.getInts()[0], e.getLongs()[0]);
        } else if (type == 36) {
            lobby.setScores(e);
        } else if ((type == 19 || type == 34) && online && table != null) {
            // Online only: the results stay up for 10 s. If no ready is sent by then, pollEvent
            // times the turn out.
            table.startCountdown(RESULTS_MS);
            resultsDeadline = now + RESULTS_MS;
        } else if (type == 28 && dealer != null) {
            // Event 28 ends the offline game, so the dealer steps no more.
            dealer = null;
        } else if (type == 31 && dealer != null) {
            // Seen by the next pollEvent, which then checks for the game's end.
            handEnded = true;
        }
        // Offline only, after a deal, the showdown events and results, later events wait
        // PACE[pace] ms. At normal speed (pace 1) the next one comes 500 ms after these.
        if (dealer != null && (type == 7 || type >= 8 && type <= 13 || type == 3 || type == 19)) {
            holdUntil = now + PACE[pace];
        }
        // These are answers to requests, so they end the busy wait.
        if (type == 23 || type == 26 || type == 27 || type == 30 || type == 33 || type == 35 || type == 36) {
            busy = false;
        }
    }

    // The lobby messages of the server, taken on the game's thread.
    private void handleMessages() {
        // The connection thread only records a failure; the disconnect and the dialog happen here,
        // on the game's thread. This return leaves unread messages in received until the next
        // poll.
        if (failure != null) {
            String message = failure;
            failure = null;
            // Read before disconnect(), which clears atTable.
            boolean wasAtTable = atTable;
            disconnect();
            showDialog(3, 1, message, ResourceUtil.getText(130));
            if (online || wasAtTable) {
                screen.showConnectError();
            }
            return;
        }
        while (true) {
            GameEvent e;
            // received is filled by the connection thread, so every access locks it.
            synchronized (received) {
                if (received.size() == 0) {
                    return;
                }
                e = (GameEvent) received.elementAt(0);
                received.removeElementAt(0);
            }
            int type = e.getType();
            String[] s = e.getStrings();
            if (type == MSG_FORM) {
                busy = false;
                lobby.setForm(e.getInts()[0], s);
                screen.setScreenState(11);
            } else if (type == MSG_WELCOME) {
                busy = false;
                lobby.welcome(s[0], e.getLongs()[0]);
                // The welcome bankroll becomes the local player's chips and is saved as the last
                // bankroll.
                Creature.getLocal().setChips(e.getLongs()[0]);
                screen.setPlayerName(s[0]);
                screen.saveUserName(s[0]);
                screen.setLastBankroll(e.getLongs()[0]);
                screen.setScreenState(13);
                screen.onSelectionDone(0, 0);
            } else if (type == MSG_ROOMS) {
                busy = false;
                leaving = false;
                int[] head = e.getInts();
                // Kinds 2 and 3 are the sit & go and tournament lists; their state is 9, the
                // others 2.
                tournamentTable = head[0] == 2 || head[0] == 3;
                state = tournamentTable ? 9 : 2;
                screen.showRoomList(lobby.setRooms(s), head[1] == 1, head[2] == 1, true);
            } else if (type == MSG_CHAT) {
                lobby.addChat(s[0], s[1]);
                screen.onShow();
            } else if (type == MSG_NOTICE) {
                notices.addElement(new Notice(s[0], s[1]));
            } else if (type == MSG_ERROR) {
                busy = false;
                showDialog(3, 1, s[0], ResourceUtil.getText(130));
            } else if (!leaving || type > 25 && type != 31 && type != 34) {
                // What the table sent before it took a leave is dropped; the bankroll answers the
                // leave, and the next table starts with its seats afresh.
                if (leaving && type == 27) {
                    // The bankroll (27) is the answer to the leave, so it ends the leaving state
                    // and clears the old table's seats before it is queued.
                    leaving = false;
                    screen.getTurnState().reset();
                }
                queue.addElement(e);
            }
        }
    }

    // ---- the offline table -------------------------------------------------------------------

    // Starts a game against the AI: table (0..6) sets the blinds, speed (0..2) the pace, stack
    // the starting chips in big blinds, rise the hands between blind rises (0: never).
    public void createTournament(String name, int tableIndex, int speed, int stack, int rise, int opponents) {
        // Drops whatever an earlier table left queued.
        resetQueue();
        // The cell value is divided by 20 for the big blind, and the small blind is half of that.
        // A cell of 2000 gives blinds 50/100, and a stack of 50 gives 5000 chips per seat.
        long bigBlind = Assets.getCell(188, tableIndex, 1) / 20;
        dealer = new Dealer(tableIndex, bigBlind / 2, bigBlind, rise);
        pace = speed;
        fastForward = false;
        handEnded = false;
        endQueued = false;
        tournamentTable = tournament.hasLevel();
        String local = name == null ? ResourceUtil.getText(352) : name;
        dealer.sit(LOCAL_SEAT, local, bigBlind * stack, Creature.getLocal().getAvatar(), true);
        int ai = Math.min(screen.getTournamentAiCount(), opponents);
        // Fills the lowest seats first, skipping the local seat. Names and avatars follow the
        // opponent count n, not the seat number.
        for (int seat = 0, n = 0; seat < Dealer.SEATS && n < ai; seat++) {
            if (seat != LOCAL_SEAT) {
                dealer.sit(seat, ResourceUtil.getText(530 + n), bigBlind * stack, Assets.getCell(211, n + 1, 0), false);
                n++;
            }
        }
        // The dealer's opening events are queued before the screen first polls.
        drainDealer();
        atTable = true;
    }

    private void drainDealer() {
        for (GameEvent e; dealer != null && (e = dealer.poll(LOCAL_SEAT)) != null; ) {
            queue.addElement(e);
            // Stays true once a hand end is queued, until pollEvent sees that end delivered.
            endQueued |= e.getType() == 31;
        }
    }

    // After each offline hand: the demo's game count, and the end of the game when one side
    // holds all the chips.
    private void checkGameEnd() {
        // The win-streak limit ends the game before any win or loss is scored.
        if (screen.checkWinStreak()) {
            stopDealer();
            return;
        }
        int winner = dealer.getWinner();
        boolean lost = dealer.getChips(LOCAL_SEAT) == 0;
        // The game goes on while the local player has chips and someone else is still in play.
        if (!lost && winner != LOCAL_SEAT) {
            return;
        }
        if (tournament.hasLevel()) {
            if (!lost) {
                // Remaining chips add to the running score, and the best score only ever rises.
                int score = TourProgress.getScore() + (int) dealer.getChips(LOCAL_SEAT);
                TourProgress.setScores(score, Math.max(score, TourProgress.getBest()));
            }
            stopDealer();
            screen.handleCommand(lost ? 85 : 82);
            return;
        }
        stopDealer();
        showDialog(3, 1, ResourceUtil.getText(lost ? 385 : 384), ResourceUtil.getText(374));
        screen.handleCommand(27);
    }

    private void stopDealer() {
        dealer = null;
        atTable = false;
        // Events of the stopped game are dropped so they never reach the screen.
        resetQueue();
    }

    public void setInGame(boolean on) {
        if (!on) {
            stopDealer();
        }
    }

    // True while the offline hand goes on without the local player, who has folded.
    public boolean isWaiting() {
        return dealer != null && Creature.getLocal().getStatus() == 8;
    }

    // Lets the AI finish the hand at once.
    public void fastForwardHand() {
        fastForward = true;
    }

    // ---- table requests ----------------------------------------------------------------------

    // Leaves the table; disconnect on the way to the main menu (a kick or a removal) also closes
    // the connection, while a table that has closed leaves to the lobby, still logged in.
    public void leaveGame(boolean disconnect) {
        // Only an online leave waits for an answer. Offline, the dealer is simply stopped.
        leaving = dealer == null && connected;
        atTable = false;
        turnDeadline = 0;
        resultsDeadline = 0;
        if (dealer != null) {
            stopDealer();
        } else {
            resetQueue();
            // Per LEAVE: 0 marks a kick or removal, 1 a leave by the player.
            send(new GameEvent(LEAVE, new byte[] {(byte) (disconnect ? 0 : 1)}, null, null, null));
            // The connection is closed only on the way to menu 6. Otherwise the player stays
            // logged in.
            if (disconnect && screen.currentMenu() == 6) {
                disconnect();
            }
        }
    }

    void join(int room) {
        joining = true;
        send(new GameEvent(JOIN, null, new int[] {room}, null, null));
    }

    public boolean takeSeat(int seat) {
        send(new GameEvent(SEAT, null, new int[] {seat}, null, null));
        return dealer != null || connected;
    }

    public void sendReady(byte seat) {
        readySent = true;
        fastForward = false;
        if (dealer != null) {
            dealer.ready(seat);
        } else {
            send(new GameEvent(READY, new byte[] {seat}, null, null, null));
        }
    }

    private boolean act(byte seat, int option, long amount) {
        turnDeadline = 0;
        if (dealer != null) {
            dealer.act(seat, option, amount);
            return true;
        }
        send(new GameEvent(ACT, new byte[] {seat}, new int[] {option}, new long[] {amount}, null));
        return connected;
    }

    public boolean check(byte seat) {
        return act(seat, 19, 0L);
    }

    public boolean raise(byte seat, long amount) {
        return act(seat, 20, amount);
    }

    public boolean bet(byte seat, long amount) {
        return act(seat, 21, amount);
    }

    public boolean call(byte seat, long amount) {
        return act(seat, 22, amount);
    }

    public boolean fold(byte seat) {
        return act(seat, 31, 0L);
    }

    // Restarts the local turn timer; when it runs out the screen checks or folds.
    public void resetTurnTimer(long elapsed) {
        if (online && screen.getTurnState() != null) {
            // Time already spent is taken off: an elapsed of 5000 leaves 15000 ms.
            turnDeadline = System.currentTimeMillis() + TURN_MS - elapsed;
            screen.getTurnState().startTurnTimer(TURN_MS - elapsed);
        }
    }

    public void setSeatActive(byte seat, boolean active) {
        screen.getTurnState().setSeatEmpty(seat, !active);
    }

    // ---- account requests --------------------------------------------------------------------

    public void requestUpdate(int what) {
        int[] data = {what};
        long[] avatar = null;
        // Option 5 sends the appearance data after the option code, and the avatar as the single
        // long.
        if (what == 5) {
            int[] look = Creature.getLocal().getAppearanceData();
            data = new int[1 + look.length];
            data[0] = what;
            System.arraycopy(look, 0, data, 1, look.length);
            avatar = new long[] {Creature.getLocal().getAvatar()};
        }
        send(new GameEvent(PROFILE, null, data, avatar, null));
    }

    public void requestHighScores() {
        send(new GameEvent(SCORES, null, new int[] {1, 0, 0}, null, null));
    }

    public void requestTopScores(int count) {
        send(new GameEvent(SCORES, null, new int[] {2, count, 0}, null, null));
    }

    public void requestRankings(int above, int below) {
        send(new GameEvent(SCORES, null, new int[] {3, above, below}, null, null));
    }

    public void requestBuddyScores(Vector names) {
        String[] list = new String[names.size()];
        names.copyInto(list);
        send(new GameEvent(SCORES, null, new int[] {4, 0, 0}, null, list));
    }

    // Fetches the player's profile for the avatar editor (the server answers with 25 and 33).
    public void requestProfile() {
        send(new GameEvent(PROFILE, null, new int[] {6}, null, null));
    }

    public boolean applyFilter(int mode) {
        send(new GameEvent(BUDDY, null, new int[] {5, mode}, null, null));
        return connected;
    }

    public void setSaveEnabled(boolean on) {
        saveEnabled = on;
    }

    public boolean isSaveEnabled() {
        return saveEnabled;
    }
}
