// The stand-in for the game server (not the real one): a player's account, kept in memory only.
package stub;

import java.util.ArrayList;
import java.util.List;

final class Account {
    // Milestone bits of event 27's flags, with the counter each reads and the value it needs.
    private static final int[] BITS = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x100, 0x200, 0x400,
            0x10000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000};
    private static final int[] READS = {1, 1, 1, 2, 2, 3, 11, 11, 11, 10, 10, 10, 0, 0, 0};
    private static final long[] NEEDS = {10, 100, 1000, 10, 100, 10, 1000, 10000, 100000, 3, 5, 10,
            5000, 25000, 100000};
    static final int STRAIGHT_WIN = 0x800, ALL_STAKES = 0x800000, TOURNAMENT_WIN = 0x1000000;

    final String name;
    long bankroll = 1000;
    // Event 27 without the flags: [0] is filled with the worth when sent; 1..9 earn achievements
    // 0..8; 10 longest winning run, 11 biggest pot won.
    final long[] stats = new long[12];
    int flags;
    int streak;
    int stakesPlayed;
    int[] look;
    long avatar = 163;
    int filter;
    final List<String> buddies = new ArrayList<String>();
    Session session;

    Account(String name) {
        this.name = name;
    }

    // The bankroll plus the chips on a cash table.
    long worth() {
        Session s = session;
        Table t = s == null ? null : s.table;
        return bankroll + (t != null && s.seat >= 0 && !t.tournament() ? t.dealer.getChips(s.seat) : 0);
    }

    // One hand the player was dealt into: the chips won (0 if none), the hand category shown at
    // the showdown (-1 if none), whether the player went all in, the cash stakes (-1 if none).
    void hand(long won, int category, boolean allIn, int stakes) {
        stats[1]++;
        if (won > 0) {
            stats[2]++;
            streak++;
            stats[10] = Math.max(stats[10], streak);
            stats[11] = Math.max(stats[11], won);
            if (category >= 0) {
                stats[3]++;
            }
            if (allIn) {
                stats[4]++;
            }
            if (category == 4) {
                flags |= STRAIGHT_WIN;
            }
        } else {
            streak = 0;
        }
        if (category >= 5) {
            stats[category]++; // 5 flush, 6 full house, 7 four of a kind, 8 straight flush
        }
        if (stakes >= 0) {
            stakesPlayed |= 1 << stakes;
        }
        milestones();
    }

    void tournamentWon(boolean bigOne) {
        stats[9]++;
        if (bigOne) {
            flags |= TOURNAMENT_WIN;
        }
        milestones();
    }

    void milestones() {
        stats[0] = worth();
        for (int i = 0; i < BITS.length; i++) {
            if (stats[READS[i]] >= NEEDS[i]) {
                flags |= BITS[i];
            }
        }
        if (stakesPlayed == 0x7F) {
            flags |= ALL_STAKES;
        }
    }

    // Event 27: [bankroll, s1..s11, flags].
    long[] statsEvent() {
        milestones();
        long[] v = new long[13];
        System.arraycopy(stats, 0, v, 0, 12);
        v[0] = bankroll;
        v[12] = flags;
        return v;
    }
}
