package game.play;

import java.util.Vector;

import app.ui.GameScreen;
import core.Assets;

// A player at the table, and the registry of all of them; the local player is always in it.
// A card is one byte, suit << 4 | rank, suits 0..3, ranks 1..13 with 1 the ace; 0 is no card and
// -2 a face-down card. The 7 hand cards are the board (0..4) and the hole cards (5..6).
public final class Creature {
    /**
     * Registry order decides which player the lookups below return when two match.
     */
    private static final Vector all = new Vector();
    private static final Creature local = new Creature(true);

    // The local player is choosing a seat (set by ItemTable.setSeatPending).
    static boolean seatPending;

    private final boolean isLocal;
    private String name;
    /**
     * -1 means no seat.
     */
    private int seat = -1;
    private byte level;
    private long chips;
    private long lastBet;
    private int status;
    private int previousStatus;
    private final byte[] holeCards = new byte[2];
    private final byte[] handCards = new byte[7];
    private int cardsToDeal;
    private int avatar = 163;
    private int savedAvatar = 163;
    private final int[] appearance = new int[7];
    private final int[] savedAppearance = new int[7];
    private int gender;
    private boolean customized;
    private boolean locked;

    static {
        // Runs after both fields above are initialised, so the registry starts with the local
        // player.
        all.addElement(local);
    }

    private Creature(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public static Creature getLocal() {
        return local;
    }

    /**
     * The first registered player with this seat, or null.
     */
    public static Creature getAtSeat(int seat) {
        for (int i = 0; i < all.size(); i++) {
            Creature creature = (Creature) all.elementAt(i);

            if (creature.seat == seat) {
                return creature;
            }
        }

        return null;
    }

    // The id is the seat.
    public static Creature getById(int id) {
        return getAtSeat(id);
    }

    public static Creature findByName(String name) {
        for (int i = 0; i < all.size(); i++) {
            Creature creature = (Creature) all.elementAt(i);

            if (creature.name != null && creature.name.equals(name)) {
                return creature;
            }
        }

        return null;
    }

    public static Creature create() {
        Creature creature = new Creature(false);
        all.addElement(creature);
        return creature;
    }

    // Unregisters the other player with this id; the local player stays.
    public static void remove(int id) {
        for (int i = 0; i < all.size(); i++) {
            Creature creature = (Creature) all.elementAt(i);

            if (creature != local && creature.getId() == id) {
                all.removeElementAt(i);
                return;
            }
        }
    }

    // Drops every other player and clears the local player's table state.
    public static void resetAll() {
        // Adding the local player back keeps it the one entry that is never dropped.
        all.removeAllElements();
        all.addElement(local);

        local.seat = -1;
        local.status = 0;
        local.previousStatus = 0;
        local.clearHand();
    }

    // Gives the local player the appearance of preset row `index` of table 211 (columns 1..7),
    // keeping the colour.
    public static void assignAvatar(int index, int colorIndex) {
        for (int i = 0; i < 7; i++) {
            local.appearance[i] = Assets.getCell(211, index, i + 1);
        }

        // The loop filled value 0 from column 1; the given colour replaces it.
        local.appearance[0] = colorIndex;
    }

    public static int indexOfAvatar(int avatarImageId) {
        return Assets.findRow(211, 0, avatarImageId);
    }

    // No auto-play for testing in this build.
    public static boolean isAutoPlay() {
        return false;
    }

    // ---- the hand evaluator -----------------------------------------------------------------

    // The score of the best five of the cards (0 and -2 are skipped): category << 20, then the
    // ranks (ace 14) in the order they count, 4 bits each. Categories: 0 high card, 1 pair,
    // 2 two pair, 3 three of a kind, 4 straight, 5 flush, 6 full house, 7 four of a kind,
    // 8 straight flush. A higher score is a better hand; equal scores tie.
    public static int evaluate(byte[] cards) {
        return best(cards, false);
    }

    // Bit i set when cards[i] is one of the best five (all known cards when there are fewer).
    public static int bestMask(byte[] cards) {
        return best(cards, true);
    }

    /**
     * With up to five known cards, they all count. With more, every 5-card subset is scored: seven
     * known cards give 127 subsets, 21 of them with five cards.
     */
    private static int best(byte[] cards, boolean wantMask) {
        int known = 0;
        int count = 0;

        for (int i = 0; i < cards.length; i++) {
            if (cards[i] > 0) {
                known |= 1 << i;
                count++;
            }
        }

        // No known cards gives mask 0 and score 0.
        if (count <= 5) {
            return wantMask ? known : score(cards, known);
        }

        int bestScore = -1;
        int bestMask = 0;

        // (mask - 1) & known steps through every non-empty subset of known, largest mask first.
        for (int mask = known; mask > 0; mask = (mask - 1) & known) {
            int bits = 0;

            // Counts the set bits; each step clears the lowest one.
            for (int m = mask; m != 0; m &= m - 1) {
                bits++;
            }

            int score;
            // The test is strictly greater, so among equal scores the first subset found (the
            // numerically largest mask) is kept.
            if (bits == 5 && (score = score(cards, mask)) > bestScore) {
                bestScore = score;
                bestMask = mask;
            }
        }

        return wantMask ? bestMask : bestScore;
    }

    private static int score(byte[] cards, int mask) {
        int[] counts = new int[15];
        int suit = -1;
        boolean flush = true;
        int n = 0;

        for (int i = 0; i < cards.length; i++) {
            if ((mask & 1 << i) != 0) {
                int rank = cards[i] & 15;
                // The ace counts high here (14); the straight check below also lets it play low.
                counts[rank == 1 ? 14 : rank]++;

                int s = cards[i] >> 4;
                if (suit < 0) {
                    suit = s;
                } else if (s != suit) {
                    flush = false;
                }

                n++;
            }
        }

        // A flush needs exactly five cards of one suit, so fewer known cards never make one.
        flush &= n == 5;

        int straight = 0;
        // Looks for five distinct consecutive ranks, highest run first. At high 5 the run
        // 5-4-3-2-1 maps rank 1 to the ace's 14, so A-2-3-4-5 is a straight with high card 5.
        for (int high = 14; n == 5 && straight == 0 && high >= 5; high--) {
            boolean run = true;

            for (int k = 0; k < 5 && run; k++) {
                int rank = high - k;
                run = counts[rank == 1 ? 14 : rank] == 1;
            }

            if (run) {
                straight = high;
            }
        }

        int fours = 0;
        int threes = 0;
        int pairs = 0;
        int kickers = 0;
        int shift = 16;

        // Ranks are ordered by how often they occur, then by rank, one nibble per card from bit 16
        // down. A full house K-K-K-2-2 gives 0xDDD22, which scores 6 << 20 | 0xDDD22.
        for (int c = 4; c >= 1; c--) {
            for (int rank = 14; rank >= 2; rank--) {
                if (counts[rank] == c) {
                    if (c == 4) {
                        fours++;
                    } else if (c == 3) {
                        threes++;
                    } else if (c == 2) {
                        pairs++;
                    }

                    for (int k = 0; k < c; k++) {
                        kickers |= rank << shift;
                        shift -= 4;
                    }
                }
            }
        }

        int category;
        if (straight > 0 && flush) {
            category = 8;
        } else if (fours > 0) {
            category = 7;
        } else if (threes > 0 && pairs > 0) {
            category = 6;
        } else if (flush) {
            category = 5;
        } else if (straight > 0) {
            category = 4;
        } else if (threes > 0) {
            category = 3;
        } else if (pairs > 1) {
            category = 2;
        } else if (pairs > 0) {
            category = 1;
        } else {
            category = 0;
        }

        if (straight > 0) {
            // A straight is ranked by its high card alone, so the wheel (5) ranks below a six-high
            // straight.
            kickers = straight << 16;
        }

        return category << 20 | kickers;
    }

    // ---- identity and seat ------------------------------------------------------------------

    // The id is the seat: the server names table players by seat.
    public byte getId() {
        // An unseated player (-1) has id -1.
        return (byte) seat;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    // No caller ignores players yet.
    public boolean isIgnored() {
        return false;
    }

    // Dealt into the current hand.
    public boolean isPlaying() {
        // Any non-zero status counts, so a folded player (8) is still playing.
        return status != 0;
    }

    // Has a seat, and for the local player, is not still choosing one.
    public boolean isSeated() {
        return seat >= 0 && !(isLocal && seatPending);
    }

    // ---- money ------------------------------------------------------------------------------

    public long getChips() {
        return chips;
    }

    public void setChips(long chips) {
        this.chips = chips;
    }

    // The bankroll and the table stack are one amount.
    public long getBankroll() {
        return chips;
    }

    // Starts a new hand with this stack: clears the last bet and the cards.
    public void setStartChips(long chips) {
        this.chips = chips;
        // Also clears cardsToDeal; the status is left as it was.
        clearHand();
    }

    private void clearHand() {
        lastBet = 0L;
        cardsToDeal = 0;

        holeCards[0] = 0;
        holeCards[1] = 0;

        for (int i = 0; i < 7; i++) {
            handCards[i] = 0;
        }
    }

    public long getLastBet() {
        return lastBet;
    }

    // ---- status -----------------------------------------------------------------------------

    public int getStatus() {
        return status;
    }

    public int getPreviousStatus() {
        return previousStatus;
    }

    public void setStatus(int status) {
        if (status != this.status) {
            // The previous status only moves on a real change, so repeating a status keeps the
            // earlier one.
            previousStatus = this.status;
            this.status = status;
        }
    }

    // ---- cards ------------------------------------------------------------------------------

    public void setHoleCard(int i, byte card) {
        holeCards[i] = card;
    }

    public byte[] getHoleCards() {
        // Returns the array itself; writing to it changes this player's cards.
        return holeCards;
    }

    public void setHandCard(int i, byte card) {
        handCards[i] = card;
    }

    public byte[] getHandCards() {
        return handCards;
    }

    // The best five of the hand cards, as a mask of slots 0..6.
    public byte getHandRank() {
        // Seven slots use bits 0..6 only, so the byte stays non-negative.
        return (byte) bestMask(handCards);
    }

    public void prepareCards() {
        cardsToDeal = 2;
    }

    public int getCardsToDeal() {
        return cardsToDeal;
    }

    public void setCardsToDeal(int count) {
        cardsToDeal = count;
    }

    // ---- appearance -------------------------------------------------------------------------

    public int getAvatar() {
        return avatar;
    }

    // The avatar image and the appearance's preset (value 1, table 211 column 2) follow each other.
    public void setAvatar(int avatar) {
        this.avatar = avatar;
        // Table 211 column 0 is the avatar image. A negative row leaves value 1 unchanged.
        int row = indexOfAvatar(avatar);
        if (row >= 0) {
            appearance[1] = Assets.getCell(211, row, 2);
        }
    }

    // Applies 7 appearance values; with `commit` they also become the saved state.
    public void setAppearance(int[] parts, boolean commit) {
        System.arraycopy(parts, 0, appearance, 0, 7);
        // parts needs at least 7 values. A negative row (no column 2 matching value 1) keeps the
        // avatar.
        int row = Assets.findRow(211, 2, parts[1]);
        if (row >= 0) {
            avatar = Assets.getCell(211, row, 0);
        }

        if (commit) {
            resetAppearance();
        }
    }

    public int[] getAppearanceData() {
        return appearance;
    }

    public boolean isAppearanceDifferent(int[] parts) {
        for (int i = 0; i < 7; i++) {
            if (parts[i] != appearance[i]) {
                return true;
            }
        }

        return false;
    }

    // Appearance value 0 is the colour.
    public int getColorIndex() {
        return appearance[0];
    }

    // Saves the appearance and avatar, so that an edit can be compared or undone.
    public void resetAppearance() {
        System.arraycopy(appearance, 0, savedAppearance, 0, 7);
        savedAvatar = avatar;
    }

    public boolean hasChanged() {
        // True while the appearance or avatar differs from what resetAppearance last saved.
        return avatar != savedAvatar || isAppearanceDifferent(savedAppearance);
    }

    public void discardChanges() {
        System.arraycopy(savedAppearance, 0, appearance, 0, 7);
        avatar = savedAvatar;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setCustomized(boolean customized) {
        this.customized = customized;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    // ---- betting actions (events 8..13); each starts the seat's animation ---------------------

    public void postSmallBlind(long chips, long amount) {
        // Statuses set by the actions: 10 small blind, 11 big blind, 8 fold, 3 check, 4 call, 5
        // raise, 6 all-in. ItemTable.setActor reads 8 and 6.
        bet(chips, amount, 10, 1);
    }

    public void postBigBlind(long chips, long amount) {
        bet(chips, amount, 11, 2);
    }

    public void markFolded() {
        setStatus(8);
        GameScreen.getInstance().startKeyTimer(seat, 3, 0L, 0L);
    }

    public void markChecked() {
        setStatus(3);
        GameScreen.getInstance().startKeyTimer(seat, 4, 0L, 0L);
    }

    public void postCall(long chips, long amount) {
        bet(chips, amount, 4, 5);
    }

    public void postRaise(long chips, long amount) {
        bet(chips, amount, 5, 6);
    }

    public void postAllIn(long chips, long amount) {
        bet(chips, amount, 6, 7);
    }

    // The stack after the bet, the bet, the status it gives and the animation key.
    private void bet(long chips, long amount, int status, int key) {
        // chips is the stack left after the bet, not the amount paid.
        this.chips = chips;
        lastBet = amount;
        setStatus(status);
        GameScreen.getInstance().startKeyTimer(seat, key, amount, 0L);
    }
}
