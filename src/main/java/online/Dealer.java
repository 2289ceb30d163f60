package online;

import java.util.Vector;

import core.math.MathUtil;
import game.play.Creature;
import game.play.GameEvent;
import game.play.ItemTable;

// One no-limit Texas Hold'em table of up to 8 seats, human or AI. It deals the hands, plays the
// AI seats and writes what each human seat sees, as server events, into that seat's queue;
// observers share one more queue. The host calls step() every frame, passes human actions to
// act() and ready(), and reads the queues with poll().
public final class Dealer {
    public static final int SEATS = 8;

    // Steps an AI waits before it acts, and the most steps the results stay up.
    private static final int AI_STEPS = 15;
    private static final int READY_STEPS = 900;

    private static final int IDLE = 0;
    private static final int BETTING = 1;
    private static final int RESULTS = 2;

    private static final String[] HAND_NAMES = {
            "High Card", "Pair", "Two Pair", "Three of a Kind", "Straight", "Flush",
            "Full House", "Four of a Kind", "Straight Flush"
    };

    private final int theme;
    private long smallBlind;
    private long bigBlind;
    private final int raiseEvery;

    private final String[] names = new String[SEATS];
    private final long[] chips = new long[SEATS];
    private final int[] avatars = new int[SEATS];
    private final boolean[] seated = new boolean[SEATS];
    private final boolean[] human = new boolean[SEATS];
    private final boolean[] ready = new boolean[SEATS];
    /**
     * Index SEATS (8) is the observers' queue; a null queue receives nothing.
     */
    private final Vector[] queues = new Vector[SEATS + 1];

    private final boolean[] inHand = new boolean[SEATS];
    private final boolean[] folded = new boolean[SEATS];
    private final boolean[] acted = new boolean[SEATS];
    private final boolean[] shown = new boolean[SEATS];
    private final int[] actedRaises = new int[SEATS];
    private final long[] streetBet = new long[SEATS];
    private final long[] total = new long[SEATS];
    private final long[] collected = new long[SEATS];
    private final byte[][] hole = new byte[SEATS][2];
    private final byte[] board = new byte[5];
    private int boardCount;

    private final long[] potAmounts = new long[SEATS + 1];
    private final int[] potSeats = new int[SEATS + 1];
    private int potCount;

    // The next deal takes its cards from here in order, when set: two per player from the seat
    // after the button, then flop, turn and river.
    byte[] stacked;
    private byte[] deck;
    private int deckPos;

    private int state;
    private int hands;
    private int button = -1;
    private int actor = -1;
    private long currentBet;
    private long minRaise;
    private int raises;
    private int wait;
    private int[] options;
    private long[] limits;
    private GameEvent request;

    /**
     * Scratch space for put() and take(): up to 64 values per event, taken before the next event
     * is built.
     */
    private final long[] buf = new long[64];
    private int len;

    // Blinds double every raiseEvery hands (0: never); theme is the table artwork 0..6.
    public Dealer(int theme, long smallBlind, long bigBlind, int raiseEvery) {
        this.theme = theme;
        this.smallBlind = smallBlind;
        this.bigBlind = bigBlind;
        this.raiseEvery = raiseEvery;
    }

    // ---- seats ------------------------------------------------------------------------------

    // Seats a player, who joins at the next hand. A human seat gets its own queue, starting with
    // the table snapshot; the others are told of the newcomer. False if the seat is taken.
    public boolean sit(int seat, String name, long stack, int avatar, boolean isHuman) {
        if (seated[seat]) {
            return false;
        }

        // Free seats are counted before this seat is marked taken, so event 22 shows the
        // newcomer's own seat as free.
        int free = 0;
        for (int s = 0; s < SEATS; s++) {
            if (!seated[s]) {
                free |= 1 << s;
            }
        }

        names[seat] = name;
        chips[seat] = stack;
        avatars[seat] = avatar;
        human[seat] = isHuman;
        seated[seat] = true;

        Vector[] others = new Vector[SEATS + 1];
        // Copied before the newcomer's queue exists, so the join events (1, 24, 25) go only to the
        // others. The newcomer learns of itself from the snapshot.
        System.arraycopy(queues, 0, others, 0, SEATS + 1);

        if (isHuman) {
            queues[seat] = new Vector();
            snapshot(seat, free);
        }

        send(others, new GameEvent(1, new byte[]{(byte) seat}, null, null, new String[]{name}));
        send(others, stackEvent(seat));
        send(others, profile(seat));
        return true;
    }

    // Frees the seat. A player still in the hand folds.
    public void leave(int seat) {
        seated[seat] = false;
        human[seat] = false;
        // Dropping the queue discards its pending events.
        queues[seat] = null;

        if (state == BETTING && inHand[seat] && !folded[seat]) {
            folded[seat] = true;

            // A leaving actor's fold is announced and play moves on. Anyone else leaving only ends
            // the hand when one player is left.
            if (actor == seat) {
                emit(new GameEvent(9, new byte[]{(byte) seat}, null, null, null));
                next();
            } else if (live() < 2) {
                next();
            }
        }

        // Cleared only after next(), so a hand that ended here still lists this seat in the
        // results, as folded.
        inHand[seat] = false;
    }

    // Turns the observers' queue on (starting with the table snapshot) or off.
    public void watch(boolean on) {
        // Turning it on again replaces the queue, dropping what it held.
        queues[SEATS] = on ? new Vector() : null;

        if (on) {
            snapshot(SEATS, 0);
        }
    }

    // The next event for a human seat, or for the observers with seat -1; null if none.
    public GameEvent poll(int seat) {
        // Oldest event first.
        Vector queue = queues[seat < 0 ? SEATS : seat];

        if (queue == null || queue.isEmpty()) {
            return null;
        }

        GameEvent event = (GameEvent) queue.elementAt(0);
        queue.removeElementAt(0);
        return event;
    }

    public long getChips(int seat) {
        return chips[seat];
    }

    // Between hands, the only seated player with chips; otherwise -1.
    public int getWinner() {
        int winner = -1;

        // No winner before the first hand or mid-hand. During the results the pots are already in
        // the stacks.
        if (hands == 0 || state == BETTING) {
            return -1;
        }

        for (int s = 0; s < SEATS; s++) {
            if (seated[s] && chips[s] > 0L) {
                if (winner >= 0) {
                    return -1;
                }

                winner = s;
            }
        }

        return winner;
    }

    // ---- play -------------------------------------------------------------------------------

    // The seat's human has seen the results.
    public void ready(int seat) {
        ready[seat] = true;
    }

    // A human action: option 19 check, 20 call, 21 raise to `amount` (this street's total bet),
    // 22 all-in, 31 fold. An action that is not the seat's turn or not offered is refused; the
    // acting seat then gets its request again.
    public boolean act(int seat, int option, long amount) {
        if (state != BETTING || seat != actor) {
            return false;
        }

        // The amount is only checked for a raise, and must lie within the offered smallest and
        // largest raise.
        if (!has(option) || option == 21 && (amount < limits[2] || amount > limits[3])) {
            send(seat, request);
            return false;
        }

        acted[seat] = true;

        if (option == 31) {
            folded[seat] = true;
            emit(new GameEvent(9, new byte[]{(byte) seat}, null, null, null));
        } else if (option == 19) {
            emit(new GameEvent(10, new byte[]{(byte) seat}, null, null, null));
        } else {
            // The target is this street's total: a call matches currentBet, and an all-in adds the
            // whole stack. An all-in goes out as 12, and bet() turns it into 13 once the stack is
            // empty.
            long target = option == 20 ? currentBet : option == 21 ? amount : streetBet[seat] + chips[seat];
            bet(seat, target - streetBet[seat], option == 20 ? 11 : 12);
        }

        // Taken after the bet, so a seat's own raise does not reopen its betting; only a later
        // full raise does.
        actedRaises[seat] = raises;
        next();
        return true;
    }

    // Starts a hand when two players have chips, lets the acting AI play, and after the results
    // ends the hand once every seated human is ready or READY_STEPS have passed; the next hand
    // starts at the next step, so that the end of a game can be told between the two.
    public void step() {
        if (state == BETTING) {
            // An AI acts once its wait (reset to AI_STEPS by each request) runs out. A human seat
            // waits for act().
            if (!human[actor] && --wait <= 0) {
                playAi();
            }

            return;
        }

        if (state == RESULTS) {
            boolean all = true;

            for (int s = 0; s < SEATS; s++) {
                all &= !seated[s] || !human[s] || ready[s];
            }

            // results() set wait to 0, and it counts steps here.
            if (++wait < READY_STEPS && !all) {
                return;
            }

            emit(new GameEvent(31, null, null, null, null));

            for (int s = 0; s < SEATS; s++) {
                // Busted AI seats leave; human seats stay with no chips.
                if (seated[s] && !human[s] && chips[s] == 0L) {
                    leave(s);
                }
            }

            state = IDLE;
            return;
        }

        int players = 0;
        for (int s = 0; s < SEATS; s++) {
            if (seated[s] && chips[s] > 0L) {
                players++;
            }
        }

        if (players >= 2) {
            startHand();
        }
    }

    private void startHand() {
        hands++;

        // Hands count from 1. With raiseEvery 10, the blinds double at hands 11, 21, 31 and so on.
        boolean raised = raiseEvery > 0 && hands > 1 && (hands - 1) % raiseEvery == 0;
        if (raised) {
            smallBlind <<= 1;
            bigBlind <<= 1;
        }

        int count = 0;
        for (int s = 0; s < SEATS; s++) {
            // Only seated players with chips are dealt in.
            inHand[s] = seated[s] && chips[s] > 0L;
            folded[s] = false;
            shown[s] = false;
            ready[s] = false;
            total[s] = 0L;
            collected[s] = 0L;
            hole[s][0] = 0;
            hole[s][1] = 0;

            if (inHand[s]) {
                count++;
            }
        }

        for (int i = 0; i < 5; i++) {
            board[i] = 0;
        }

        boardCount = 0;
        // Resets the street, with minRaise at the big blind, which may have just doubled.
        newRound();

        // From button -1, the first hand puts the button on the first player from seat 0.
        button = nextIn(button);
        // Heads-up, the button posts the small blind.
        int small = count == 2 ? button : nextIn(button);
        int big = nextIn(small);

        putBlock();
        put(count);
        // Stacks are listed before the blinds are taken, starting from the seat after the button.
        for (int k = 1; k <= SEATS; k++) {
            int s = (button + k) % SEATS;

            if (inHand[s]) {
                put(s);
                put(chips[s]);
            }
        }
        put(smallBlind);
        emit(new GameEvent(20, null, null, take(), null));

        long smallPaid = post(small, smallBlind);
        long bigPaid = post(big, bigBlind);
        // The bet to match is the full big blind, even when its poster had less.
        currentBet = bigBlind;

        put(2);
        put(small);
        put(smallPaid);
        put(chips[small]);
        put(big);
        put(bigPaid);
        put(chips[big]);
        put(raised ? 1 : 0);
        putPots(true);
        emit(new GameEvent(8, null, null, take(), null));

        deal();

        // v = SEATS is the observers' queue. No seat equals it, so observers see every hole card
        // as -2.
        for (int v = 0; v <= SEATS; v++) {
            byte[] data = new byte[1 + 3 * count];
            int pos = 0;
            data[pos++] = (byte) count;

            for (int k = 1; k <= SEATS; k++) {
                int s = (button + k) % SEATS;

                if (inHand[s]) {
                    data[pos++] = (byte) s;
                    data[pos++] = s == v ? hole[s][0] : (byte) -2;
                    data[pos++] = s == v ? hole[s][1] : (byte) -2;
                }
            }

            send(v, new GameEvent(3, data, null, null, null));
        }

        state = BETTING;
        // next() starts after the actor, so the first to act sits after the big blind. The big
        // blind, not yet marked as acted, still gets a turn when everyone calls.
        actor = big;
        next();
    }

    private long post(int seat, long blind) {
        // A short stack posts what it has.
        long paid = Math.min(blind, chips[seat]);

        chips[seat] -= paid;
        streetBet[seat] += paid;
        total[seat] += paid;
        return paid;
    }

    private void deal() {
        if (stacked != null) {
            // A stacked deck is used once and must hold two cards per player plus five for the
            // board.
            deck = stacked;
            stacked = null;
        } else {
            deck = new byte[52];

            for (int i = 0; i < 52; i++) {
                // Each card byte is suit << 4 | rank, as in Creature; a Fisher-Yates shuffle
                // follows.
                deck[i] = (byte) ((i / 13) << 4 | (i % 13 + 1));
            }

            for (int i = 51; i > 0; i--) {
                int j = MathUtil.random(i + 1);
                byte card = deck[i];
                deck[i] = deck[j];
                deck[j] = card;
            }
        }

        deckPos = 0;

        for (int k = 1; k <= SEATS; k++) {
            int s = (button + k) % SEATS;

            if (inHand[s]) {
                hole[s][0] = deck[deckPos++];
                hole[s][1] = deck[deckPos++];
            }
        }
    }

    // Moves `amount` chips of the seat into the pot; a full raise sets the new minimum raise and
    // lets those who acted raise again. Event 11 call, 12 raise, 13 when the stack is empty.
    private void bet(int seat, long amount, int type) {
        chips[seat] -= amount;
        streetBet[seat] += amount;
        total[seat] += amount;

        if (streetBet[seat] > currentBet) {
            // Only a full raise sets minRaise and counts, so a short all-in lifts currentBet alone
            // and players who acted are not reopened. Example: after a bet of 100 with minRaise
            // 100, raising to 200 is full but an all-in to 150 is not.
            if (streetBet[seat] - currentBet >= minRaise) {
                minRaise = streetBet[seat] - currentBet;
                raises++;
            }

            currentBet = streetBet[seat];
        }

        put(seat);
        put(amount);
        put(chips[seat]);
        putPots(true);
        emit(new GameEvent(chips[seat] == 0L ? 13 : type, null, null, take(), null));
    }

    // Hands the turn to the next seat that must act, or ends the street or the hand.
    private void next() {
        if (live() < 2) {
            refund();
            splitPots();

            for (int s = 0; s < SEATS; s++) {
                // With one player left, that player takes every pot without a showdown.
                for (int i = 0; i < potCount && inHand[s] && !folded[s]; i++) {
                    collected[s] += potAmounts[i];
                }
            }

            results(false, null);
            return;
        }

        // Searches from the seat after the actor; k = SEATS checks the actor itself last.
        for (int k = 1; k <= SEATS; k++) {
            int s = (actor + k) % SEATS;

            if (mustAct(s)) {
                offer(s);
                return;
            }
        }

        // The unmatched top bet goes back before the next card or the showdown.
        refund();

        if (boardCount == 5) {
            showdown();
            return;
        }

        putPots(false);
        // Event 4 is the flop [3, c, c, c]; 5 is the turn and 6 the river [1, c]. The pots go
        // without a count.
        long[] pots = take();

        if (boardCount == 0) {
            board[0] = deck[deckPos++];
            board[1] = deck[deckPos++];
            board[2] = deck[deckPos++];
            boardCount = 3;
            emit(new GameEvent(4, new byte[]{3, board[0], board[1], board[2]}, null, pots, null));
        } else {
            board[boardCount] = deck[deckPos++];
            emit(new GameEvent(boardCount == 3 ? 5 : 6, new byte[]{1, board[boardCount]}, null, pots, null));
            boardCount++;
        }

        newRound();
        // The first to act on each new street sits left of the button. When nobody must act
        // (all-ins), the recursion runs out the board to the showdown.
        actor = button;
        next();
    }

    private void newRound() {
        for (int s = 0; s < SEATS; s++) {
            streetBet[s] = 0L;
            acted[s] = false;
            actedRaises[s] = 0;
        }

        currentBet = 0L;
        minRaise = bigBlind;
        raises = 0;
    }

    private int live() {
        int count = 0;

        for (int s = 0; s < SEATS; s++) {
            if (inHand[s] && !folded[s]) {
                count++;
            }
        }

        return count;
    }

    private boolean canAct(int seat) {
        return inHand[seat] && !folded[seat] && chips[seat] > 0L;
    }

    private boolean othersCanAct(int seat) {
        for (int s = 0; s < SEATS; s++) {
            if (s != seat && canAct(s)) {
                return true;
            }
        }

        return false;
    }

    private boolean mustAct(int seat) {
        // A seat acts while it owes chips. It also acts before its first action on the street, if
        // someone else could still answer it.
        return canAct(seat) && (streetBet[seat] < currentBet || !acted[seat] && othersCanAct(seat));
    }

    // Event 7: the options of the seat and [call amount, stack, smallest raise, largest raise].
    private void offer(int seat) {
        long stack = chips[seat];
        long need = currentBet - streetBet[seat];
        long most = streetBet[seat] + stack;
        long least = currentBet + minRaise;
        // Betting is open before a seat's first action or after a later full raise, provided
        // someone is left to answer and the seat has more chips than the call. Example: currentBet
        // 200, streetBet 50, stack 1000, minRaise 100 give need 150, most 1050, least 300.
        boolean open = (!acted[seat] || actedRaises[seat] < raises) && othersCanAct(seat) && stack > need;
        boolean raise = open && most > least;

        int[] codes = new int[6];
        int n = 0;

        // Fold is offered only when there is something to call.
        if (need == 0L) {
            codes[++n] = 19;
        } else {
            codes[++n] = 31;

            if (stack > need) {
                codes[++n] = 20;
            }
        }

        if (raise) {
            codes[++n] = 21;
        } else {
            // Without a raise, the smallest raise is the all-in total, so limits[2] equals
            // limits[3].
            least = most;
        }

        // All-in is also the only way to call when the stack is at most the amount owed.
        if (open || stack <= need) {
            codes[++n] = 22;
        }

        codes[0] = n;
        options = new int[n + 1];
        System.arraycopy(codes, 0, options, 0, n + 1);
        limits = new long[]{Math.min(need, stack), stack, least, most};

        actor = seat;
        wait = AI_STEPS;
        // Kept so that a refused action can be answered with the same request.
        request = new GameEvent(7, new byte[]{(byte) seat}, options, limits, null);
        emit(request);
    }

    // Gives back the part of the largest bet that nobody matched (event 24 with the new stack).
    private void refund() {
        int top = -1;
        long first = 0L;
        long second = 0L;

        for (int s = 0; s < SEATS; s++) {
            if (total[s] > first) {
                second = first;
                first = total[s];
                top = s;
            } else if (total[s] > second) {
                second = total[s];
            }
        }

        // Only a unique top total is refunded, and only to a player still in. Totals 500, 300, 300
        // give 200 back; 500, 500 give nothing.
        if (top >= 0 && first > second && inHand[top] && !folded[top]) {
            long back = first - second;

            chips[top] += back;
            total[top] -= back;
            streetBet[top] -= back;

            emit(stackEvent(top));
        }
    }

    // Event 24: the seat's stack and name.
    private GameEvent stackEvent(int seat) {
        put(0);
        put(seat);
        put(chips[seat]);
        put(0);
        return new GameEvent(24, null, null, take(), new String[]{names[seat]});
    }

    // Main pot first: each all-in amount of a player still in caps one pot; a pot goes to the
    // players still in who paid into all of it. Chips nobody still in can win join the pot before.
    private void splitPots() {
        // Recomputed from total on each call and moves no chips, so callers may run it at any
        // time.
        long prev = 0L;
        potCount = 0;

        while (true) {
            long level = Long.MAX_VALUE;

            for (int s = 0; s < SEATS; s++) {
                // Example: A all-in for 100, B and C at 300 gives a 300 pot for A, B and C and a
                // 400 pot for B and C.
                if (inHand[s] && !folded[s] && chips[s] == 0L && total[s] > prev && total[s] < level) {
                    level = total[s];
                }
            }

            long amount = 0L;
            int eligible = 0;

            for (int s = 0; s < SEATS; s++) {
                long paid = Math.min(total[s], level);

                if (paid > prev) {
                    amount += paid - prev;

                    if (inHand[s] && !folded[s]) {
                        eligible |= 1 << s;
                    }
                }
            }

            if (amount > 0L) {
                if (eligible == 0 && potCount > 0) {
                    potAmounts[potCount - 1] += amount;
                } else {
                    potAmounts[potCount] = amount;
                    potSeats[potCount] = eligible;
                    potCount++;
                }
            }

            if (level == Long.MAX_VALUE) {
                return;
            }

            prev = level;
        }
    }

    // Event 18 shows the cards of everyone still in; each pot goes to its best hands, split
    // evenly, the odd chips one each to the winners nearest the button's left.
    private void showdown() {
        int count = live();
        byte[] data = new byte[1 + 4 * count];
        int pos = 0;
        int[] scores = new int[SEATS];
        data[pos++] = (byte) count;

        for (int k = 1; k <= SEATS; k++) {
            int s = (button + k) % SEATS;

            if (inHand[s] && !folded[s]) {
                shown[s] = true;
                scores[s] = Creature.evaluate(handOf(s, s));
                data[pos++] = (byte) s;
                // Each record is the seat, 2, then the two hole cards.
                data[pos++] = 2;
                data[pos++] = hole[s][0];
                data[pos++] = hole[s][1];
            }
        }

        putPots(false);
        emit(new GameEvent(18, data, null, take(), null));

        for (int i = 0; i < potCount; i++) {
            int best = -1;
            int winners = 0;

            for (int s = 0; s < SEATS; s++) {
                if ((potSeats[i] & 1 << s) != 0) {
                    // best starts at -1, so the first eligible seat sets it; scores are never
                    // negative.
                    if (scores[s] > best) {
                        best = scores[s];
                        winners = 0;
                    }

                    if (scores[s] == best) {
                        winners++;
                    }
                }
            }

            long share = potAmounts[i] / winners;
            long odd = potAmounts[i] % winners;

            for (int k = 1; k <= SEATS; k++) {
                int s = (button + k) % SEATS;

                if ((potSeats[i] & 1 << s) != 0 && scores[s] == best) {
                    // A pot of 101 between two winners gives 50 each, and the first winner after
                    // the button gets the extra 1.
                    collected[s] += share + (odd-- > 0L ? 1L : 0L);
                }
            }
        }

        results(true, scores);
    }

    // Event 19 for each viewer: winners first, then the others; per record the seat and its 7
    // hand cards (others' unshown hole cards -2), name and label, and the chips won or lost.
    private void results(boolean showdown, int[] scores) {
        int count = 0;
        int[] order = new int[SEATS];

        for (int pass = 0; pass < 2; pass++) {
            for (int k = 1; k <= SEATS; k++) {
                int s = (button + k) % SEATS;

                // Pass 0 lists the winners and pass 1 the others, each from the seat after the
                // button. Seats that left mid-hand are not listed.
                if (inHand[s] && (collected[s] > 0L) == (pass == 0)) {
                    order[count++] = s;
                }
            }
        }

        // Two labels per record: the name, then the label.
        String[] labels = new String[count << 1];
        long[] amounts = new long[count];

        for (int i = 0; i < count; i++) {
            int s = order[i];

            // The pots reach the stacks here.
            chips[s] += collected[s];
            labels[i << 1] = names[s];
            // The label is null when the hand ended without a showdown.
            labels[(i << 1) + 1] = folded[s] ? "Folded" : showdown ? HAND_NAMES[scores[s] >> 20] : null;
            // A winner shows what it collected, not net of its bets; the others show minus what
            // they paid.
            amounts[i] = collected[s] > 0L ? collected[s] : -total[s];
        }

        for (int v = 0; v <= SEATS; v++) {
            byte[] data = new byte[1 + 8 * count];
            int pos = 0;
            data[pos++] = (byte) count;

            for (int i = 0; i < count; i++) {
                byte[] hand = handOf(order[i], v);

                data[pos++] = (byte) order[i];
                System.arraycopy(hand, 0, data, pos, 7);
                pos += 7;
            }

            send(v, new GameEvent(19, data, null, amounts, labels));
        }

        state = RESULTS;
        // step() counts wait up from 0 towards READY_STEPS.
        wait = 0;
    }

    // The seat's 7 hand cards as the viewer sees them.
    private byte[] handOf(int seat, int viewer) {
        byte[] hand = new byte[7];
        // Hole cards are open to their owner and, after a showdown, to everyone.
        boolean open = seat == viewer || shown[seat];

        System.arraycopy(board, 0, hand, 0, 5);
        hand[5] = open ? hole[seat][0] : (byte) -2;
        hand[6] = open ? hole[seat][1] : (byte) -2;
        return hand;
    }

    private int nextIn(int from) {
        for (int k = 1; k <= SEATS; k++) {
            // + SEATS keeps from -1 in range. Returns -1 when nobody is in the hand.
            int s = (from + k + SEATS) % SEATS;

            if (inHand[s]) {
                return s;
            }
        }

        return -1;
    }

    // ---- AI ---------------------------------------------------------------------------------

    // Strength 0..100 of the hand, plus noise: raise when strong, call what the strength can
    // pay for, otherwise check or fold.
    private void playAi() {
        int seat = actor;
        // Adds noise of -10..10 to the strength.
        int strength = strength(seat) + MathUtil.random(21) - 10;
        long need = limits[0];
        // The part of its chips for this street the AI will pay. Strength 70 with stack 900 and
        // 100 already in gives 40% of 1000, which is 400; below strength 30 the budget is
        // negative.
        long budget = (strength - 30) * (chips[seat] + streetBet[seat]) / 100;
        long pot = 0L;

        splitPots();
        for (int i = 0; i < potCount; i++) {
            pot += potAmounts[i];
        }

        int option;
        long amount = 0L;

        // The raise check comes first, so the all-in branch is only reached at 85 or more when
        // raising is not offered.
        if (strength >= 75 && has(21)) {
            option = 21;
            // Raises to the current bet plus half the pot, kept within the offered limits.
            amount = Math.min(limits[3], Math.max(limits[2], currentBet + pot / 2));
        } else if (strength >= 85 && has(22)) {
            option = 22;
        } else if (need == 0L) {
            option = 19;

            // With nothing to call, a hand of 55 or more makes the smallest raise one time in
            // three.
            if (strength >= 55 && has(21) && MathUtil.random(3) == 0) {
                option = 21;
                amount = limits[2];
            }
        } else if (need <= budget || need <= bigBlind && strength >= 30) {
            option = has(20) ? 20 : strength >= 60 ? 22 : 31;
        } else {
            option = 31;
        }

        act(seat, option, amount);
    }

    private boolean has(int option) {
        return ItemTable.hasOption(options, option);
    }

    private int strength(int seat) {
        int a = hole[seat][0] & 15;
        int b = hole[seat][1] & 15;
        a = a == 1 ? 14 : a;
        b = b == 1 ? 14 : b;

        if (boardCount == 0) {
            int high = Math.max(a, b);
            int low = Math.min(a, b);

            if (high == low) {
                // Pocket pairs score 56 (twos) to 92 (aces).
                return 50 + high * 3;
            }

            // Otherwise twice the high card plus the low, with 5 more if suited, 4 if connected, 2
            // with one gap. A-K suited gives 28 + 13 + 5 + 4 = 50.
            return high * 2 + low + ((hole[seat][0] >> 4) == (hole[seat][1] >> 4) ? 5 : 0)
                    + (high - low == 1 ? 4 : high - low == 2 ? 2 : 0);
        }

        byte[] hand = handOf(seat, seat);

        int category = Creature.evaluate(hand) >> 20;

        // When the board alone makes the same category, the hole cards add nothing, so the hand
        // counts as 25.
        if (category == Creature.evaluate(board) >> 20) {
            return 25;
        }

        // A pair scores 40, two pair 60, three of a kind 80, and a straight or better 100.
        return Math.min(100, category * 20 + 20);
    }

    // ---- events -----------------------------------------------------------------------------

    // To a new viewer: 23 (table state, stake unit, theme), 22 (its seat and the seats free when
    // it sat down; not to observers), 21 (everyone seated) and 25 for each other player.
    private void snapshot(int viewer, int free) {
        putBlock();
        put(smallBlind);
        put(theme);
        send(viewer, new GameEvent(23, null, null, take(), null));

        if (viewer < SEATS) {
            send(viewer, new GameEvent(22, null, new int[]{viewer, free}, null, null));
        }

        int count = 0;
        // Placeholder for the count, set once the seats are counted.
        put(0);

        for (int s = 0; s < SEATS; s++) {
            if (seated[s]) {
                // Each roster record is 0, seat, stack.
                put(0);
                put(s);
                put(chips[s]);
                count++;
            }
        }

        long[] roster = take();
        roster[0] = count;
        String[] who = new String[count];
        count = 0;

        for (int s = 0; s < SEATS; s++) {
            if (seated[s]) {
                who[count++] = names[s];
            }
        }

        send(viewer, new GameEvent(21, null, null, roster, who));

        for (int s = 0; s < SEATS; s++) {
            if (seated[s] && s != viewer) {
                send(viewer, profile(s));
            }
        }
    }

    private GameEvent profile(int seat) {
        // Seven zero appearance values, with the avatar sent as a long.
        return new GameEvent(25, new byte[]{(byte) seat}, new int[7], new long[]{avatars[seat]},
                new String[]{names[seat]});
    }

    // [hand number, button, 0, pot count, pots..., board count, board...]
    private void putBlock() {
        put(hands);
        put(button);
        put(0);
        putPots(true);
        put(boardCount);

        for (int i = 0; i < boardCount; i++) {
            put(board[i]);
        }
    }

    private void putPots(boolean counted) {
        splitPots();

        if (counted) {
            put(potCount);
        }

        for (int i = 0; i < potCount; i++) {
            put(potAmounts[i]);
        }
    }

    private void put(long value) {
        // Holds at most 64 values between take() calls.
        buf[len++] = value;
    }

    // The values put since the last take.
    private long[] take() {
        long[] out = new long[len];

        System.arraycopy(buf, 0, out, 0, len);
        len = 0;
        return out;
    }

    private void emit(GameEvent event) {
        // Goes to every queue, the observers' included.
        send(queues, event);
    }

    private void send(int viewer, GameEvent event) {
        if (queues[viewer] != null) {
            queues[viewer].addElement(event);
        }
    }

    /**
     * Goes to the given queues, which may be a copy taken before a queue was added.
     */
    private static void send(Vector[] to, GameEvent event) {
        for (int i = 0; i <= SEATS; i++) {
            if (to[i] != null) {
                to[i].addElement(event);
            }
        }
    }
}
