package game.play;

// The table as the client sees it: phase, betting options and limits, pots, board, seats and
// timers. Phases: 0 idle, 1 blinds, 2 deal, 3 flop, 4 turn, 5 river, 6 showdown, 7 results,
// 8 waiting for an action, 9 a player acted, 10 results over.
public final class ItemTable {
    // Chip values, ascending; table 205 row 0 has one chip image per value, in this order.
    public static int[] chipValues = {1, 5, 25, 100, 500, 1000, 5000, 25000, 100000};

    private int phase;
    private int[] actions;
    private int current;
    private boolean waiting;
    private long minBet;
    private long maxBet;
    private long raiseMin;
    private long raiseMax;
    private long stakeUnit;
    private long[] sidePots;
    private byte[] board;
    private byte round;
    private byte theme;
    private int dealerSeat;
    private boolean[] freeSeats;
    private String[] seatNames;
    private int[] seatStates;
    private boolean observing;
    private boolean autoPlay;
    private byte option;
    private long turnStart;
    private long turnLength;
    private long countdownStart;
    private long countdownLength;
    private boolean roundOver;

    public void init() {
        board = new byte[5];
        freeSeats = new boolean[8];
        seatNames = new String[8];
        seatStates = new int[8];
        reset();
    }

    // Clears the table state; the table theme stays.
    public void reset() {
        phase = 0;
        actions = null;
        current = -1;
        waiting = false;
        minBet = 0L;
        maxBet = 0L;
        raiseMin = 0L;
        raiseMax = 0L;
        stakeUnit = 0L;
        sidePots = null;
        round = 0;
        dealerSeat = -1;
        observing = false;
        autoPlay = false;
        option = 0;
        turnLength = 0L;
        countdownLength = 0L;
        roundOver = false;
        // Seat choosing is a static flag on Creature, so clearing it here affects every table
        // instance.
        setSeatPending(false);

        for (int i = 0; i < 5; i++) {
            board[i] = 0;
        }

        for (int i = 0; i < 8; i++) {
            freeSeats[i] = true;
            seatNames[i] = null;
            seatStates[i] = 0;
        }
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    // ---- options: [count, code...] ----------------------------------------------------------

    // A new request also ends the wait for the answer to the last action.
    public void setActions(int[] actions) {
        // A null request leaves the waiting flag as it was.
        this.actions = actions;

        if (actions != null) {
            waiting = false;
        }
    }

    public int[] getActionInfo() {
        return actions;
    }

    public boolean hasOption(int code) {
        return hasOption(actions, code);
    }

    // Whether the options [count, code...] (or null) offer the code.
    public static boolean hasOption(int[] options, int code) {
        if (options != null) {
            // options[0] is the count; the codes sit at positions 1..count.
            for (int i = 1; i <= options[0]; i++) {
                if (options[i] == code) {
                    return true;
                }
            }
        }

        return false;
    }

    public void clearActions() {
        actions = null;
    }

    // Marks the seat as acting (status 2) unless it folded or is all-in; -1 stops the turn timer.
    public void setActor(byte seat) {
        // A negative seat only stops the turn timer; naming a seat does not start it.
        if (seat < 0) {
            turnLength = 0L;
            return;
        }

        Creature creature = Creature.getAtSeat(seat);

        // Folded (8) and all-in (6) players keep their status.
        if (creature != null && creature.getStatus() != 8 && creature.getStatus() != 6) {
            creature.setStatus(2);
        }
    }

    public void setCurrent(byte seat) {
        current = seat;
    }

    public int getCurrentSeat() {
        return current;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public boolean isActionSent() {
        // This is the same flag as isWaiting.
        return waiting;
    }

    // ---- limits of event 7 ------------------------------------------------------------------

    public void setMinBet(long amount) {
        minBet = amount;
    }

    public void setMaxBet(long amount) {
        maxBet = amount;
    }

    public void setBetRange(long min, long max) {
        raiseMin = min;
        raiseMax = max;
    }

    public long getCallAmount() {
        return minBet;
    }

    // The smallest raise: the street's total bet after it.
    public long getRaise() {
        return raiseMin;
    }

    // The largest raise (all-in).
    public long getMaxRaise() {
        return raiseMax;
    }

    // ---- pots and board ---------------------------------------------------------------------

    // The table's stake unit (the small blind); it chooses the chip colours.
    public void setStakeUnit(long amount) {
        stakeUnit = amount;
    }

    public long[] getSidePots() {
        return sidePots;
    }

    public void setSidePots(long[] pots) {
        sidePots = pots;
    }

    public void setBoardCard(int i, byte card) {
        board[i] = card;
    }

    public byte[] getBoardCards() {
        return board;
    }

    public void setRound(byte round) {
        this.round = round;
    }

    public void setTableTheme(byte theme) {
        this.theme = theme;
    }

    public byte getTableTheme() {
        return theme;
    }

    public void setDealerSeat(int seat) {
        dealerSeat = seat;
    }

    public int getDealerSeat() {
        return dealerSeat;
    }

    // ---- seats ------------------------------------------------------------------------------

    public void setSeatEmpty(int seat, boolean empty) {
        freeSeats[seat] = empty;
    }

    public boolean isSeatFree(int seat) {
        return freeSeats[seat];
    }

    // The next free seat from `from` in direction dir (+1 or -1), without wrapping; -1 if none.
    public int nextFreeSeat(int from, int dir) {
        // The search starts next to from, so from -1 with dir 1 checks seat 0 first.
        for (int seat = from + dir; seat >= 0 && seat < 8; seat += dir) {
            if (freeSeats[seat]) {
                return seat;
            }
        }

        return -1;
    }

    // The local player is choosing a seat.
    public boolean isSpectating() {
        return Creature.seatPending;
    }

    public void setSeatPending(boolean pending) {
        Creature.seatPending = pending;
    }

    // While choosing, the local player's seat is the proposed one.
    public int getSelectedSeat() {
        return Creature.getLocal().getSeat();
    }

    public void moveSeatCursor(int dir) {
        Creature local = Creature.getLocal();
        int seat = nextFreeSeat(local.getSeat(), dir);

        // Past the last free seat in that direction, the cursor stays put; current follows the
        // cursor.
        if (seat != -1) {
            local.setSeat(seat);
            current = seat;
        }
    }

    public void setSeatName(byte seat, String name) {
        seatNames[seat] = name;
    }

    public int getSeatState(int seat) {
        return seatStates[seat];
    }

    public void setSeatState(int seat, int state) {
        seatStates[seat] = state;
    }

    public void setObserving(boolean observing) {
        this.observing = observing;
    }

    public boolean isObserving() {
        return observing;
    }

    // ---- automatic play ---------------------------------------------------------------------

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoAction() {
        return autoPlay;
    }

    // A pre-selected option; 19 makes the next request for the local seat check at once.
    public void setOption(byte option) {
        this.option = option;
    }

    public boolean isAutoCheck() {
        return option == 19;
    }

    // ---- timers -----------------------------------------------------------------------------

    public void startTurnTimer(long millis) {
        turnStart = System.currentTimeMillis();
        turnLength = millis;
    }

    public void startCountdown(long millis) {
        countdownStart = System.currentTimeMillis();
        countdownLength = millis;
    }

    public boolean needsAdvance() {
        return turnLength > 0L || countdownLength > 0L;
    }

    // Runs the timers: the turn timer stops when it ends or an action was sent; the end of the
    // results countdown sets phase 10 and the round-over signal.
    public void advance() {
        long now = System.currentTimeMillis();

        // Sending an action (waiting) stops the turn timer at once.
        if (waiting || now - turnStart >= turnLength) {
            turnLength = 0L;
        }

        // Ends the results countdown whatever the phase. This happens only once, since the length
        // is cleared.
        if (countdownLength > 0L && now - countdownStart >= countdownLength) {
            countdownLength = 0L;
            phase = 10;
            roundOver = true;
        }
    }

    // True once after the results countdown ended.
    public boolean isRoundOver() {
        // Read-and-clear, so only the first caller after the countdown sees true.
        boolean over = roundOver;
        roundOver = false;
        return over;
    }

    // Milliseconds left of the results countdown.
    public int getTimeLeft() {
        if (countdownLength <= 0L) {
            return 0;
        }

        return (int) Math.max(0L, countdownLength - (System.currentTimeMillis() - countdownStart));
    }

    // What is left of the results countdown, else of the turn timer, in percent.
    public int getTimerPercent() {
        long now = System.currentTimeMillis();

        if (countdownLength > 0L) {
            // For a 10000 ms countdown 2500 ms in, this gives 100 - 25 = 75. Past the end it stays
            // at 0.
            return (int) Math.max(0L, 100L - (now - countdownStart) * 100L / countdownLength);
        }

        if (turnLength > 0L) {
            return (int) Math.max(0L, 100L - (now - turnStart) * 100L / turnLength);
        }

        return 0;
    }

    // ---- chips ------------------------------------------------------------------------------

    // The first of the five chip values drawn: the largest value up to the stake unit.
    public int getChipColorOffset() {
        int offset = 0;

        // Stops at chipValues.length - 5 (4), so five values always follow. With stake unit 50,
        // the values 5 and 25 are at most 50 and 100 is not, so the offset is 2 and the chips run
        // 25..5000. Stake unit 0 keeps offset 0.
        while (offset < chipValues.length - 5 && chipValues[offset + 1] <= stakeUnit) {
            offset++;
        }

        return offset;
    }

    // How many chips of each of the five values (from getChipColorOffset) make up the amount,
    // largest first, at most maxPerStack of each.
    public int[] splitChips(int maxPerStack, long amount) {
        int[] counts = new int[5];
        int offset = getChipColorOffset();

        // Greedy from the largest value. Offset 0, amount 137, at most 10 each: 100 once, 25 once,
        // 5 twice, 1 twice, giving {2, 2, 1, 1, 0}. Whatever is left after the smallest value is
        // not drawn.
        for (int i = 4; i >= 0; i--) {
            long count = Math.min(maxPerStack, amount / chipValues[offset + i]);

            counts[i] = (int) count;
            amount -= count * chipValues[offset + i];
        }

        return counts;
    }
}
