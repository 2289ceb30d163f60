/*
 * Mirrors the buddy list the server sends and asks the server to change it. Each request goes out
 * as one BUDDY event with ints [op, arg] and, for op 1 only, the name: 0 refresh, 1 add, 2 remove,
 * 3 join, 4 invite, the last three by row index. update() then replaces the whole list from event
 * 26.
 */
package online;

import app.page.Page;
import game.play.GameEvent;

// The buddy list the server keeps for the player: a name, a status (above 0: at a table that
// can be joined) and flags (1 or more: online) each.
public final class BuddyList implements Page {
    private String[] names = new String[0];
    private int[] status = new int[0];
    private int[] flags = new int[0];

    /**
     * Without a GameHost instance the request is dropped silently.
     */
    private static void request(int op, int arg, String name) {
        GameHost h = GameHost.getInstance();
        if (h != null) {
            h.send(new GameEvent(GameHost.BUDDY, null, new int[] {op, arg}, null,
                    name == null ? null : new String[] {name}));
        }
    }

    public static void add(String name) {
        request(1, 0, name);
    }

    public static void refresh() {
        request(0, 0, null);
    }

    public void remove(int i) {
        request(2, i, null);
    }

    public void join(int i) {
        request(3, i, null);
    }

    public void invite(int i) {
        request(4, i, null);
    }

    // Event 26: S names, I (status, flags) a buddy.
    void update(GameEvent e) {
        String[] s = e.getStrings();
        int[] v = e.getInts();
        int n = s == null ? 0 : s.length;
        // The arrays are rebuilt rather than grown, so an event with no strings empties the list.
        names = new String[n];
        status = new int[n];
        flags = new int[n];
        // The ints come in pairs per name, so buddy 1 reads status from v[2] and flags from v[3].
        for (int i = 0; i < n; i++) {
            names[i] = s[i];
            status[i] = v[2 * i];
            flags[i] = v[2 * i + 1];
        }
    }

    public int size() {
        return names.length;
    }

    public String getName(int i) {
        return i >= 0 && i < names.length ? names[i] : null;
    }

    public int getStatus(int i) {
        return i >= 0 && i < status.length ? status[i] : 0;
    }

    public int getFlags(int i) {
        return i >= 0 && i < flags.length ? flags[i] : 0;
    }

    /**
     * As a Page row, the label is the name and the count is the flags.
     */
    public String getLabel(int row) {
        return getName(row);
    }

    public int getCount(int row) {
        return getFlags(row);
    }
}
