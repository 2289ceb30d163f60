/*
 * Keeps the player's lobby state (room lists, the current form, scores, chat, rank and account
 * flags) and turns the player's lobby actions into GameEvents sent through the GameHost. Each list
 * request records its kind in listKind, so refreshRooms repeats the last request and isSearching
 * reads it back. The package-private setters fill the state that the public getters read. Requests
 * that wait for an answer call showWaiting to mark the host busy first, and onDisconnected drops
 * the rooms, the form and the ready flag.
 */
package online;

import java.util.Hashtable;
import java.util.Vector;

import game.play.GameEvent;
import text.ResourceUtil;

// What the player sees of the server outside a table: the room lists, forms, chat, scores and
// the player's account.
public final class Lobby {
    /**
     * The chat keeps at most this many lines, newest at index 0.
     */
    private static final int CHAT_LINES = 29;

    private final GameHost host;
    private boolean ready;
    private String nickname;
    private Hashtable[] rooms;
    /**
     * Kind of the last list asked for, 0 to 4; refreshRooms asks for it again and 0 counts as
     * searching.
     */
    private int listKind;
    private Hashtable form;
    private Vector scores = new Vector();
    private final Vector chatNames = new Vector();
    private final Vector chatTexts = new Vector();
    private int rank;
    private long points;
    private String inviter;
    private boolean[] sessionFlags = new boolean[3];
    private int streak;

    Lobby(GameHost host) {
        this.host = host;
    }

    // ---- rooms -------------------------------------------------------------------------------

    private void list(int kind) {
        // Stored before sending, so a later refreshRooms repeats this same kind.
        listKind = kind;
        showWaiting();
        host.send(new GameEvent(GameHost.LIST, null, new int[] {kind}, null, null));
    }

    public void joinQuickGame() {
        list(0);
    }

    public void joinRoomList() {
        list(1);
    }

    public void joinSitAndGo() {
        list(2);
    }

    public void joinTournamentList() {
        list(3);
    }

    public void joinPrivate() {
        list(4);
    }

    public void refreshRooms() {
        list(listKind);
    }

    public boolean isSearching() {
        return listKind == 0;
    }

    public Hashtable[] getRooms() {
        return rooms;
    }

    // S [name, description, locnum]... for each room.
    Hashtable[] setRooms(String[] s) {
        // Three strings make a room and a short tail is dropped: 7 strings give 2 rooms and the
        // seventh is ignored; null gives an empty array rather than null.
        rooms = new Hashtable[s == null ? 0 : s.length / 3];
        for (int i = 0; i < rooms.length; i++) {
            rooms[i] = new Hashtable();
            rooms[i].put("$name", s[3 * i]);
            rooms[i].put("$description", s[3 * i + 1]);
            // The key is left out rather than stored as null, because Hashtable rejects null
            // values and hasRoom tests for the key's absence.
            if (s[3 * i + 2] != null) {
                rooms[i].put("locnum", s[3 * i + 2]);
            }
        }
        return rooms;
    }

    // True when room i is a table of the carousel (it has a table number).
    public static boolean hasRoom(Hashtable[] rooms, int i) {
        // Bounds are checked here, so callers may pass any index or a null list.
        return rooms != null && i >= 0 && i < rooms.length && rooms[i].get("locnum") != null;
    }

    public void joinRoom(Hashtable[] list, int index) {
        host.join(index);
    }

    // Tells the server where the player is (a code of the screen shown).
    public void sendPresence(int code) {
        host.send(new GameEvent(GameHost.PRESENCE, null, new int[] {code}, null, null));
    }

    // ---- forms -------------------------------------------------------------------------------

    public Hashtable getForm() {
        return form;
    }

    public void resetForm() {
        form = null;
    }

    // I [form id], S [title, label0, default0, label1, default1...].
    void setForm(int id, String[] s) {
        form = new Hashtable();
        form.put("form_id", new Integer(id));
        form.put("form_title", s[0]);
        Vector fields = new Vector();
        // Label and default pairs start at index 1, and an unpaired last label is dropped: with 6
        // strings, i takes 1 and 3, giving two fields, and s[5] is ignored.
        for (int i = 1; i + 1 < s.length; i += 2) {
            Hashtable field = new Hashtable();
            field.put("$label", s[i]);
            // A missing default becomes an empty string, since Hashtable cannot hold null and
            // submitForm reads every default back.
            field.put("$default", s[i + 1] == null ? "" : s[i + 1]);
            fields.addElement(field);
        }
        form.put("form_fields", fields);
    }

    public void submitForm() {
        // Needs a form set by setForm; the field values are sent in field order together with the
        // form's id.
        Vector fields = (Vector) form.get("form_fields");
        String[] values = new String[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (String) ((Hashtable) fields.elementAt(i)).get("$default");
        }
        showWaiting();
        host.send(new GameEvent(GameHost.FORM, null, new int[] {((Integer) form.get("form_id")).intValue()},
                null, values));
    }

    // ---- account -----------------------------------------------------------------------------

    void welcome(String name, long bankroll) {
        nickname = name;
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    // The online mode is on.
    public boolean isOnline() {
        return !host.isOffline();
    }

    public String getNickname() {
        return nickname;
    }

    void setRank(int rank, long points) {
        this.rank = rank;
        this.points = points;
    }

    public int getRank() {
        return rank;
    }

    public long getPoints() {
        return points;
    }

    // Event 36: S names, L values, I ranks (or null); the list holds name, value and rank.
    void setScores(GameEvent e) {
        // A new Vector replaces the old one, so a list returned earlier by getScores is left
        // unchanged.
        scores = new Vector();
        String[] names = e.getStrings();
        int[] ranks = e.getInts();
        // The list is flat, with two or three elements per entry: 2 names with ranks give 6
        // elements (name, Long, Integer twice). The longs and ranks must be at least as long as
        // the names.
        for (int i = 0; names != null && i < names.length; i++) {
            scores.addElement(names[i]);
            scores.addElement(new Long(e.getLongs()[i]));
            if (ranks != null) {
                scores.addElement(new Integer(ranks[i]));
            }
        }
    }

    public Vector getScores() {
        return scores;
    }

    public void setSessionFlags(boolean a, boolean b, boolean c, byte count) {
        sessionFlags = new boolean[] {a, b, c};
        streak = count;
    }

    public void setStatusText(String text) {
        ResourceUtil.setText(386, text);
    }

    public void showWaiting() {
        host.setBusy(true);
    }

    public void hideWaiting() {
        host.setBusy(false);
    }

    public void requestReplay() {
        host.send(new GameEvent(GameHost.SIT_IN, null, null, null, null));
    }

    // Logs out.
    public void leave() {
        // Logout goes out before the connection is closed, so the server gets it.
        host.send(new GameEvent(GameHost.LOGOUT, null, null, null, null));
        host.disconnect();
    }

    public void onDisconnected() {
        ready = false;
        rooms = null;
        form = null;
        // Clears what belongs to the session, so isReady is false and getRooms returns null until
        // the server fills them again.
        host.setState(0);
    }

    // ---- invitations -------------------------------------------------------------------------

    public void setInviter(String name) {
        inviter = name;
    }

    // Answers the invitation: true accepts it.
    public void answerInvitation(boolean accept) {
        // Sends 1 or 0 together with the name last given to setInviter.
        host.send(new GameEvent(GameHost.ANSWER, new byte[] {(byte) (accept ? 1 : 0)}, null, null,
                new String[] {inviter}));
    }

    // ---- chat --------------------------------------------------------------------------------

    void addChat(String name, String text) {
        // The newest line goes to the front; on the 30th line the size becomes 30 and index 29,
        // the oldest, is removed from both vectors so names and texts stay paired.
        chatNames.insertElementAt(name, 0);
        chatTexts.insertElementAt(text, 0);
        if (chatNames.size() > CHAT_LINES) {
            chatNames.removeElementAt(CHAT_LINES);
            chatTexts.removeElementAt(CHAT_LINES);
        }
    }

    public String getChatName(int i) {
        return i >= 0 && i < chatNames.size() ? (String) chatNames.elementAt(i) : null;
    }

    public String getChatText(int i) {
        return i >= 0 && i < chatTexts.size() ? (String) chatTexts.elementAt(i) : null;
    }

    public void clearChat() {
        chatNames.removeAllElements();
        chatTexts.removeAllElements();
    }

    public void removeChatUser(String name) {
        // Walks backwards so removing an element does not shift an unvisited one past the loop.
        for (int i = chatNames.size() - 1; i >= 0; i--) {
            if (chatNames.elementAt(i).equals(name)) {
                chatNames.removeElementAt(i);
                chatTexts.removeElementAt(i);
            }
        }
    }

    public void sendChat(String text) {
        host.send(new GameEvent(GameHost.CHAT, null, null, null, new String[] {text}));
    }

    public void sendTell(int playerId, String text) {
        host.send(new GameEvent(GameHost.TELL, null, new int[] {playerId}, null, new String[] {text}));
    }

    public void sendPrivateMessage(String buddy, String text) {
        host.send(new GameEvent(GameHost.WHISPER, null, null, null, new String[] {buddy, text}));
    }

    // ---- names -------------------------------------------------------------------------------

    public static String normalizeName(String name) {
        return name == null ? null : name.trim();
    }

    // The name with only its letters and digits, or null.
    public static String cleanName(String name) {
        if (name == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Keeps digits and cased letters only: "a b-1" gives "ab1", and a name with none of
            // them gives an empty string.
            if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static long readLong(int[] a, int off) {
        // The high word is shifted up and the low word masked so its sign does not spread: {1, -1}
        // gives 0x1FFFFFFFF, that is 8589934591.
        return (long) a[off] << 32 | a[off + 1] & 0xFFFFFFFFL;
    }
}
