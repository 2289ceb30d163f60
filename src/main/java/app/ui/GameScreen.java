/*
 * Runs the shared screen logic of a poker-style table game on top of ScreenBase. A numbered
 * screen-state machine is driven by setScreenState and advanced each frame by updateGame.
 * updateGame also polls one GameEvent per frame from the GameHost session and handles per-state
 * input, notices and menu updates. Menu actions arrive as packed commands in handleCommand, and
 * onServerEvent turns server payloads into seat, card, bet and result changes on the shared
 * Creature and ItemTable state. Hand results go into parallel record arrays, are replayed seat by
 * seat and credited once in finishHand before a ready message is sent. Settings, name, look,
 * tournament progress and flags live in seven records, loaded by loadSettings and written through
 * writeRecord.
 */
package app.ui;

import core.Assets;
import core.Command;
import core.Engine;
import core.Rect;
import core.Screen;
import core.graphics.Canvas;
import game.play.Creature;
import game.play.GameEvent;
import game.play.ItemTable;
import game.inventory.InventoryScreen;
import online.BuddyList;
import online.GameHost;
import online.Lobby;
import online.Notice;
import platform.midlet.AppProperties;
import screen.ScreenBase;
import text.ResourceUtil;
import widget.UiNode;

import java.util.Hashtable;
import java.util.Vector;

public abstract class GameScreen extends ScreenBase {
    /**
     * Zero means the idle timer is not armed. checkTimeout arms it with currentTime(), and key
     * presses, key releases, menu openings, transitions and connecting put it back to zero, which
     * restarts the minute.
     */
    private long idleStartTime = 0L;

    /**
     * Set to 1–4 by commands 88–92 just before a score request. buildRecordList reads it to decide
     * whether reply entries are pairs or triples and how rows are numbered.
     */
    private int actionMode = 0;

    /**
     * Current screen state. Only setScreenState writes it, at the very end of that method, so the
     * switch inside still sees the previous value.
     */
    protected int state;

    /**
     * Set by command 25 to the state that was current. updateGame treats a match with the current
     * state as if that state's timer had already expired.
     */
    private int returnState;

    /**
     * Menu to reopen when a notice is dismissed through command 102. showNotice records it unless
     * the current menu is already one of the notice menus 41 or 42.
     */
    private int menuReturnCode;

    /**
     * Nonzero while a key timer runs. startKeyTimer stores the type here; clearKeyTimer,
     * startOfflineGame and opening menus 6 or 10 set it back to zero, which hasPendingSelect
     * reports.
     */
    protected int pendingSelect = 0;

    protected int lastKeyCode = -1;

    protected long lastKeyTime = -1L;

    /**
     * Index of the focused table slot or room. onPageChanged wraps it, selectFocus pins it to 0 in
     * demo mode, and commands 29 and 41 use it to pick the focused child or room.
     */
    private int focusIndex = 0;

    /**
     * Parsed "locnum" of a room, or -1 when unknown. showRoomList fills it only while it is -1,
     * lookupLocale refreshes it on focus changes, and command 72 clears it.
     */
    private int localeId = -1;

    /**
     * Fourteen ints created in startGame. submitResult reads a long from index 0 through
     * Lobby.readLong and compares it with the submitted score.
     */
    private int[] timeArray;

    private int retryCount;

    /**
     * Guards the end of a hand. Once true, finishHand neither credits winnings again nor sends a
     * second ready; onRecordsLoaded clears it when the next result arrives.
     */
    private boolean sendingFlag = false;

    private boolean showFps;

    private boolean showServerVersion;

    /**
     * Default 7, replaced in startGame by the DEBUG_num_tournament_ai property when that is
     * present. Integer.parseInt throws on a non-numeric value.
     */
    private int tournamentAiCount = 7;

    protected boolean toggleFlag = false;

    public static final int[] MULTIPLIER_OPTIONS = {1, 2, 3};

    public static final int[] TIMER_OPTIONS = {5, 10, 30, 50, 100};

    public static final int[] DELAY_OPTIONS = {0, 5, 10, 15};

    /**
     * Wraps over 0–2 in stepSelection and goes to createTournament unchanged.
     */
    private int selectRow;

    /**
     * Wraps over 0–4 in stepSelection, the same range as the five STACK_SIZES entries it indexes.
     */
    private int selectCol;

    /**
     * Wraps over 0–3 in stepSelection. startOfflineGame passes it multiplied by 5, so 0, 5, 10 or
     * 15.
     */
    private int selectPage;

    /**
     * Wraps over 2–8 in stepSelection and starts at 8 after resetSelection. createTournament
     * receives it minus one, so 1–7.
     */
    private int selectDepth;

    /**
     * Set by command 66. The next applyStats call clears it and pushes menu 21, unless rankPending
     * was also set.
     */
    private boolean achievementPending;

    /**
     * Set by command 65. The next applyStats call clears it and pushes menu 22, and it is checked
     * before achievementPending, so only one menu opens per call.
     */
    private boolean rankPending;

    /**
     * Counts automatic check-or-fold actions in checkOrFold. The send methods reset it on success,
     * but checkOrFold and onTurnTimeout write saved values back afterwards.
     */
    private int actionTries;

    /**
     * Counts missed turns. onTurnTimeout adds one each time and removes the local player once it
     * reaches 2.
     */
    private int actionBase;

    /**
     * Number of valid entries in the parallel record arrays, at most 8. loadRecords sets it after
     * clipping to the array size and the bytes present.
     */
    protected int recordCount;

    /**
     * Amount per record. finishHand adds it to the chips of the matching player.
     */
    protected long[] recordValues;

    /**
     * Seven cards per record. The entry is null for a seated player whose hand is not shown.
     * getCard and isFolded read it.
     */
    private byte[][] recordData;

    /**
     * Hand rank byte per record. isCardMarked tests bit slot of this value.
     */
    private int[] recordFlags;

    /**
     * Seat byte per record. It is compared with activeId in isActiveRecord and used to find the
     * creature in finishHand.
     */
    protected byte[] recordIds;

    /**
     * Local seat at the moment the last result arrived, or -1 when there is no local creature.
     */
    protected byte activeId;

    /**
     * Cleaned player names per record. A null entry stands for the local player in finishHand, and
     * the array length of 8 caps how many records loadRecords keeps.
     */
    protected String[] recordNames;

    /**
     * Label text per record. isFolded looks for the substring "Folded" in it.
     */
    private String[] recordLabels;

    /**
     * Next position in playQueue during the reveal replay. paintActions advances it by one
     * whenever isAnimating returns false.
     */
    protected int playIndex;

    /**
     * Seats whose cards were revealed by event 18, in arrival order. At most 8 are kept, the array
     * length.
     */
    protected byte[] playQueue;

    /**
     * Number of queued seats. While playIndex is below it the replay is still running, which
     * canAct, updateGame and finishHand all check.
     */
    protected int playCount;

    /**
     * Set by command 43 when a replay is requested. startRound clears it unless the player is
     * observing, and event 22 uses it to decide between leaving and reseating.
     */
    private boolean pendingReplay = false;

    /**
     * Name from record 2, or text 352 when none is stored. restorePlayerName copies it onto the
     * local creature when that has no name.
     */
    private String playerName = null;

    /**
     * When present it holds eight ints: index 0 is the save-enabled flag and 1–7 the appearance
     * values. persistSettings writes this layout and loadSettings accepts nothing else.
     */
    private int[] savedSettings = null;

    /**
     * Last non-negative bankroll seen online. applyStats shows it through formatMoney next to the
     * player name.
     */
    private long lastBankroll = 0L;

    /**
     * Next tournament level. It is written with tourScore and tourBest to record 4 as [round,
     * score, best].
     */
    private int tourRound = 0;

    private int tourBest = 0;

    private int tourScore = 0;

    /**
     * Set by command 85 and cleared by commands 81 and 82. Command 83 skips reopening menu 57
     * while it is true.
     */
    private boolean tourLost = false;

    /**
     * Persisted in record 5. In demo mode checkWinStreak adds one per call and stops play at 5,
     * and command 75 refuses at the same limit.
     */
    private int winStreak = 0;

    /**
     * True when the HO-ATT-DATA property is "true" and record 6 does not hold [1]. It sends
     * startGame to state 1 and state 6 to state 4 until markAttentionSeen clears it.
     */
    private boolean needsAttention = false;

    /**
     * Set in loadSettings from the JCI-Carrier-Id property. Like needsAttention it sends state 6
     * to state 4, and command 110 clears it.
     */
    private boolean carrierPromo = false;

    /**
     * Turn time captured by paintActions on the first frame that has time left. It returns to 0
     * when time runs out or a replay step runs.
     */
    protected int pendingCount = 0;

    /**
     * True while the notice panel is shown. closePanel clears it, and isPanelMoving stays true
     * after that until slideOffset reaches slideTarget.
     */
    protected boolean panelVisible = false;

    /**
     * resetGame sets it back to -1.
     */
    protected int lastStateIndex = -1;

    protected int pendingState = -1;

    /**
     * Indexed by selectCol, whose range 0–4 matches the five entries.
     */
    private static final int[] STACK_SIZES = {5, 10, 30, 50, 100};

    /**
     * Set in state 11 when the session cannot reconnect. showConnectError then pushes menus 6 and
     * 44, condition 34 reports its inverse, and confirmCharacter clears it.
     */
    private boolean disconnected;

    /**
     * Text id per slot row in menus 56 and 57, one for each of the seven rows that populateMenu
     * builds.
     */
    private static final int[] SLOT_LABELS = {
            281, 282, 283, 284, 285, 286, 287};

    /**
     * Sort option last accepted by applyFilter in command 107. populateOptions copies it into
     * menuCursor when the buddy list is rebuilt.
     */
    private int selectedOption = 0;

    /**
     * Cycles 0, 1, 2 on menu 36 and through command 108. It also indexes ListItem.modeIconIds for
     * the sort row label, so it must stay within 0–2.
     */
    private int menuCursor = 0;

    /**
     * Runtime text ids added by buildRecordList, two per row. onMenuOpened removes them after menu
     * 23 is left.
     */
    private int[] listItemIds = null;

    /**
     * Runtime text ids added per seat by the list 32 builder, zero where a seat has none. They are
     * removed when the list is rebuilt and after menu 32 is left.
     */
    private int[] itemIds = null;

    /**
     * Read through getTableValue; only index 0 holds an id, indexes 1–6 return -1.
     */
    private static final int[] MODE_ICONS = {
            0xC7, -1, -1, -1, -1, -1, -1};

    /**
     * Owner flag of the last showRoomList call. openSelection passes it again when a room menu
     * must be rebuilt, and onMenuOpened uses it to pick list node 55 or 56.
     */
    private boolean isOwned = false;

    /**
     * Editable flag of the last showRoomList call, replayed by openSelection.
     */
    private boolean allowEdit = false;

    /**
     * Active flag of the last showRoomList call, replayed by openSelection.
     */
    private boolean isActive = false;

    /**
     * True only while showRoomList opens a menu itself, so onMenuOpened does not call
     * openSelection again for a list still being filled.
     */
    private boolean silentMode = false;

    /**
     * Counts paintScreen calls.
     */
    private int frameCount = 0;

    /**
     * Wall-clock milliseconds at the start of the last paintScreen, returned by getFrameTime.
     */
    private long lastFrameTime = 0L;

    /**
     * Fill colour of the demo badge drawn by paintBlink.
     */
    private int blinkFill = 0x03000;

    /**
     * Border colour of the demo badge drawn by paintBlink.
     */
    private int blinkBorder = 0x08000;

    /**
     * Line-wrap data for the panel text. Null forces paintSlider to wrap again and reset the
     * scroll fields; showNotice and setScreenState(1) set it to null.
     */
    private short[] wrapIndices = null;

    /**
     * Vertical offset of the notice panel. paintScreen eases it toward slideTarget with lerpValue
     * once per paint.
     */
    private int slideOffset = 0;

    /**
     * Offset the panel moves toward: 0 when shown, below the view after closePanel.
     */
    private int slideTarget = 0;

    /**
     * Drawn scroll position of the panel text, eased toward wrapScroll each paint.
     */
    private int wrapOffset = 0;

    /**
     * Wanted scroll position in pixels. updateHold keeps it within 0 to wrapMax times the line
     * height.
     */
    private int wrapScroll = 0;

    /**
     * Number of wrapped lines beyond those visible. Zero means the text fits and updateHold does
     * nothing.
     */
    private int wrapMax = 0;

    // Pairs of icon ids: the first of each pair is swapped for the second on focus and back on blur.
    private static final int[] PAIR_ICONS = {
            0x1B, 0x1C, 0x11, 0x68,
            0x41, 0x4A, 0xA4, 0x6E,
            0x39, 0xA9, -1, -1,
            -1, -1, 0x0E, 0x2A};

    /**
     * Created lazily in state 10 and set to null again in destroy. Many paths test it for null,
     * and isOffline treats a missing session as offline.
     */
    protected GameHost session;

    /**
     * Created by resetGame. It holds phase, seats, board cards, side pots and action options for
     * the table.
     */
    protected ItemTable turnState;

    /**
     * Tick of the last accepted dropConnection, used to ignore repeats within 10 ticks.
     */
    private int lastDisconnectTick = 0;

    /**
     * Overflow of the ticker text in 1/1024 px plus a 20 px margin, set by startTicker. Zero or
     * less means the text fits and barDone starts true.
     */
    private int barMax;

    /**
     * Progress toward barMax, grown by paintTicker.
     */
    private int barValue;

    /**
     * Remaining pause in milliseconds before and after the bar grows.
     */
    private int barDelay;

    /**
     * Set when barValue reaches barMax; barDone copies it once the following pause ends.
     */
    private boolean barReady;

    /**
     * True when the current chat line has been shown long enough for paintTicker to move on.
     */
    private boolean barDone;

    private int hintLevel;

    /**
     * Count of chat lines waiting in the ticker. paintTicker and startTicker show entry hintIndex
     * - 1.
     */
    private int hintIndex;

    /**
     * Time after which paintTicker may move to the next chat line; onShow and paintTicker set it
     * 3000 ms ahead.
     */
    private long hintTime;

    /**
     * Tick at which each of the six scroll slots last restarted. drawScrollingText measures its
     * cycle from here, and resetScrollTick restarts a slot.
     */
    public static int[] lastDrawTicks = new int[6];

    public GameScreen() {
        panelVisible = false;

        // Resource ids of the background, frame and border handed to ScreenBase.
        setBackgroundId(210);
        setFrameId(201);
        setBorderId(204);
    }

    protected final boolean verifyIntegrity() {
        // Passes a fixed list of expected counts to Assets.checkCounts and returns its verdict.
        return Assets.checkCounts(new int[]{48, 6, 119, 1, 11, 4, 4});
    }

    protected final void startGame() {
        super.startGame();
        loadLayout();

        // A pending attention notice replaces the normal start at state 2. The flag is cleared
        // only in memory here, so record 6 still decides on the next run.
        if (needsAttention) {
            setScreenState(1);
            needsAttention = false;
        } else {
            setScreenState(2);
        }

        // Only the presence of each debug property matters, not its value.
        showFps = AppProperties.get("DEBUG_show_fps") != null;
        showServerVersion = AppProperties.get("DEBUG_show_server_version") != null;

        String l = AppProperties.get("DEBUG_num_tournament_ai");
        if (l != null) {
            tournamentAiCount = Integer.parseInt(l);
        }

        // Neither stats menu may open from a flag left over from an earlier run.
        rankPending = achievementPending = false;

        timeArray = new int[14];
        DemoMode.init();
    }

    public final void connectSession() {
        // Resetting the idle timer keeps checkTimeout from counting the time spent connecting.
        session.connect();
        idleStartTime = 0L;
    }

    public final void resetIdleTimer() {
        idleStartTime = 0L;
    }

    public final boolean isLocked() {
        // Same test as condition 29 in checkCondition.
        return checkCondition(29);
    }

    private boolean isOnTableCarousel() {
        // Menu 37 is the owner's room menu opened by showRoomList; command 29 and onMenuOpened use
        // this check.
        return currentMenu() == 37;
    }

    public static Screen createSession() {
        return new InventoryScreen();
    }

    public final void setLastBankroll(long bankroll) {
        lastBankroll = bankroll;
    }

    public final int getState() {
        return state;
    }

    public final void updateRound() {
        // Called each frame in state 14. The idle check runs only while the table reports
        // spectating and the player is not observing; the subclass play update always runs.
        if (turnState.isSpectating() && !isTurnPending()) {
            checkTimeout();
        }

        updatePlay();
    }

    // Leaves the game after a minute without input.
    private void checkTimeout() {
        // Counts only while connected and not already leaving the table.
        if (session != null && session.isConnected() && !session.isLeaving()) {
            // The first call only arms the timer and any input re-arms it, so the minute counts
            // from the last input.
            if (idleStartTime == 0L || hasInput()) {
                idleStartTime = currentTime();
                return;
            }

            // Example: armed at 10000 ms, the leave fires on the first call after 70000 ms.
            // idleStartTime goes back to 0, so it fires once and the next call arms it again.
            if (currentTime() - idleStartTime > 60000L) {
                idleStartTime = 0L;

                // Command 28 leaves the round; the path it takes is in handleCommand.
                handleCommand(28);

                if (session != null) {
                    session.showDialog(4, 1,
                            ResourceUtil.getText(133),
                            ResourceUtil.getText(135));
                }
            }
        }
    }

    public final void updateNavigation() {
        checkTimeout();

        int menu;
        // Menu 44 gets no left and right handling. On menus 53 and 54 the keys step one
        // offline-game selection, on menu 36 they cycle menuCursor, each only while no panel moves
        // and the session is idle.
        if ((menu = currentMenu()) != 44) {
            if (menu != 53 && menu != 54) {
                if (menu == 36 && !isPanelMoving()
                        && (session == null || !session.isBusy())) {
                    if (isRightPressed()) {
                        int cursor = menuCursor;
                        // Example: cursor 2 moved right wraps to 0, cursor 0 moved left wraps to
                        // 2.
                        menuCursor = (cursor < 2) ? (cursor + 1) : 0;
                    } else if (isLeftPressed()) {
                        int cursor = menuCursor;
                        menuCursor = (cursor > 0) ? (cursor - 1) : 2;
                    }
                }
            } else if (!isPanelMoving()
                    && (session == null || !session.isBusy())) {
                if (isRightPressed()) {
                    UiNode list = getFocusedItem();
                    if (list != null) {
                        // The focused row's command holds a direction above bit 10. Right uses it
                        // as 0–3, and left adds 4 to step the same selection backward.
                        int packed = list.getCommand();
                        stepSelection(packed >> 10);
                    }
                } else {
                    UiNode list;
                    if (isLeftPressed() && (list = getFocusedItem()) != null) {
                        int packed = list.getCommand();
                        stepSelection((packed >> 10) + 4);
                    }
                }
            }
        }

        // Online only: advance the table when it asks for it, or while a sent action is waiting.
        if (!isOffline() && (turnState != null)) {
            if (!turnState.needsAdvance()) {
                if (turnState.isWaiting()) {
                    turnState.advance();
                }
            } else {
                turnState.advance();
            }
        }

        // Checked after the advance so a round that ends in this frame reaches onRoundEnd in the
        // same frame.
        if (!isOffline() && (turnState != null)
                && turnState.isRoundOver()) {
            onRoundEnd();
        }
    }

    public void updateGame() {
        // First pass: timed transitions. A state moves on when its timer runs out or when command
        // 25 stored this same state in returnState.
        switch (state) {
            case 2:
                // If condition 4 fails, command 8 is issued instead of waiting on the timer.
                if (!checkCondition(4)) {
                    handleCommand(8);
                    break;
                }

                if (isTimerDone(0) || (returnState == state)) {
                    setScreenState(7);
                }

                break;

            case 7:
                // Not initialized yet: on timeout go to state 3 when condition 5 holds, else apply
                // a stored language (setting 3 at 0 or above) and call resetGame without leaving
                // state 7. Once isInitialized holds, the timeout moves to state 6.
                if (!checkCondition(6)) {
                    if (isTimerDone(0) || (returnState == state)) {
                        if (checkCondition(5)) {
                            setScreenState(3);
                            break;
                        }

                        int langId;
                        if ((langId = getSetting(3)) > -1) {
                            setLanguage(langId);
                            ResourceUtil.loadLanguage(langId);
                            reloadTexts();
                            putSetting(4, langId);
                        }

                        resetGame();
                    }
                } else if (isTimerDone(0)
                        || (returnState == state)) {
                    setScreenState(6);
                }
                break;

            case 8:
                // Timer 1 was started with 1000 or 6000 ms by setScreenState(8); afterwards cue 0
                // plays and state 10 begins.
                if (isTimerDone(1) || (returnState == state)) {
                    playCue(0);
                    setScreenState(10);
                }

                updateLoading();
                break;

            case 16:
                // Timer 2 runs 4000 ms from setScreenState(16); then command 10 is issued.
                if (isTimerDone(2)) {
                    handleCommand(10);
                }
                break;

            default:
                break;
        }

        int menu = currentMenu();

        // Events are polled online, or offline while on menu 43 or outside state 14. At most one
        // event is handled per frame.
        if ((session != null) && (!isOffline() || (menu == 43) || (state != 14))) {
            boolean ready = canReceiveEvents();
            boolean inviteOpen = (currentMenu() == 18);
            // Passed to pollEvent along with readiness and whether invite menu 18 is open; true
            // while a reveal or end phase still has queued seats to replay.
            boolean revealing = ((isRevealPhase() || isEndPhase()) && (playIndex < playCount));

            GameEvent event = session.pollEvent(ready, inviteOpen, revealing);

            if (event != null) {
                onServerEvent(event);
            }
        }

        // Second pass: per-state input.
        switch (state) {
            case 1:
                updateHold(true);

                // In state 1, fire or the left soft key records the notice as seen and continues
                // to state 2; the right soft key goes to the base handler as command 10.
                if (isFirePressed()
                        || isKeyPressed(KEY_SOFT_LEFT)) {
                    markAttentionSeen();
                    setScreenState(2);
                } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
                    super.handleCommand(10);
                }

                break;

            case 10:
                // onConfirm runs only when online and the lobby reports ready.
                if (!checkCondition(29)
                        && (session != null)
                        && (session.getLobby() != null)
                        && session.getLobby().isReady()) {
                    onConfirm();
                }

                break;

            case 13:
                updateNavigation();
                break;

            case 14:
                updateRound();
                break;

            default:
                break;
        }

        // Queued notices are shown one at a time, never over an open notice menu or a moving
        // panel.
        if ((menu != 41)
                && (menu != 42)
                && !isPanelMoving()
                && (session != null)
                && (session.noticeCount() > 0)) {
            showNotice(session.nextNotice());
        }

        if (DemoMode.hasUpsell() && (currentMenu() == 61)) {
            DemoMode.showUpsell();
        }

        // While the session is busy, normal menu input is skipped for this frame. Fire or the
        // right soft key drops the connection unless it is reconnecting.
        if ((session != null) && session.isBusy()) {
            if ((session != null)
                    && GameHost.getInstance().isBusy()) {
                if (!session.isReconnecting()
                        && (isFirePressed() || isKeyPressed(KEY_SOFT_RIGHT))) {
                    dropConnection();
                }

                updateBusy();
            }

            return;
        }

        // Menus take input only while no panel is on screen; while the panel is up, keys go to
        // updateHold, which may close it.
        if (!isPanelMoving()) {
            updateMenu();
        } else if (panelVisible) {
            updateHold(false);
        }
    }

    private void updateHold(boolean preserveOnInput) {
        // With preserveOnInput false (the notice panel) any of the three confirm keys closes the
        // panel. State 1 passes true and leaves those keys to updateGame.
        if (!preserveOnInput
                && (isKeyPressed(KEY_SOFT_LEFT)
                || isFirePressed()
                || isKeyPressed(KEY_SOFT_RIGHT))) {
            closePanel();
            return;
        }

        // Nothing to scroll when no wrap data exists or the text fits.
        if ((wrapIndices == null) || (wrapMax <= 0)) {
            return;
        }

        // Each press scrolls up to five lines, kept within 0 to wrapMax times the line height.
        // Example: line height 12 and wrapMax 7 give 0..84, so down goes 0, 60, 84.
        int speed = ResourceUtil.lineHeight(4);

        if (isUpPressed()) {
            if (wrapScroll > 0) {
                wrapScroll -= Math.min(speed * 5, wrapScroll);
            }
        } else if (isDownPressed()) {
            if (wrapScroll < (wrapMax * speed)) {
                wrapScroll += Math.min(speed * 5, ((wrapMax * speed) - wrapScroll));
            }
        }
    }

    protected void onConfirm() {
    }

    private void startOfflineGame() {
        pendingSelect = 0;

        // The game is built from the four selections: row as is, STACK_SIZES[col], page times 5
        // and depth minus one. Example: row 1, col 2, page 3, depth 8 give 1, 30, 15 and 7.
        session.createTournament(
                getPlayerName(false),
                focusIndex,
                selectRow, STACK_SIZES[selectCol],
                (selectPage * 5), (selectDepth - 1));

        // Without a stored player name, avatar id 163 on the local creature is replaced by 132.
        if ((Creature.getLocal() != null) &&
                (Creature.getLocal().getAvatar() == 163) &&
                (getPlayerName(false) == null)) {
            Creature.getLocal().setAvatar(132);
        }
    }

    public final void showConnectError() {
        setScreenState(13);

        // After a lost, non-reconnectable session, menus 6 and 44 are pushed; an offline session
        // leaves through command 27; otherwise menu 6 opens.
        if (disconnected) {
            pushMenu(6);
            pushMenu(44);
        } else if ((session != null) && session.isOffline()) {
            handleCommand(27);
        } else {
            openMenu(6);
        }
    }

    public void handleCommand(int action) {
        // Commands arrive packed; Command.paramOf and typeOf split them and the switch is on the
        // type. No code follows the switch, so break and return both end the method; only the
        // default branch calls the base handler.
        int param = Command.paramOf(action);
        int type = Command.typeOf(action);

        switch (type) {
            // Type 14: after the base handling, state 6 moves on to state 9.
            case 14:
                super.handleCommand(action);

                if (state == 6) {
                    setScreenState(9);
                    return;
                }

                break;

            // Type 15: after the base handling the current language is stored as setting 4 and
            // auto-connect turned off. From state 3 the flow continues at state 6; when connected,
            // the lobby status text is updated.
            case 15:
                super.handleCommand(action);

                putSetting(4, getLanguage());
                GameHost.setAutoConnect(false);

                if (state == 3) {
                    setScreenState(6);
                    return;
                }

                // On menu 4 a type 18 command is issued as well.
                if (currentMenu() == 4) {
                    handleCommand(18);
                }

                if (session.isConnected()) {
                    session.getLobby().setStatusText(
                            ResourceUtil.getText(15));
                    return;
                }

                break;

            case 24:
                // Type 24 starts a round, which enters state 14.
                startRound();
                return;

            // Type 25 records the state only once initialization is done; updateGame then treats
            // the running timer as finished.
            case 25:
                if (checkCondition(6)) {
                    returnState = state;
                    return;
                }

                break;

            case 26:
                pushMenu(17);
                return;

            case 27:
            // Types 27 and 28 leave the table. The round is torn down only in states above 10, but
            // an offline session is always marked out of game.
            case 28:
                if (getState() > 10) {
                    int current = currentMenu();

                    setScreenState(13);

                    int sub;
                    // When the current menu has a parent other than 6, command type 18 with
                    // parameter 0 runs first.
                    if ((sub = parentMenuOf(currentMenu())) != -1 && sub != 6) {
                        handleCommand(Command.make(18, 0));
                    }

                    // The server connection is dropped only for an online leave with parameter 0;
                    // event 28 passes its byte as the parameter.
                    boolean disconnect = !isOffline() && (param == 0);

                    // An online type 27 returns to menu 10; offline, or for type 28, menu 6 opens.
                    int target = 10;
                    if (isOffline() || (Command.typeOf(action) == 28)) {
                        target = 6;
                    }
                    openMenu(target);

                    if (session != null) {
                        session.leaveGame(disconnect);
                    }

                    if (turnState != null) {
                        turnState.setAutoPlay(false);
                        turnState.reset();
                    }

                    playCue(0);

                    // A notice menu that was open is pushed back on top, with menuReturnCode set
                    // to the menu just opened so dismissing the notice returns there.
                    if ((current == 41) || (current == 42)) {
                        menuReturnCode = currentMenu();
                        pushMenu(current);
                    }
                }

                if (isOffline() && (session != null)) {
                    session.setInGame(false);
                    return;
                }

                break;

            case 29: {
                // Type 29 on menu 13 becomes command (16, 43). On the owner room menu it runs the
                // command of the focused row in node 56.
                if (currentMenu() == 13) {
                    handleCommand(Command.make(16, 43));
                    return;
                }

                if (isOnTableCarousel() && !session.isBusy()) {
                    UiNode list = getMenuRoot();
                    UiNode item = list.findById(56);
                    handleCommand(item.getChild(focusIndex).getCommand());
                    return;
                }

                break;
            }

            case 32:
                Creature.getLocal().discardChanges();
                Creature.getLocal().setLocked(isLocked());

                super.handleCommand(18);
                return;

            case 34:
                confirmCharacter();
                return;

            case 35:
                // Types 35–40 share one gate: a bankroll of 10 or less shows the low-balance
                // dialog instead of joining.
                if (Creature.getLocal().getBankroll() <= 10L) {
                    showLowBalance();
                    return;
                }

                if ((session != null) && !session.isBusy()) {
                    session.getLobby().joinQuickGame();
                    return;
                }

                break;

            case 36:
                if (Creature.getLocal().getBankroll() <= 10L) {
                    showLowBalance();
                    return;
                }

                if ((session != null) && !session.isBusy()) {
                    session.getLobby().joinRoomList();
                    return;
                }

                break;

            case 37:
                if (Creature.getLocal().getBankroll() <= 10L) {
                    showLowBalance();
                    return;
                }

                if ((session != null) && !session.isBusy()) {
                    session.getLobby().joinQuickGame();
                    return;
                }

                break;

            case 38:
                if (Creature.getLocal().getBankroll() <= 10L) {
                    showLowBalance();
                    return;
                }

                if ((session != null) && !session.isBusy()) {
                    session.getLobby().joinSitAndGo();
                    return;
                }

                break;

            case 39:
                if (Creature.getLocal().getBankroll() <= 10L) {
                    showLowBalance();
                    return;
                }

                if ((session != null) && !session.isBusy()) {
                    session.getLobby().joinTournamentList();
                    return;
                }

                break;

            case 40:
                if (Creature.getLocal().getBankroll() <= 10L) {
                    showLowBalance();
                    return;
                }

                if ((session != null) && !session.isBusy()) {
                    session.getLobby().joinPrivate();
                    return;
                }

                break;

            case 41:
                // Type 41 joins a room. When Lobby.hasRoom(rooms, 0) returns true, the focused
                // index replaces the parameter.
                if (!session.isBusy()) {
                    Hashtable[] rooms;

                    if (Lobby.hasRoom(rooms = session.getLobby().getRooms(), 0)) {
                        param = getFocusIndex();
                    }

                    session.getLobby().joinRoom(rooms, param);
                    return;
                }

                break;

            case 42:
                if (session != null) {
                    // In session state 9, menu 10 opens instead of refreshing the room list.
                    if (session.getState() == 9) {
                        if (!session.isBusy()) {
                            openMenu(10);
                            return;
                        }

                        break;
                    }

                    if (!session.isBusy()) {
                        session.getLobby().refreshRooms();
                        return;
                    }
                }

                break;

            case 43:
                // Type 43 marks a replay as requested before sending the request, then runs type
                // 29.
                pendingReplay = true;
                session.getLobby().requestReplay();
                handleCommand(29);
                return;

            case 46:
                restorePlayerName();
                focusIndex = 0;
                session.setOnlineMode(false);
                setScreenState(13);
                handleCommand(Command.make(17, 6));
                return;

            case 47:
                BuddyList.refresh();
                session.getLobby().showWaiting();
                return;

            case 48: {
                // Type 48 stores the buddy row index in the layout table cell at row 34, column 5,
                // then pushes menu 34.
                int index = Command.paramOf(action);
                Assets.setCell(Assets.layoutValue(layoutTable, 0), 34, 5, index);
                pushMenu(34);
                return;
            }

            case 49:
                if (!session.isBusy()) {
                    BuddyList store = getBuddyList();
                    int index = Command.paramOf(action);

                    if (store != null) {
                        if (session != null) {
                            session.getLobby().showWaiting();
                        }

                        store.remove(index);
                    }

                    return;
                }

                break;

            case 50:
                if (!session.isBusy()) {
                    BuddyList store = getBuddyList();
                    String name = getDefaultName();
                    Creature creature = Creature.getLocal();

                    // Type 50 adds the name in text 163 as a buddy unless it is empty or, after
                    // normalizing and cleaning, equals the local player's name.
                    if (name != null
                            && name.length() > 0
                            && store != null
                            && !Lobby.cleanName(Lobby.normalizeName(name)).equals(creature.getName())) {
                        BuddyList.add(name);

                        if (session != null) {
                            session.getLobby().showWaiting();
                        }
                    }

                    return;
                }

                break;

            case 51:
                if (!session.isBusy()) {
                    BuddyList store = getBuddyList();
                    int index = Command.paramOf(action);

                    if (store != null) {
                        if (session != null) {
                            session.getLobby().showWaiting();
                        }

                        store.join(index);
                    }

                    return;
                }

                break;

            case 52:
                if (!session.isBusy()) {
                    BuddyList store = getBuddyList();
                    int index = Command.paramOf(action);

                    if (store != null) {
                        String name;

                        // Type 52 invites a buddy, unless that name already sits at this table, in
                        // which case a dialog says so.
                        if ((name = store.getName(index)) != null && isNameTaken(name)) {
                            if (session != null) {
                                session.showDialog(3, 1,
                                        ResourceUtil.getText(387),
                                        ResourceUtil.getText(388));
                                break;
                            }
                        } else {
                            if (session != null) {
                                session.getLobby().showWaiting();
                            }

                            store.invite(index);

                            if (session != null) {
                                session.getLobby().hideWaiting();
                                handleCommand(18);
                                return;
                            }
                        }
                    }

                    return;
                }

                break;

            case 53:
            case 54: {
                int parent;

                // Types 53 and 54 answer an invitation, 53 accepting. If the parent of menu 18 is
                // a room menu (45, 46 or 37) openSelection rebuilds it, otherwise that parent
                // reopens.
                if ((parent = parentMenuOf(18)) != 45 && parent != 46 && parent != 37) {
                    openMenu(parent);
                } else {
                    openSelection();
                }

                session.getLobby().answerInvitation(Command.typeOf(action) == 53);
                return;
            }

            case 56:
                pushMenu(49);
                return;

            case 63:
                // Type 63 opens menu 43 and enters state 14 if not already there.
                openMenu(43);

                if (getState() != 14) {
                    setScreenState(14);
                    return;
                }

                break;

            case 64:
                stepSelection(param);
                return;

            case 65:
                session.getLobby().showWaiting();
                // Types 65 and 66 request update 2 and set a flag; applyStats, run when event 27
                // arrives, opens the matching menu.
                session.requestUpdate(2);
                rankPending = true;
                return;

            case 66:
                session.getLobby().showWaiting();
                session.requestUpdate(2);
                achievementPending = true;
                return;

            case 67:
                DemoMode.openBuyPage();
                return;

            case 68:
            case 69:
                // Types 68 and 69 fall back to base command 10 when DemoMode does not take them.
                if (!DemoMode.handleCommand(action)) {
                    super.handleCommand(10);
                    return;
                }

                break;

            case 70:
                setScreenState(8);
                return;

            case 71:
                return;

            // Type 72 switches to online mode and forgets room locale and focus. If the player was
            // already fully connected and sits on menu 6, command (17, 10) follows at once.
            case 72: {
                localeId = -1;
                focusIndex = 0;

                boolean wasOnline = session.isConnected() && !session.isJoining() && !session.isLeaving();

                session.setOnlineMode(true);

                if (session.getTournament() != null) {
                    session.getTournament().setActive(false);
                }

                if (wasOnline && currentMenu() == 6) {
                    handleCommand(Command.make(17, 10));
                }

                return;
            }

            case 73:
                restorePlayerName();
                selectFocus(0);
                session.setOnlineMode(false);
                handleCommand(Command.make(17, 6));
                return;

            case 74:
                restorePlayerName();
                session.setOnlineMode(false);
                session.getTournament().setActive(false);
                selectFocus(0);
                handleCommand(Command.make(17, 56));
                return;

            case 75:
                restorePlayerName();
                session.setOnlineMode(false);
                session.getTournament().setActive(false);
                selectFocus(0);

                // In demo mode a win streak of 5 or more shows the limit screen instead.
                if (isDemoMode() && winStreak >= 5) {
                    DemoMode.showLimit();
                    return;
                }

                handleCommand(Command.make(17, 7));
                return;

            case 76:
                restorePlayerName();
                session.setOnlineMode(false);
                session.getTournament().setActive(true);
                handleCommand(Command.make(17, 8));
                return;

            case 77:
                startOfflineGame();
                return;

            case 78:
                // Type 78 starts the tournament from level 0, wiping saved progress first.
                resetTourState();
                selectFocus(session.getTournament().getLevel());
                session.getTournament().setActive(true);
                handleCommand(Command.make(17, 57));
                return;

            case 79:
                // Type 79 resumes from the saved round, score and best.
                TourProgress.setScores(tourScore, tourBest);
                session.getTournament().setLevel(tourRound);
                selectFocus(session.getTournament().getLevel());
                session.getTournament().setActive(true);
                handleCommand(Command.make(17, 57));
                return;

            case 80:
                // Type 80 offers command (17, 9) when a saved round exists, otherwise starts fresh
                // through type 78.
                if (tourRound > 0) {
                    handleCommand(Command.make(17, 9));
                    return;
                }

                handleCommand(78);
                return;

            case 81:
                // Type 81 abandons the tournament: a leave event is queued locally and a dialog
                // shown.
                tourLost = false;

                session.showDialog(3, 1,
                        ResourceUtil.getText(295),
                        ResourceUtil.getText(135));

                GameHost.queue(GameEvent.makeLeave(false));
                handleCommand(18);
                return;

            case 82: {
                tourLost = false;

                // Type 82 records a won level. The next level, score and best go to record 4
                // before the table is torn down, so a restart resumes there.
                tourRound = session.getTournament().getLevel() + 1;

                tourScore = TourProgress.getScore();
                tourBest = TourProgress.getBest();
                writeRecord(4, new int[]{tourRound, tourScore, tourBest});

                setScreenState(13);
                GameHost.resetQueue();

                turnState.setAutoPlay(false);
                turnState.reset();

                session.setInGame(false);
                session.getTournament().setLevel(tourRound);

                selectFocus(session.getTournament().getLevel());

                handleCommand(Command.make(17, 58));
                return;
            }

            case 83:
                // Types 83 and 84 issue (17, 6), (17, 7) and (17, 8) in order; 83 then adds (17,
                // 57) unless the tournament was lost.
                handleCommand(Command.make(17, 6));
                handleCommand(Command.make(17, 7));
                handleCommand(Command.make(17, 8));

                if (!tourLost) {
                    handleCommand(Command.make(17, 57));
                    return;
                }

                break;

            case 84:
                handleCommand(Command.make(17, 6));
                handleCommand(Command.make(17, 7));
                handleCommand(Command.make(17, 8));
                return;

            case 85:
                // Type 85 handles a lost tournament: progress is wiped, the table torn down and
                // command (17, 58) issued.
                tourLost = true;
                resetTourState();

                setScreenState(13);
                GameHost.resetQueue();

                turnState.setAutoPlay(false);
                turnState.reset();

                session.setInGame(false);

                selectFocus(session.getTournament().getLevel());

                handleCommand(Command.make(17, 58));
                return;

            case 86:
                startOfflineGame();
                return;

            case 87:
                handleCommand(Command.make(17, 54));
                return;

            case 88:
                if (!session.isBusy()) {
                    // Types 88–92 set actionMode before requesting scores, so buildRecordList
                    // knows the layout of the reply; 91 and 92 both use mode 4.
                    actionMode = 1;
                    session.requestHighScores();
                    session.getLobby().showWaiting();
                    return;
                }

                break;

            case 89:
                if (!session.isBusy()) {
                    actionMode = 2;
                    session.requestTopScores(25);
                    session.getLobby().showWaiting();
                    return;
                }

                break;

            case 90:
                if (!session.isBusy()) {
                    actionMode = 3;
                    session.requestRankings(12, 12);
                    session.getLobby().showWaiting();
                    return;
                }

                break;

            case 91:
                if (!session.isBusy()) {
                    actionMode = 4;
                    BuddyList.refresh();
                    session.getLobby().showWaiting();
                    return;
                }

                break;

            case 92:
                if (!session.isBusy()) {
                    actionMode = 4;
                    // Type 92 sends the names of every buddy to request their scores.
                    Vector v = new Vector();
                    BuddyList store;
                    int count = (store = session.getBuddyList()).size();

                    for (int i = 0; i < count; ++i) {
                        v.addElement(store.getName(i));
                    }

                    session.requestBuddyScores(v);
                    session.getLobby().showWaiting();
                    return;
                }

                break;

            case 93:
                // Type 93 opens the local profile through type 95 when offline and requests it
                // from the server otherwise.
                if (isOffline()) {
                    handleCommand(95);
                    return;
                }

                session.getLobby().showWaiting();
                session.requestProfile();
                return;

            case 94:
                if ((session != null) && !session.isBusy()) {
                    session.getLobby().showWaiting();
                    session.getLobby().leave();

                    handleCommand(Command.make(18, 0));
                    return;
                }

                break;

            case 95:
                handleCommand(Command.make(17, 44));
                return;

            case 100:
                toggleFlag = !toggleFlag;
                return;

            case 102: {
                Notice message;

                // Type 102 dismisses a notice. The next queued notice is shown first; otherwise
                // state 12 shows the connection error, state 11 opens menu 47 and other states
                // return to menuReturnCode.
                if ((message = session.nextNotice()) != null) {
                    showNotice(message);
                    return;
                }

                if (state == 12) {
                    showConnectError();
                    return;
                }

                if (state == 11) {
                    openMenu(47);
                    return;
                }

                openMenu(menuReturnCode);
                return;
            }

            case 106:
                DemoMode.openBuyPage();
                return;

            case 107:
                if ((session != null) && !session.isBusy()) {
                    // Type 107 applies the sort chosen with menuCursor. selectedOption keeps it
                    // only when applyFilter accepts it, and the list reloads through command (47,
                    // 0).
                    if (session.applyFilter(getMenuCursor())) {
                        setSelectedOption(getMenuCursor());
                    }

                    handleCommand(Command.make(47, 0));
                    return;
                }

                break;

            case 108: {
                int cursor = getMenuCursor();
                // Type 108 cycles the cursor 0, 1, 2, 0.
                setMenuCursor(cursor < 2 ? cursor + 1 : 0);
                return;
            }

            case 109:
                if (!session.isBusy()) {
                    int textId;
                    // Type 109 adds a player from the seat list. Its parameter is the runtime text
                    // id that populateOptions registered for that seat's name.
                    if ((textId = Command.paramOf(action)) > 0) {
                        BuddyList store = getBuddyList();
                        String name = ResourceUtil.getText(textId);
                        Creature creature = Creature.getLocal();

                        if (name != null
                                && name.length() > 0
                                && store != null
                                && !Lobby.cleanName(Lobby.normalizeName(name)).equals(creature.getName())) {
                            BuddyList.add(name);

                            if (session != null) {
                                session.getLobby().showWaiting();
                            }
                        }
                    }

                    return;
                }

                break;

            case 110:
                // Type 110 leaves the notice screen: the attention notice is saved as seen, the
                // promo dropped, and state 6 then opens the normal menu.
                if (needsAttention) {
                    markAttentionSeen();
                }

                carrierPromo = false;
                setScreenState(6);
                return;

            default:
                // A type 18 command on menu 62 goes to state 10 instead of the base handling.
                if (type == 18 && currentMenu() == 62) {
                    setScreenState(10);
                    return;
                }

                super.handleCommand(action);
                break;
        }
    }

    private void stepSelection(int direction) {
        // Directions 0–3 step row, col, page and depth forward, 4–7 the same backward, with wrap:
        // row 0–2, col 0–4, page 0–3, depth 2–8. Example: depth 8 forward becomes 2, depth 2
        // backward becomes 8.
        if (direction == 0) {
            selectRow = selectRow > 1 ? 0 : selectRow + 1;
        } else if (direction == 1) {
            selectCol = selectCol > 3 ? 0 : selectCol + 1;
        } else if (direction == 2) {
            selectPage = selectPage > 2 ? 0 : selectPage + 1;
        } else if (direction == 3) {
            selectDepth = selectDepth >= 8 ? 2 : selectDepth + 1;
        } else if (direction == 4) {
            selectRow = selectRow <= 0 ? 2 : selectRow - 1;
        } else if (direction == 5) {
            selectCol = selectCol <= 0 ? 4 : selectCol - 1;
        } else if (direction == 6) {
            selectPage = selectPage <= 0 ? 3 : selectPage - 1;
        } else if (direction == 7) {
            selectDepth = selectDepth <= 2 ? 8 : selectDepth - 1;
        }
    }

    public final int getTournamentAiCount() {
        return tournamentAiCount;
    }

    private void resetTourState() {
        tourRound = 0;
        tourScore = 0;
        tourBest = 0;

        // Zeros go to record 4, the tournament and TourProgress, so all three agree.
        writeRecord(4, new int[]{tourRound, tourScore, tourBest});
        session.getTournament().setLevel(tourRound);

        TourProgress.setScores(tourScore, tourBest);
    }

    public final void addWinStreak(int amount) {
        winStreak += amount;
    }

    public final boolean checkWinStreak() {
        // Only demo mode counts. Each call adds one and saves record 5; at 5 or more the screen
        // goes to state 13, command 17 with 16 above bit 10 is issued, and true is returned.
        if (DemoMode.isDemo()) {
            addWinStreak(1);

            writeRecord(5, new int[]{winStreak});

            if (winStreak >= 5) {
                setScreenState(13);

                handleCommand(17 | 16 << 10);

                return true;
            }
        }

        return false;
    }

    public final void onSelectionDone(int index, int value) {
        // Both arguments are ignored; menu 10 always opens.
        openMenu(10);
    }

    private void markAttentionSeen() {
        // Record 6 holding [1] is what loadSettings checks to skip the notice on later runs.
        writeRecord(6, new int[]{1});

        needsAttention = false;
    }

    private void restorePlayerName() {
        Creature creature;

        // Only fills an empty name; a name already on the local creature stays.
        if ((creature = Creature.getLocal()) != null
                && ((creature.getName() == null)
                || (creature.getName().length() == 0))
                && (playerName != null)
                && (playerName.length() > 0)) {
            creature.setName(playerName);
        }
    }

    public final void setPlayerName(String name) {
        playerName = name;

        Creature creature;

        if ((creature = Creature.getLocal()) != null) {
            creature.setName(playerName);
        }
    }

    protected final void onTransition(int type, int id) {
        // Any transition counts as activity for the idle timer.
        idleStartTime = 0L;

        switch (type) {
            // Type 3 always, and type 6 when condition 29 holds, move state 10 to state 13.
            case 3:
                if (state == 10) {
                    setScreenState(13);
                }

                break;

            case 6:
                if (checkCondition(29)
                        && state == 10) {
                    setScreenState(13);
                }
                break;

            default:
                break;
        }

        // Ids 6 and 40 put the player name into text value 10. Id 10 requests update 2, makes menu
        // 6 its parent and sets value 11 with a two-space filler. The name falls back from
        // getPlayerName(true) to playerName to text 352.
        if ((id != 6) && (id != 40)) {
            if (id == 10) {
                session.requestUpdate(2);

                setParentMenu(10, 6);

                String playerId = getPlayerName(true);
                ResourceUtil.setValues(11,
                        ((playerId != null) ? playerId
                                : ((playerName != null) ? playerName
                                : ResourceUtil.getText(352))), "  ");
            }

            return;
        }

        String playerId = getPlayerName(true);
        ResourceUtil.setValue(10,
                ((playerId != null) ? playerId
                        : ((playerName != null) ? playerName
                        : ResourceUtil.getText(352))));
    }

    protected void populateMenu(UiNode container, int type) {
        // Menu 44 resets the local look, then fills the first tab of kind 45: kind 47 subitems get
        // the icon from table 211, row j, column 0 when it is not -1; kind 46 subitems get text 34
        // and the value "TEST".
        if (type == 44) {
            Creature.getLocal().resetAppearance();

            if (container.getLayout() == 25) {
                int tabCount = container.getChildCount();

                for (int i = 0; i < tabCount; ++i) {
                    UiNode tab;

                    if ((tab = container.getChild(i)).getKind() == 45) {
                        int rowCount = tab.getChildCount();

                        for (int j = 0; j < rowCount; ++j) {
                            UiNode wrapper;
                            // The row index j also indexes table 211, so the tab's row order
                            // follows that table.
                            int subItemCount = (wrapper = (ListItem) tab.getChild(j)).getChildCount();

                            for (int k = 0; k < subItemCount; ++k) {
                                ListItem subItem = (ListItem) wrapper.getChild(k);

                                String resourceKey = "TEST";
                                int resourceId = Assets.getCell(211, j, 0);

                                if (subItem.getKind() == 47) {
                                    if (resourceId > -1) {
                                        subItem.setIcon(resourceId);
                                    }
                                } else if (subItem.getKind() == 46) {
                                    subItem.setTextId(34);
                                    subItem.setValue(resourceKey);
                                }
                            }
                        }

                        return;
                    }
                }

                return;
            }
        } else if (type == 47) {
            Hashtable formData;
            Vector fields;

            // Menu 47 is built from the lobby form: "form_fields" is a Vector of Hashtables
            // carrying "$label" and "$default".
            int fieldCount = (fields = (Vector) (formData = session.getLobby().getForm()).get(
                    "form_fields")).size();

            UiNode field = container.findById(27);

            // With other than exactly one field, each field becomes a row under the form title,
            // with command 44 carrying its index. With exactly one field, fixed texts 353, 354 and
            // 355 are used instead.
            if (fieldCount != 1) {
                ResourceUtil.setText(161, (String) formData.get("form_title"));

                for (int i = 0; i < fieldCount; ++i) {
                    ListItem item;

                    (item = new ListItem()).setStyle(196, 54);

                    Hashtable record;

                    item.setContent((String) (record = (Hashtable) fields.elementAt(i)).get("$label"),
                            (String) record.get("$default"), false);

                    field.addChild(item);

                    item.setCommand(44 | i << 10);
                }

                return;
            }

            ResourceUtil.setText(161, ResourceUtil.getText(353));

            UiNode item;

            (item = new ListItem()).setStyle(196, 25);
            item.setTextId(354);

            field.addChild(item);

            UiNode second;

            (second = new ListItem()).setStyle(196, 25);
            second.setTextId(355);

            field.addChild(second);
        } else {
            if (type == 35) {
                // Menu 35 sets its item 54 to text 219 with command 55.
                ListItem item = (ListItem) container.findById(54);

                item.setContent(ResourceUtil.getText(219), "", false);
                item.setCommand(55);
                return;
            }

            if ((type == 56) || (type == 57)) {
                if (turnState != null) {
                    turnState.setAutoPlay(false);
                }

                boolean isTournament;
                // Menus 56 and 57 list seven slots. Only 57 marks the current level with the
                // amount and texts from table 188 columns 1–3 and uses command 77; 56 uses command
                // 87.
                int activeSlot = (isTournament = (type == 57))
                        ? session.getTournament().getLevel() : -1;

                UiNode slotList = container.findById(56);

                // Text 380 starts as a copy of 364; on menu 57 it is replaced by text 13 formatted
                // with the active slot number.
                ResourceUtil.copyText(380, 364);

                for (int slot = 0; slot < 7; ++slot) {
                    ListItem row;

                    (row = new ListItem()).setStyle(196, 54);

                    int labelId = SLOT_LABELS[slot];
                    String text = null;

                    if (!isTournament) {
                        row.setCommand(87 | slot << 10);
                    } else {
                        row.setCommand(77 | slot << 10);

                        if (slot == activeSlot) {
                            // Example: level 2 sets value 13 to "3", since slots count from one on
                            // screen.
                            ResourceUtil.setValue(13, "" + (slot + 1));

                            ResourceUtil.setText(380, ResourceUtil.getText(13));
                            text = formatMoney(Assets.getCell(188, slot, 1)) + " "
                                    + ResourceUtil.getText(Assets.getCell(188, slot, 2))
                                    + ": " + ResourceUtil.getText(Assets.getCell(188, slot, 3));
                        }
                    }

                    if (text == null) {
                        text = ResourceUtil.getText(labelId);
                    }

                    row.setContent(null, text, false);
                    slotList.addChild(row);
                }

                return;
            }

            if (type != -1) {
                if (type == 23) {
                    buildRecordList(container);
                    return;
                }

                // Opening menu 6 or 10 clears the chat, the form and the key timer state. The
                // tournament is deactivated, except when menu 6 is reached from menu 58.
                if ((type == 6) || (type == 10)) {
                    pendingSelect = 0;
                    hintIndex = 0;

                    if (session != null) {
                        if (session.getLobby() != null) {
                            session.getLobby().clearChat();
                        }

                        if ((session.getTournament() != null)
                                && ((type != 6) || (lastMenu() != 58))) {
                            session.getTournament().setActive(false);
                        }

                        if (session.getLobby() != null) {
                            session.getLobby().resetForm();
                        }

                        // Menu 6 also leaves online mode.
                        if (type == 6) {
                            session.setOnlineMode(false);
                        }
                    }

                    if (turnState != null) {
                        turnState.setAutoPlay(false);
                    }
                }
            }
        }
    }

    protected final void populateOptions(UiNode container, int listType, int optionType) {
        // Option list 200 adds one row per table-200 row, using columns 0 and 2 as text ids;
        // applyStats fills the column-2 texts.
        if (optionType == 200) {
            UiNode listContainer = container;
            int width = Assets.layoutValue(layoutTable, 3);
            int height = Assets.layoutValue(layoutTable, 4);
            int listId = optionType;
            int count = Assets.getHeight(optionType);
            int index = 0;

            for (int i = 0; i < count; ++i) {
                int iconId = Assets.getCell(listId, i, 0);
                int labelId = Assets.getCell(listId, i, 2);

                UiNode wrapper = new UiNode();
                wrapper.build(width, height, 19);

                UiNode iconView = wrapper.getChild(0);
                UiNode labelView = wrapper.getChild(1);

                iconView.setMargins(8, 0);
                labelView.setMargins(8, 0);

                iconView.setTextId(iconId);
                labelView.setTextId(labelId);

                index = addRow(listContainer, wrapper, index);
            }
        } else if (optionType == 187) {
            UiNode listContainer = container;
            int width = Assets.layoutValue(layoutTable, 3);
            int height = Assets.layoutValue(layoutTable, 4);
            int listId = optionType;
            int count = Assets.getHeight(optionType);
            int index = 0;

            for (int i = 0; i < count; ++i) {
                int iconId = Assets.getCell(listId, i, 0);
                if (Assets.getCell(listId, i, 1) == 1) {
                    UiNode wrapper = new UiNode();
                    wrapper.build(width, height, 21);

                    UiNode iconView = wrapper.getChild(0);
                    UiNode labelView = wrapper.getChild(1);

                    iconView.setMargins(8, 0);
                    labelView.setMargins(8, 0);

                    iconView.setTextId(iconId);

                    labelView.setIcon(47);
                    index = addRow(listContainer, wrapper, index);
                }
            }

            for (int i = 0; i < count; ++i) {
                int iconId = Assets.getCell(listId, i, 0);
                if (Assets.getCell(listId, i, 1) == 0) {
                    UiNode wrapper = new UiNode();
                    wrapper.build(width, height, 21);

                    UiNode iconView = wrapper.getChild(0);
                    UiNode labelView = wrapper.getChild(1);

                    iconView.setMargins(8, 0);
                    iconView.setColor(-6250336);

                    labelView.setMargins(8, 0);
                    labelView.setIcon(-1);

                    iconView.setTextId(iconId);

                    index = addRow(listContainer, wrapper, index);
                }
            }
        }

        if ((listType != 31) && (listType != 33)) {
            // List 34 is the detail panel of one buddy, whose index arrives as optionType.
            if (listType == 34) {
                int index = optionType;
                UiNode root = container;
                BuddyList records = getBuddyList();
                String name = "";
                int status = 0;
                boolean online = false;

                if (records != null) {
                    name = records.getName(index);
                    status = records.getStatus(index);
                    online = records.getFlags(index) >= 1;
                }

                ResourceUtil.setText(213, name);

                UiNode panel;
                UiNode inviteItem = (panel = root.findById(27)).getChild(0);
                UiNode joinItem = panel.getChild(1);

                // Both actions need the buddy's flags at 1 or more and status above 0. Join also
                // needs that name not seated here; invite further needs the local player in state
                // 14 or under menu 33.
                if (online && status > 0) {
                    boolean inGame = state == 14 || parentMenuOf(currentMenu()) == 33;
                    boolean taken = isNameTaken(name);

                    inviteItem.setCommand(52 | index << 10);
                    inviteItem.setEnabled(inGame && !taken ? 1 : 0);

                    joinItem.setCommand(51 | index << 10);
                    joinItem.setEnabled(!taken ? 1 : 0);
                } else {
                    inviteItem.setEnabled(0);
                    joinItem.setEnabled(0);
                }

                UiNode removeItem = panel.getChild(2);
                removeItem.setCommand(49 | index << 10);
                return;
            }

            if (listType != 48) {
                // List 32 offers every seated player who is neither a buddy nor local. Each name
                // is registered as a runtime text, and that id goes into the command 109
                // parameter.
                if (listType == 32) {
                    UiNode listContainer = container;
                    int width = Assets.layoutValue(layoutTable, 3);
                    int height = Assets.layoutValue(layoutTable, 4);
                    int index = 0;

                    if (itemIds == null) {
                        itemIds = new int[8];
                    }

                    for (int i = 0; i < 8; ++i) {
                        if (itemIds[i] > 0) {
                            // Drops the text registered for this seat by the previous build, so
                            // ids do not pile up.
                            ResourceUtil.removeText(itemIds[i]);
                        }

                        Creature creature;

                        if (((creature = Creature.getAtSeat(i)) != null)
                                && (creature.getName() != null)) {
                            String creatureName = creature.getName();

                            boolean found = false;
                            BuddyList records;

                            if ((records = getBuddyList()) != null) {
                                int count = records.size();

                                for (int j = 0; j < count; ++j) {
                                    if (records.getName(j) != null
                                            && records.getName(j).equals(creatureName)) {
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            if (!found && !creature.isLocal()) {
                                UiNode wrapper;

                                (wrapper = new ListItem()).build(width, height, 29);
                                wrapper.setAlign(3);
                                wrapper.setColor(-1878975434);

                                int stringId = ResourceUtil.addText(creature.getName());

                                itemIds[i] = stringId;
                                wrapper.getChild(0).setTextId(stringId);
                                wrapper.setCommand(109 | stringId << 10);

                                index = addRow(listContainer, wrapper, index);
                            }
                        }

                        layoutMenu();
                    }
                }

                return;
            }

            // List 48 resets toggleFlag, which condition 35 reports on menu 49 and command 100
            // flips.
            toggleFlag = false;
            return;
        }

        // Lists 31 and 33 show all buddies, then a back row, an invite row (33 only) and a sort
        // row.
        boolean withInvite = listType == 33;
        UiNode listContainer = container;
        int width = Assets.layoutValue(layoutTable, 3);
        int height = Assets.layoutValue(layoutTable, 4);

        BuddyList records;

        if ((records = getBuddyList()) != null) {
            int count = records.size();
            int index = 0;
            UiNode wrapper = null;

            for (int i = 0; i < count; ++i) {
                (wrapper = new ListItem()).build(width, height, 28);
                wrapper.setAlign(3);
                wrapper.setColor(-1878975434);

                UiNode labelView = wrapper.getChild(1);

                wrapper.setCommand(48 | i << 10);
                labelView.setIcon(-1);
                index = addRow(listContainer, wrapper, index);
            }

            if (wrapper != null) {
                // Adds 8 px below the last buddy row.
                wrapper.setMargins(wrapper.getMarginX(), wrapper.getMarginY() + 8);
            }

            // The back command carries the current menu id as its parameter.
            int backCommand = 55 | currentMenu() << 10;

            UiNode backItem;

            (backItem = new ListItem()).build(width, height, 18);
            backItem.setAlign(3);
            backItem.setColor(-1878975434);
            backItem.getChild(0).setTextId(218);
            backItem.setCommand(backCommand);

            int y = addRow(listContainer, backItem, index);

            if (withInvite) {
                UiNode inviteItem;

                (inviteItem = new ListItem()).build(width, height, 18);
                inviteItem.setAlign(3);
                inviteItem.setColor(-1878975434);
                inviteItem.getChild(0).setTextId(395);
                inviteItem.setCommand(17 | 32 << 10);

                y = addRow(listContainer, inviteItem, y);
            }

            UiNode sortItem;

            (sortItem = new ListItem()).build(width, height, 18);
            sortItem.setAlign(3);
            sortItem.setColor(-1878975434);

            // The sort row shows the option last accepted, and the cursor starts from it.
            menuCursor = selectedOption;

            ResourceUtil.setValue(14, ResourceUtil.getText(ListItem.modeIconIds[menuCursor]));
            sortItem.getChild(0).setTextId(14);
            sortItem.setCommand(17 | 36 << 10);

            addRow(listContainer, sortItem, y);
        }

        layoutMenu();
    }

    public final int getMenuCursor() {
        return menuCursor;
    }

    public final void setMenuCursor(int cursor) {
        menuCursor = cursor;
    }

    private void setSelectedOption(int option) {
        selectedOption = option;
    }

    /**
     * Depth starts at its top value 8, the other three at 0.
     */
    public final void resetSelection() {
        selectRow = 0;
        selectCol = 0;
        selectPage = 0;
        selectDepth = 8;
    }

    public final int getSelectRow() {
        return selectRow;
    }

    public final int getSelectCol() {
        return selectCol;
    }

    public final int getSelectPage() {
        return selectPage;
    }

    public final int getSelectDepth() {
        return selectDepth;
    }

    protected final BuddyList getBuddyList() {
        return ((session != null) ? session.getBuddyList() : null);
    }

    // A name counts as taken when that player already sits at the current table.
    private boolean isNameTaken(String targetName) {
        // Outside state 14 and menus under 33 no name counts as taken.
        if ((!(state == 14)) &&
                (!(parentMenuOf(currentMenu()) == 33))) {
            return false;
        }

        for (int i = 0; i < 8; ++i) {
            Creature creature;

            if (((creature = Creature.getAtSeat(i)) != null)
                    && (creature.getName() != null)
                    && creature.getName().equals(targetName)) {
                return true;
            }
        }

        return false;
    }

    private void buildRecordList(UiNode container) {
        int width = Assets.layoutValue(layoutTable, 3);
        int height = Assets.layoutValue(layoutTable, 4);

        Vector data = session.getLobby().getScores();
        int count = data.size();

        // Modes 3 and 4 send triples of name, value and rank; the other modes send pairs of name
        // and value.
        boolean hasRank = (actionMode == 3) || (actionMode == 4);

        // Two text ids per row. Triples give count/3 rows, so count*2/3 ids; pairs give count/2
        // rows, so count ids. Example: 12 entries as triples give 4 rows and 8 ids.
        listItemIds = new int[hasRank ? ((count << 1) / 3) : count];

        UiNode item;

        if (((item = container.findById(8)) != null) && hasRank) {
            item.setTextId((actionMode == 3) ? 291 : 293);
        }

        int y = 0;
        int step = hasRank ? 3 : 2;
        int listId = 0;

        for (int i = 0; i < count; i += step) {
            String name = (String) data.elementAt(i);

            long value = (Long) data.elementAt(i + 1);
            formatMoney(5000L);

            String text = name;

            if (hasRank) {
                int rank = (Integer) data.elementAt(i + 2);
                text = "#" + rank + " " + name;
            } else if (actionMode == 2) {
                // Mode 2 numbers rows by position. The entry index steps by 2, so i >> 1 is the
                // row number from 0.
                text = "#" + ((i >> 1) + 1) + " " + name;
            }

            listItemIds[listId] = ResourceUtil.addText(text);

            String unit = null;
            StringBuffer buf = new StringBuffer(20);

            // Same scaling as formatMoney but without the currency prefix; the worked example is
            // there.
            if (value < 0L) {
                buf.append('-');
                value = -value;
            }

            if (value >= 100000L) {
                if ((value = (value + 500L) / 1000L) >= 100000L) {
                    value = (value + 500L) / 1000L;
                    unit = ResourceUtil.getText(274);
                } else {
                    unit = ResourceUtil.getText(273);
                }
            }

            long thousands = value / 1000L;
            int rest = (int) (value % 1000L);

            if (thousands > 0L) {
                buf.append(thousands);
                buf.append(ResourceUtil.getText(272));
                if (rest < 100) {
                    buf.append('0');
                }
                if (rest < 10) {
                    buf.append('0');
                }
            }

            buf.append(rest);
            if (unit != null) {
                buf.append(' ');
                buf.append(unit);
            }

            listItemIds[listId + 1] = ResourceUtil.addText(buf.toString());

            UiNode wrapper;
            (wrapper = new ListItem()).build(width, height, 19);

            // The local player's row is highlighted, comparing names without case.
            if ((name != null)
                    && (Creature.getLocal() != null)
                    && (Creature.getLocal().getName() != null)
                    && name.toUpperCase().equals(
                    Creature.getLocal().getName().toUpperCase())) {
                wrapper.setColor(-3373056);
            }

            UiNode labelView = wrapper.getChild(0);
            UiNode valueView = wrapper.getChild(1);

            labelView.setMargins(8, 0);
            valueView.setMargins(8, 0);

            labelView.setTextId(listItemIds[listId]);
            valueView.setTextId(listItemIds[listId + 1]);

            y = addRow(container, wrapper, y);
            listId += 2;
        }
    }

    /**
     * Updates the first visible form row and the first field's "$default", so a rebuilt menu 47
     * shows the same value.
     */
    protected final void setFieldValue(int field, String value) {
        UiNode root;
        UiNode list;
        ListItem item;

        if (((list = (root = getMenuRoot()).findById(27)) != null) &&
                ((item = (ListItem) list.getChild(0)) != null)) {
            item.setValue(value);
        }

        ((Hashtable) ((Vector) session.getLobby().getForm().get(
                "form_fields")).elementAt(0)).put("$default", value);
    }

    private static String getDefaultName() {
        return ResourceUtil.getText(163);
    }

    public static final int getTableValue(int index) {
        return MODE_ICONS[index];
    }

    protected final void selectItem(UiNode item) {
        // On menu 44 an item with command 30 is swallowed.
        if (currentMenu() == 44) {
            switch (item.getCommand()) {
                case 30:
                    return;
                default:
                    break;
            }
        }

        super.selectItem(item);
    }

    public final void setScreenState(int newState) {
        // Leaving state 3 always resets the game.
        if ((this.state == 3) && (newState != 3)) {
            resetGame();
        }

        switch (newState) {
            case 1:
                wrapIndices = null;
                slideOffset = 0;
                slideTarget = 0;
                break;

            case 2:
                openMenu(0);
                startTimer(0, 4000);
                break;

            case 3: {
                // Setting 3 holds either a language id of 0 or more, used directly in state 7, or
                // a negative value turned into an id here as -1 minus it. Example: -1 gives 0, -3
                // gives 2.
                int langId = -1 - getSetting(3);
                setLanguage(langId);
                ResourceUtil.loadLanguage(langId);
                reloadTexts();
                putSetting(4, langId);
                openMenu(4);
                break;
            }

            case 4:
                openMenu(63);
                break;

            case 5:
                openMenu(64);
                break;

            case 6:
                // Without attention notice or promo, state 6 opens menu 5, or goes to state 5
                // (menu 64) first when the intro was not shown. Otherwise text 401 is set and
                // state 4 (menu 63) follows.
                if (!needsAttention && !carrierPromo) {
                    if (!ScreenBase.introShown) {
                        // Storing 6 first keeps the recursive call from seeing state 3 and
                        // resetting the game a second time; the recursive call writes the final
                        // state.
                        this.state = newState;
                        setScreenState(5);
                        return;
                    }

                    openMenu(5);
                    break;
                }

                ResourceUtil.setText(401,
                        ResourceUtil.getText(needsAttention ? 399 : 400));

                this.state = newState;
                setScreenState(4);
                return;

            case 7:
                openMenu(1);
                startTimer(0, 2000);
                break;

            case 8: {
                // The wait is 1000 ms when online outside demo mode, 6000 ms otherwise.
                boolean shortDuration = !checkCondition(29)
                        && !DemoMode.isDemo();

                openMenu(2);
                startTimer(1, shortDuration ? 1000 : 6000);

                restorePlayerName();
                break;
            }

            case 9:
                // Upsell menu 61 is shown only online, outside demo mode, when DemoMode has an
                // upsell; otherwise the flow continues at state 8.
                if (!checkCondition(29)
                        && !DemoMode.isDemo()
                        && DemoMode.hasUpsell()) {
                    openMenu(61);
                    break;
                }

                setScreenState(8);
                return;

            case 10: {
                updateVersionText();

                // The session is created once and reused afterwards.
                if (session == null) {
                    session = new GameHost(this);
                }

                // Online outside demo mode, stored credentials connect at once, else a login
                // starts. Offline or in demo mode, menu 6 opens and state 13 is set.
                if (!checkCondition(29) && !DemoMode.isDemo()) {
                    idleStartTime = 0L;

                    if (session != null && session.hasCredentials()) {
                        connectSession();
                    } else {
                        session.startLogin();
                    }
                } else {
                    openMenu(6);
                    setScreenState(13);
                }

                Creature.resetAll();

                Creature creature;

                // Restores the persisted look: index 0 sets save-enabled, 1–7 are the appearance
                // values.
                if ((creature = Creature.getLocal()) != null
                        && savedSettings != null
                        && savedSettings.length == 8) {
                    boolean termsAccepted = savedSettings[0] == 1;

                    if (session != null) {
                        session.setSaveEnabled(termsAccepted);
                    }

                    int[] appearance = new int[savedSettings.length - 1];

                    System.arraycopy(savedSettings, 1, appearance, 0, appearance.length);

                    creature.setAppearance(appearance, checkCondition(29));
                }

                showSeat(3);

                if (!checkCondition(29)
                        && !isOffline()
                        && !DemoMode.isDemo()) {
                    openMenu(3);
                }

                break;
            }

            case 11:
                // State 11 opens menu 47 unless a notice menu is open. When reconnecting is
                // impossible, the disconnected flag makes showConnectError push menus 6 and 44.
                if ((currentMenu() != 41)
                        && (currentMenu() != 42)) {
                    openMenu(47);
                }

                if ((session != null)
                        && !session.canReconnect()) {
                    disconnected = true;
                }

                break;

            case 14:
                openMenu(43);
                break;

            case 16:
                // State 16 disconnects, shows menu 59 for 4000 ms (updateGame then issues command
                // 10) and releases seven images.
                if (session != null) {
                    session.disconnect();
                }

                openMenu(59);
                startTimer(2, 4000);

                Assets.releaseImage(55);
                Assets.releaseImage(102);
                Assets.releaseImage(64);
                Assets.releaseImage(93);
                Assets.releaseImage(98);
                Assets.releaseImage(99);
                Assets.releaseImage(96);
                break;

            default:
                break;
        }

        this.state = newState;
    }

    private void showNotice(Notice message) {
        int context;

        // menuReturnCode keeps the menu under the notice, but not when a notice menu is already
        // open.
        if (((context = currentMenu()) != 41)
                && (context != 42)) {
            menuReturnCode = context;
        }

        // Notice menus alternate between 41 and 42 with their own title and body texts (166/165
        // and 168/167), so a notice opened over another does not overwrite it.
        boolean inFirstNotice = context == 41;
        int noticeMenu = inFirstNotice ? 42 : 41;

        int titleKey = inFirstNotice ? 168 : 166;
        int descKey = inFirstNotice ? 167 : 165;

        ResourceUtil.setText(descKey,
                ((message.getBody() == null) ? "" : message.getBody()));

        ResourceUtil.setText(titleKey,
                ((message.getHeading() == null) ? "" : message.getHeading()));

        // A heading equal to text 362 opens menu 40 instead of the slide-in panel.
        if (ResourceUtil.getText(362).equals(message.getHeading())) {
            if (message.getHeading().equals(
                    ResourceUtil.getText(362))) {
                pushMenu(40);
                return;
            }

            pushMenu(noticeMenu);
            return;
        }

        wrapIndices = null;

        // The panel starts 20 px above a full view height and eases down to 0 in paintScreen.
        slideOffset = -(viewRect.getHeight() + 20);
        slideTarget = 0;

        wrapMax = 0;
        wrapScroll = 0;
        wrapOffset = 0;

        panelVisible = true;
    }

    protected final void closePanel() {
        // Sends the panel to 1.25 view heights, past the bottom. isPanelMoving stays true until it
        // arrives.
        slideTarget = viewRect.getHeight()
                + (viewRect.getHeight() >> 2);

        panelVisible = false;
    }

    public final boolean isPanelMoving() {
        return (panelVisible || (slideOffset != slideTarget));
    }

    /**
     * With no rooms known, refreshes through command 42; otherwise rebuilds with the flags of the
     * last showRoomList call.
     */
    private void openSelection() {
        Hashtable[] roster = null;

        if (session != null) {
            roster = session.getLobby().getRooms();
        }

        if ((roster == null) || (roster.length == 0)) {
            handleCommand(42);
            return;
        }

        showRoomList(roster, isOwned, allowEdit, isActive);
    }

    private void showLowBalance() {
        session.showDialog(3, 1,
                ResourceUtil.getText(350),
                ResourceUtil.getText(351));
    }

    public final void showRoomList(Hashtable[] data, boolean owner, boolean editable, boolean active) {
        isOwned = owner;
        allowEdit = editable;
        isActive = active;

        // An inactive list resets the table state and shows nothing.
        if (!active) {
            turnState.reset();
            return;
        }

        if (data == null) {
            return;
        }

        // An empty list shows the low-balance dialog, then either sends presence and reopens menu
        // 10 while the lobby is searching, or asks for fresh rooms.
        if (data.length == 0) {
            showLowBalance();

            if (session.getLobby().isSearching()) {
                session.getLobby().sendPresence(29761);

                silentMode = true;
                openMenu(10);
                silentMode = false;
                return;
            }

            session.getLobby().refreshRooms();
            return;
        }

        int listType = currentMenu();
        int roomMenu = 37;

        // Non-owners alternate between menus 45 and 46, so the list opens in a different menu each
        // time; owners use menu 37 with list node 56.
        if (!owner) {
            roomMenu = (listType == 45) ? 46 : 45;

            if (owner) {
                focusIndex = 0;
            }
        }

        // silentMode keeps onMenuOpened from calling openSelection while this menu is still empty.
        silentMode = true;
        openMenu(roomMenu);
        silentMode = false;

        UiNode root = getMenuRoot();
        UiNode list;

        if (!owner) {
            list = root.findById(55);
        } else {
            list = root.findById(56);
        }

        for (int i = 0; i < data.length; ++i) {
            ListItem item;

            (item = new ListItem()).setStyle(196, 54);
            Hashtable entry;

            String nameValue = (String) (entry = data[i]).get("$name");
            String itemValue = (String) entry.get("$description");

            // The first room with a parsable "locnum" sets localeId; parse failures are ignored.
            if (localeId == -1) {
                try {
                    localeId = Integer.parseInt((String) entry.get("locnum"));
                } catch (Exception e) {
                }
            }

            // Row command 41 carries the row index, which type 41 uses to join that room.
            item.setCommand(41 | i << 10);
            item.setContent(nameValue, itemValue, editable);

            list.addChild(item);
        }

        root.focus(root.getFocusIndex(), this);
        showMenu(root);
    }

    protected void onMenuOpened(int type) {
        idleStartTime = 0L;

        // Restarts scroll slots 3–5 so scrolling texts begin at rest in the new menu.
        resetScrollTick(3);
        resetScrollTick(4);
        resetScrollTick(5);

        // A room menu opened empty, and not by showRoomList itself, is refilled through
        // openSelection.
        if ((type != 45 && type != 46 && type != 37) || silentMode) {
            if (type == 59) {
                DemoMode.onMenuOpened(type);
            }
        } else {
            UiNode root = getMenuRoot();
            UiNode list;

            if (!isOwned) {
                list = root.findById(55);
            } else {
                list = root.findById(56);
            }

            if ((list != null) && (list.getChildCount() <= 0)) {
                openSelection();
            }
        }

        // Frees the runtime texts of the score list or seat list just left.
        if (lastMenu() == 23) {
            if (listItemIds != null) {
                for (int i = 0; i < listItemIds.length; ++i) {
                    ResourceUtil.removeText(listItemIds[i]);
                }
            }
        } else if ((lastMenu() == 32) && (itemIds != null)) {
            for (int i = 0; i < itemIds.length; ++i) {
                ResourceUtil.removeText(itemIds[i]);
            }
        }

        UiNode item;

        // On the owner room menu the focused row becomes the table focus.
        if (isOnTableCarousel() && ((item = getFocusedItem()) != null)) {
            selectFocus(item.getIndex());
        }
    }

    public static boolean isDemoMode() {
        return DemoMode.isDemo();
    }

    public boolean canSkip() {
        return false;
    }

    public boolean canRetry() {
        return false;
    }

    /**
     * Clears the disconnected flag and submits with force and upload set; with score 0,
     * submitResult goes on only on menu 44.
     */
    private void confirmCharacter() {
        disconnected = false;
        retryCount = 0;

        submitResult(0L, null, true, true);
    }

    public final void submitResult(long score, String errorMessage, boolean force, boolean upload) {
        // Score 0 outside menu 44 only reports a non-blank error and stops.
        if ((score == 0L) && (currentMenu() != 44)) {
            if ((errorMessage != null) && (errorMessage.trim().length() > 0)) {
                session.showDialog(3, 1,
                        errorMessage,
                        ResourceUtil.getText(130));
            }

            return;
        }

        Creature creature = Creature.getLocal();

        boolean changed;
        int activeOption;

        // The chosen avatar is the icon of the focused item's first child. If it equals the
        // current one, it is reassigned with the current colour and hasChanged decides whether
        // anything changed.
        if (!(changed = ((activeOption = getFocusedItem().getChild(0).getIconId()) != creature.getAvatar()))) {
            Creature.assignAvatar(Creature.indexOfAvatar(activeOption),
                    creature.getColorIndex());

            changed = creature.hasChanged();
        }

        creature.setAvatar(activeOption);

        if (changed) {
            long baseScore = Lobby.readLong(timeArray, 0);

            // Changes are uploaded (update 5) when upload is set and the score equals the long at
            // timeArray[0], or when forced; otherwise they are discarded.
            if (upload && ((baseScore == score) || force)) {
                session.requestUpdate(5);
            } else {
                Creature.getLocal().discardChanges();
            }
        }

        if (session != null) {
            session.getLobby().sendPresence(29384);
        }

        Creature local = Creature.getLocal();

        local.setLocked(checkCondition(29));

        // Saves before returning through command 18, so the stored look matches the confirmed one.
        persistSettings();
        super.handleCommand(18);
    }

    protected void startRound() {
        setScreenState(14);
        stopCue(0);
        resetActionCounts();

        Creature creature;
        if ((creature = Creature.getLocal()) != null) {
            // The local player starts each round with status 0, at seat 3 unless observing.
            creature.setStatus(0);

            if (turnState.isObserving()) {
                creature.setSeat(-1);
            } else {
                creature.setSeat(3);
            }
        }

        // A requested replay stays pending only while observing.
        if (!isTurnPending()) {
            pendingReplay = false;
        }

        playIndex = 0;
        playCount = 0;

        ResourceUtil.setText(126, null);

        if ((session != null) && (session.getLobby() != null)) {
            session.getLobby().sendPresence(29761);
        }
    }

    private void fillView(Canvas canvas, int color) {
        int oldColor = canvas.setColor(color);

        canvas.fillRect(viewRect.left, viewRect.top,
                viewRect.getWidth(), viewRect.getHeight());

        canvas.setColor(oldColor);
    }

    public final void onFocusChange(boolean focused) {
        super.onFocusChange(focused);

        // Sound is handled only above state 8. Gaining focus plays cue 5, or cue 0 under menus 6
        // and 55; losing focus stops cue 0 under menu 6 and cue 5 elsewhere.
        if (state > 8) {
            if (focused) {
                int type;
                if (((type = parentMenuOf(currentMenu())) != 6)
                        && (type != 55)) {
                    playCue(5);
                    return;
                }

                playCue(0);
            } else if (!focused) {
                if (parentMenuOf(currentMenu()) == 6) {
                    stopCue(0);
                    return;
                }

                stopCue(5);
            }
        }
    }

    public final long getFrameTime() {
        return lastFrameTime;
    }

    public final void paintScreen(Canvas canvas) {
        lastFrameTime = System.currentTimeMillis();

        // State 14 draws the table clipped to the view size at the origin, the tiled background
        // unless menu 43 is open, then the menus and the subclass overlay.
        if (state == 14) {
            canvas.saveClip();
            canvas.clipRect(0, 0, viewRect.getWidth(), viewRect.getHeight());

            paintTable(canvas);

            if (currentMenu() != 43) {
                paintBackground(canvas);
            }

            canvas.restoreClip();

            super.paintScreen(canvas);
            paintOverlay(canvas);
        } else if ((state != 13) && (state != 9) && (state != 4) && (state != 5)
                && (state != 6) && (state != 3) && (state != 10)
                && (state != 12) && (state != 11)) {
            // State 1 shows the full-screen attention notice: text 399 read in language 0, drawn
            // by the slider in full mode, plus images in the two bottom corners.
            if (state == 1) {
                int fontStash = canvas.getFont();
                int fillStash = canvas.getColor();

                canvas.setFont(4);

                fillView(canvas, 0);

                ResourceUtil.loadLanguage(0);

                ResourceUtil.setText(185,
                        ResourceUtil.getText(399));

                slideOffset = lerpValue(slideOffset, slideTarget, 600);
                wrapOffset = lerpValue(wrapOffset, wrapScroll, 600);

                paintSlider(canvas, true);

                canvas.drawImage(155,
                        (viewRect.left + 2),
                        (viewRect.bottom - 2), 36);

                canvas.drawImage(171,
                        (viewRect.right - 2),
                        (viewRect.bottom - 2), 40);

                canvas.setFont(fontStash);
                canvas.setColor(fillStash);
            } else {
                // States 2–8: menus other than 0–2 get a view fill, while menus 0–2 fill the whole
                // screen with a colour chosen by state.
                if ((state >= 2) && (state <= 8)) {
                    if ((currentMenu() != 0)
                            && (currentMenu() != 1)
                            && (currentMenu() != 2)) {
                        fillView(canvas, -1);
                    } else {
                        int color;

                        if (state == 2) {
                            color = -1;
                        } else if (state != 10) {
                            if (state != 8) {
                                color = -16777216;
                            } else {
                                color = -16706784;
                            }
                        } else {
                            color = -16706784;
                        }

                        canvas.setColor(color);
                        canvas.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    }
                }

                super.paintScreen(canvas);
            }
        } else {
            // States 3, 4, 5, 6, 9, 10, 11, 12 and 13 draw the tiled background under the menus.
            paintBackground(canvas);

            super.paintScreen(canvas);
        }

        if ((session != null) && session.isBusy()) {
            paintBusy(canvas);
        }

        // The notice panel is drawn over everything while it shows or slides; the easing runs
        // here, so the panel moves once per paint.
        if (isPanelMoving()) {
            canvas.saveClip();

            if (viewRect != null) {
                canvas.setClip(viewRect.left,
                        viewRect.top,
                        viewRect.getWidth(),
                        viewRect.getHeight());
            }

            slideOffset = lerpValue(slideOffset, slideTarget, 600);
            wrapOffset = lerpValue(wrapOffset, wrapScroll, 600);

            boolean noticeShown = false;

            // When a closing panel has fully left and more notices wait, the next starts at once;
            // the slider is skipped this frame because showNotice just reset its fields.
            if (!panelVisible && (slideOffset == slideTarget)
                    && (session != null) && (session.noticeCount() > 0)) {
                showNotice(session.nextNotice());
                noticeShown = true;
            }

            tileImage(canvas, viewRect, 180);

            int panelHeight;
            if ((panelHeight = getBarHeight()) <= 0) {
                panelHeight = Assets.getHeight(65);
            }

            int offset = slideOffset;
            int anchorY = viewRect.getHeight() - panelHeight + slideOffset;

            if (!noticeShown) {
                paintSlider(canvas, false);
            }

            // The bottom image is drawn only once the panel is at rest.
            if (panelVisible && (slideOffset == slideTarget)) {
                canvas.drawImage(65, 0, offset + anchorY, 20);
            }

            canvas.restoreClip();
        }

        // Demo mode draws a blinking badge, at the view top in state 14 and at the screen top in
        // states 3 and above except 7.
        if (DemoMode.isDemo()) {
            boolean checkConfig = state == 14;

            if (checkConfig) {
                paintBlink(canvas, checkConfig);
            } else if ((state >= 3)
                    && (state != 7)) {
                paintBlink(canvas, false);
            }
        }

        ++frameCount;
    }

    private void paintBlink(Canvas canvas, boolean top) {
        int context;

        if ((context = currentMenu()) == 59) {
            return;
        }

        // Visible on ticks 11–19 of every 20, so it blinks once per 20 ticks.
        if ((tickCount() % 20) > 10) {
            int stash = canvas.getFont();
            int stashFill = canvas.getColor();

            int offset = 0;
            if (top) {
                offset = viewRect.top;
            }

            int badgeSize = ResourceUtil.textWidth(379, 4);
            int badgeLineHeight = ResourceUtil.lineHeight(4);

            canvas.setColor(blinkFill);
            canvas.fillRect(0, offset, badgeSize + 2, badgeLineHeight + 2);

            canvas.setColor(blinkBorder);
            canvas.drawRect(0, offset, badgeSize + 2, badgeLineHeight + 2);

            canvas.drawText(379, 2, (offset + 1), 20);

            canvas.setFont(stash);
            canvas.setColor(stashFill);
        }
    }

    protected void reloadTexts() {
        DemoMode.reloadTexts();
        super.reloadTexts();

        updateVersionText();

        ResourceUtil.setText(126, null);
    }

    /**
     * Tiles image 102 when condition 30 holds or menu 40 is open, image 64 otherwise.
     */
    private void paintBackground(Canvas canvas) {
        if (!checkCondition(30)
                && (currentMenu() != 40)) {
            tileImage(canvas, viewRect, 64);
            return;
        }

        tileImage(canvas, viewRect, 102);
    }

    // Fills the rectangle with an odd number of tiles centred on it.
    public static void tileImage(Canvas g, Rect rect, int imageId) {
        int tileW = Assets.getWidth(imageId);
        int tileH = Assets.getHeight(imageId);
        // A zero-sized image would make the counts below divide by zero.
        if ((tileW == 0) || (tileH == 0)) {
            return;
        }

        int clipW = rect.getWidth();
        int clipH = rect.getHeight();

        // Counts the tiles needed to cover, then makes each count odd so one tile sits at the
        // centre. Example: width 100, tile 30: 3, then 4 because 90 is short, then 5 because 4 is
        // even; start (100-150)>>1 = -25, tiles at -25, 5, 35, 65, 95.
        int tilesX = clipW / tileW;
        int tilesY = clipH / tileH;

        if ((tilesX * tileW) < clipW) {
            ++tilesX;
        }
        if ((tilesX % 2) == 0) {
            ++tilesX;
        }
        if ((tilesY * tileH) < clipH) {
            ++tilesY;
        }
        if ((tilesY % 2) == 0) {
            ++tilesY;
        }

        int startX = (clipW
                - (tilesX * tileW)) >> 1;
        int startY = (clipH
                - (tilesY * tileH)) >> 1;

        int endY = startY + (tilesY * tileH);
        int endX = startX + (tilesX * tileW);

        for (int y = startY; y < endY; y += tileH) {
            for (int x = startX; x < endX; x += tileW) {
                g.drawTile(imageId, x, y);
            }
        }
    }

    private void paintSlider(Canvas canvas, boolean fullMode) {
        int barHeight;
        // Falls back to image 65's height when getBarHeight gives none.
        if ((barHeight = getBarHeight()) <= 0) {
            barHeight = Assets.getHeight(65);
        }

        int panelY = slideOffset;
        int bodyTop = viewRect.getHeight() - barHeight + panelY;

        // Full mode (state 1) uses the view width less 32 px; the panel uses the width of frame 5.
        int contentW = fullMode
                ? (viewRect.getWidth() - 32)
                : Assets.frameWidth(5);
        int panelH = bodyTop - panelY;
        int centerX = viewRect.getWidth() >> 1;

        int stash = canvas.getFont();

        canvas.setFont(4);

        int font;
        int lineH = ResourceUtil.lineHeight(font = canvas.getFont());
        // Text 185 in full mode, 165 in the panel.
        int sourceId = fullMode ? 185 : 165;

        boolean needWrap = false;
        // Wrapping happens once per text; the scroll fields are reset below in that same call.
        if (wrapIndices == null) {
            wrapIndices = ResourceUtil.wrapText(sourceId, font, contentW - (lineH << 1));
            needWrap = true;
        }

        int padding = fullMode ? 8 : Assets.frameHeight(5);
        int textH = ResourceUtil.wrappedHeight(wrapIndices, font);

        // The box holds the text plus two lines and padding on both sides, but stays at least 20
        // px short of the panel height.
        int boxH = Math.min(textH + (lineH << 1) + (padding << 1), panelH - 20);

        int bodyRef = panelY + (panelH >> 1);
        int boxTopY = bodyRef - (boxH >> 1);
        int boxBottomY = boxTopY + boxH;

        int titleY = boxTopY + padding;
        int textTop = titleY + (fullMode ? 0 : (lineH << 1));
        int textBottom = boxTopY + boxH - padding;

        int textAreaHeight = textBottom - textTop;
        int arrowTopY = 0;
        int arrowBottomY = 0;
        boolean scrollable = textH > textAreaHeight;
        int visibleHeight = 0;

        if (scrollable) {
            arrowTopY = textTop;
            arrowBottomY = textBottom;

            visibleHeight = (textAreaHeight - (
                    (Assets.getHeight(105) + (lineH >> 2))
                            << 1)) / lineH * lineH;

            textTop += (textAreaHeight - visibleHeight) >> 1;
            textAreaHeight = visibleHeight;
        }

        if (needWrap) {
            wrapOffset = 0;
            wrapScroll = 0;
            // wrapMax is the number of lines beyond the visible ones. Example: 10 text lines with
            // 6 visible give 4, so wrapScroll ranges 0..48 at line height 12.
            wrapMax = (visibleHeight > 0)
                    ? ((textH / lineH) - (visibleHeight / lineH))
                    : 0;
        }

        int textLeft = centerX - ((fullMode ? contentW : Assets.frameWidth(5)) >> 1);

        // The panel body is tiled with frame 5 in odd counts, the same way tileImage works, then
        // capped top and bottom, with title text 166 centred.
        if (!fullMode) {
            int bodyH = boxH - (padding << 1);
            int bodyW = contentW;
            int bodyY = boxTopY + padding;
            int bodyX = textLeft;

            int w = Assets.frameWidth(5);
            int h = Assets.frameHeight(5);

            if ((w != 0) && (h != 0)) {
                int bodyTilesX = bodyW / w;
                int bodyTilesY = bodyH / h;

                if ((bodyTilesX * w) < bodyW) {
                    ++bodyTilesX;
                }
                if ((bodyTilesX % 2) == 0) {
                    ++bodyTilesX;
                }
                if ((bodyTilesY * h) < bodyH) {
                    ++bodyTilesY;
                }
                if ((bodyTilesY % 2) == 0) {
                    ++bodyTilesY;
                }

                int startX = bodyX + (bodyW - (bodyTilesX * w) >> 1);
                int startY = bodyY + (bodyH - (bodyTilesY * h) >> 1);
                int endY = startY + (bodyTilesY * h);
                int endX = startX + (bodyTilesX * w);

                for (int y = startY; y < endY; y += h) {
                    for (int x = startX; x < endX; x += w) {
                        canvas.drawFrame(5, x, y, 1);
                    }
                }
            }

            canvas.drawFrameAnchored(5, textLeft, boxTopY, 0, 20);
            canvas.drawFrameAnchored(5, textLeft, boxBottomY, 2, 36);
            canvas.drawText(166, centerX, titleY, 17);
        }

        canvas.saveClip();
        // The text is clipped to its area and shifted up by wrapOffset.
        canvas.setClip(textLeft, textTop, contentW, textAreaHeight);
        canvas.drawWrapped(sourceId, wrapIndices, centerX, textTop - wrapOffset, 17);
        canvas.restoreClip();

        if (scrollable) {
            // Arrows appear only in directions that can still scroll.
            if (wrapScroll > 0) {
                canvas.drawImage(105, centerX, arrowTopY, 17);
            }

            if (wrapScroll < (wrapMax * lineH)) {
                canvas.drawImage(182, centerX, arrowBottomY, 33);
            }
        }

        canvas.setFont(stash);
    }

    // Moves a value 600/1024 of the way toward the target; snaps once the step rounds to zero.
    protected static int lerpValue(int current, int target, int factor) {
        // Example from 0 to 100: steps of 58, 24, 10, 4, 2 and 1 reach 99, then 1*600>>10 is 0 and
        // the value snaps to 100. The arithmetic shift rounds negative steps down, so a downward
        // move always steps at least -1.
        int step = (target - current) * factor >> 10;

        if (step == 0) {
            return target;
        }

        return current + step;
    }

    public int getLayoutMode() {
        return 0;
    }

    protected void paintOverlay(Canvas canvas) {
    }

    public void paintTitleBar(Canvas canvas) {
    }

    protected final UiNode findContentArea(UiNode node) {
        return node.findByType(20, -1);
    }

    protected final UiNode findTarget(UiNode context, UiNode parent) {
        UiNode child = context;
        int kind;

        // Picks the child by the parent's kind: 8, 12 and 9 look for type 18; 29 for type 56, then
        // 27; 25 for type 21; 33 to 36 for type 32. Falls back to the context node.
        if ((kind = parent.getKind()) != 8 && kind != 12 && kind != 9) {
            if (kind == 29) {
                if ((child = context.findByType(56, -1)) == null) {
                    child = context.findByType(27, -1);
                }
            } else if (kind == 25) {
                child = context.findByType(21, -1);
            } else if ((kind == 33 || kind == 35 || kind == 34 || kind == 36)
                    && (child = context.findByType(32, -1)) == null) {
                child = context.findByType(32, -1);
            }
        } else {
            child = context.findByType(18, -1);
        }

        if (child == null) {
            return context;
        }

        return child;
    }

    protected final int iconIdFor(int context) {
        // Context 1 gives 24, any other value 23.
        if (context == 1) {
            return 24;
        }

        return 23;
    }

    protected void mapIconBack(UiNode node) {
        super.mapIconBack(node);

        int iconId;
        // Reverses mapIconFwd: an icon found at an odd index of PAIR_ICONS is replaced by the
        // entry before it. The -1 entries never match, since only ids of 0 and above are looked
        // up.
        if ((iconId = node.getIconId()) >= 0) {
            for (int i = 1; i < PAIR_ICONS.length; i += 2) {
                if (PAIR_ICONS[i] == iconId) {
                    node.setIcon(PAIR_ICONS[i - 1]);
                    return;
                }
            }
        }
    }

    protected void mapIconFwd(UiNode node) {
        super.mapIconFwd(node);

        int iconId;
        // Icons at even indexes are replaced by the following entry; the first match wins.
        if ((iconId = node.getIconId()) >= 0) {
            for (int i = 0; i < (PAIR_ICONS.length - 1); i += 2) {
                if (PAIR_ICONS[i] == iconId) {
                    node.setIcon(PAIR_ICONS[i + 1]);
                    return;
                }
            }
        }
    }

    protected void paintNodeHighlight(Canvas canvas, UiNode node) {
    }

    // Returns null unless every code is an ASCII letter or digit.
    private static String intsToString(int[] codes) {
        String result = null;

        // Null input gives null; an empty array gives an empty string, which loadSettings treats
        // as a valid name and then replaces with text 352.
        if (codes != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < codes.length; ++i) {
                char digit;
                if ((((digit = (char) codes[i]) < 'A')
                        || (digit > 'Z'))
                        && (((digit < 'a')
                        || (digit > 'z'))
                        && ((digit < '0')
                        || (digit > '9')))) {
                    return null;
                }
                buf.append((char) codes[i]);
            }
            result = buf.toString();
        }
        return result;
    }

    /**
     * Stores one int per UTF-16 unit in record 2. A name holding anything but ASCII letters and
     * digits fails intsToString on the next loadSettings, which then wipes all records.
     */
    public final void saveUserName(String name) {
        int count;
        char[] charUnits = new char[count = name.length()];
        name.getChars(0, count, charUnits, 0);

        int[] codes = new int[count];

        for (int i = 0; i < count; ++i) {
            codes[i] = charUnits[i];
        }

        writeRecord(2, codes);
    }

    // Loads the persisted records; all of them are wiped when the stored version differs from the app version.
    protected final void loadSettings() {
        String[] keys = new String[7];
        // Record names come from the first store prefix, or "rs" when it is null or the string
        // "NULL".
        String base = storePrefixes[0];

        if ("NULL".equals(base) || (base == null)) {
            base = "rs";
        }

        keys[0] = (base + "_opt");
        keys[1] = (base + "_ver");
        keys[2] = (base + "_usrnm");
        keys[3] = (base + "_cust");
        keys[4] = (base + "_tour");
        keys[5] = (base + "_demo");
        keys[6] = (base + "_warn");

        // Slots 0–6 map to these keys in order; writeRecord and Assets.loadRecord use the slot
        // numbers.
        Assets.setRecordNames(keys);

        String cachedVersion = null;
        String appVersion = AppProperties.get("MIDlet-Version");

        int[] values;

        // Record 1 holds the stored version as one char code per int.
        if ((values = Assets.loadRecord(1)) != null) {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < values.length; ++i) {
                sb.append((char) values[i]);
            }

            cachedVersion = sb.toString();
        }

        int[] nameChars;
        String storedName = intsToString(nameChars = Assets.loadRecord(2));

        // A name record that exists but fails the letter-and-digit test counts as damage, just
        // like a version change.
        boolean invalidName = (nameChars != null) && (storedName == null);

        if ((appVersion == null)
                || (cachedVersion == null)
                || !cachedVersion.equals(appVersion)
                || invalidName) {
            // All seven records are deleted, with failures ignored, and the current version
            // written back so the next start keeps the new records.
            for (int i = 0; i < 7; ++i) {
                try {
                    Assets.deleteRecord(i);
                } catch (Exception e) {
                }
            }

            if ((appVersion != null) && (appVersion.length() > 0)) {
                int len;
                char[] charUnits = new char[len = appVersion.length()];
                appVersion.getChars(0, len, charUnits, 0);

                int[] codes = new int[len];

                for (int i = 0; i < len; ++i) {
                    codes[i] = charUnits[i];
                }

                writeRecord(1, codes);
            }

            storedName = null;
        }

        playerName = storedName;

        if ((playerName == null)
                || (playerName.length() < 1)) {
            playerName = ResourceUtil.getText(352);
        }

        int[] settings;

        // Only an eight-int look record is accepted; anything else leaves savedSettings null.
        if (((settings = Assets.loadRecord(3)) != null)
                && (settings.length > 0)
                && (settings != null)
                && (settings.length == 8)) {
            savedSettings = settings;
        }

        int[] tour;

        // Tournament progress is stored as [round, score, best].
        if (((tour = Assets.loadRecord(4)) != null)
                && (tour.length == 3)) {
            tourRound = tour[0];
            tourScore = tour[1];
            tourBest = tour[2];

            TourProgress.setScores(tourScore, tourBest);
        }

        int[] streak;

        // A missing, wrongly sized or negative streak counts as 0.
        if (((streak = Assets.loadRecord(5)) == null)
                || (streak.length != 1)
                || (streak[0] < 0)) {
            winStreak = 0;
        } else {
            winStreak = streak[0];
        }

        needsAttention = false;

        String flag;
        int[] seen;

        // The notice is needed when the property reads "true" in any case and record 6 is not
        // exactly [1].
        if (((flag = AppProperties.get("HO-ATT-DATA")) != null)
                && flag.toLowerCase().equals("true")
                && (((seen = Assets.loadRecord(6)) == null)
                || (seen.length != 1)
                || (seen[0] != 1))) {
            needsAttention = true;
        }

        String carrier;

        if (((carrier = AppProperties.get("JCI-Carrier-Id")) != null)
                && carrier.toLowerCase().equals("tmo")) {
            carrierPromo = true;
        }
    }

    // Writes an int array to a record, or deletes the record if the array is null.
    private void writeRecord(int slot, int[] payload) {
        // Deletion errors are ignored, so deleting a missing record has no effect.
        if (payload == null) {
            try {
                Assets.deleteRecord(slot);
                return;
            } catch (Exception e) {
                return;
            }
        }

        ScreenBase.saveRecord(slot, payload);
    }

    public static final GameScreen getInstance() {
        return (GameScreen) Engine.getInstance();
    }

    protected void resetGame() {
        // Fresh table state. The parallel record arrays are sized 8, which also caps loadRecords.
        turnState = new ItemTable();
        turnState.init();

        Assets.loadTable(195);
        // With null stats, applyStats zeroes column 1 of table 187, empties the table-200 texts
        // and still opens any pending stats menu.
        applyStats(null);

        recordCount = 0;
        recordValues = new long[8];
        recordData = new byte[8][];
        recordFlags = new int[8];
        recordIds = new byte[8];
        recordNames = new String[8];
        recordLabels = new String[8];

        playCount = 0;
        playQueue = new byte[8];

        resetSelection();
        lastStateIndex = -1;
    }

    public abstract boolean isInitialized();

    public final Rect getViewRect() {
        return viewRect;
    }

    protected abstract void paintTable(Canvas g);

    public abstract void updatePlay();

    public boolean canReceiveEvents() {
        return true;
    }

    protected final UiNode createListItem() {
        return new ListItem();
    }

    /**
     * True when the open notice menu, 41 or 42, has a title equal to text 362.
     */
    private boolean isSameCarrier() {
        return ((currentMenu() == 41) && (ResourceUtil.getText(166) != null)
                && ResourceUtil.getText(166).equals(ResourceUtil.getText(362)))
                || ((currentMenu() == 42) && (ResourceUtil.getText(168) != null)
                && ResourceUtil.getText(168).equals(ResourceUtil.getText(362)));
    }

    public final boolean checkCondition(int condition) {
        // Ids 20–25 go to DemoMode; the rest are answered here, and ids not listed go to the base
        // class.
        if (condition != 20 && condition != 21 && condition != 22
                && condition != 23 && condition != 25 && condition != 24) {
            if (condition == 26) {
                return DemoMode.isTrial() && !DemoMode.isDemo();
            }

            if (condition == 27) {
                return DemoMode.isExpired();
            }

            if (condition == 32) {
                return DemoMode.isDemo();
            }

            if (condition == 33) {
                return !DemoMode.isDemo();
            }

            if (condition == 28) {
                return !checkCondition(29);
            }

            if (condition == 35) {
                if (currentMenu() == 49) {
                    return toggleFlag;
                }

                return true;
            }

            if (condition == 18) {
                return true;
            }

            if (condition == 19) {
                String name;
                return (name = ResourceUtil.getText(163)) != null && name.length() > 0;
            }

            // Condition 29: with a session whose lobby is not online the answer is true; with no
            // session or an online lobby it is the negation of DemoMode.isOfflineOnly().
            if (condition == 29) {
                boolean offline = true;

                if (session == null || session.getLobby().isOnline()) {
                    offline = !DemoMode.isOfflineOnly();
                }

                return offline;
            }

            if (condition == 6) {
                return isInitialized();
            }

            if (condition == 34) {
                return !disconnected;
            }

            if (condition == 7) {
                // Condition 7 needs menu 35 and a non-empty text 163.
                String name = "";

                if (currentMenu() == 35) {
                    name = ResourceUtil.getText(163);
                }

                return (name != null) && (name.length() > 0);
            }

            if (condition == 8) {
                return true;
            }

            if (condition == 11) {
                String name;
                return (name = ResourceUtil.getText(163)) != null && name.length() > 0;
            }

            if (condition == 12) {
                String name;
                return (name = ResourceUtil.getText(163)) != null && name.length() > 0;
            }

            if (condition == 13) {
                return !isOffline();
            }

            if (condition == 14) {
                return (turnState != null) && isTurnPending();
            }

            if (condition == 15) {
                return !((turnState != null) && isTurnPending());
            }

            if (condition == 30) {
                return isSameCarrier();
            }

            if (condition == 31) {
                return !isSameCarrier();
            }

            if (condition == 17) {
                return tourRound > 0;
            }

            // Condition 16: the menu root has a third child that has at least one child.
            if (condition == 16) {
                UiNode root;
                int count;
                return ((root = getMenuRoot()) != null)
                        && (root.getChild(2) != null)
                        && ((count = root.getChild(2).getChildCount()) > 0);
            }

            return super.checkCondition(condition);
        }

        return DemoMode.checkCondition(condition);
    }

    public final ItemTable getTurnState() {
        return turnState;
    }

    /**
     * Uses text slot 164 as scratch and replaces what was there; drawLabel and paintTicker write
     * the same slot.
     */
    private static int measureText(String text, int font) {
        ResourceUtil.setText(164, text);

        return ResourceUtil.textWidth(164, font);
    }

    public static final void drawLabel(Canvas g, String text,
                                       int x, int y, int anchor) {
        ResourceUtil.setText(164, text);
        g.drawText(164, x, y, anchor);
    }

    /**
     * Adds total before the modulo, so dir down to -total wraps. Example: focus 0, dir -1, total 7
     * gives 6. On room menus the room's locale is looked up again.
     */
    protected void onPageChanged(int dir, int total) {
        focusIndex = (focusIndex + dir + total) % total;

        int entryId;
        if (((entryId = currentMenu()) == 37) || (entryId == 56)) {
            localeId = lookupLocale(focusIndex);
        }
    }

    /**
     * Column 1 of row 0 is the default; a later row whose column 0 equals want overrides it, and
     * any result of 0 or less keeps the default.
     */
    protected static int getBonusFor(int want) {
        int bonus = Assets.getCell(203, 0, 1);

        int matchRow;

        if ((matchRow = Assets.findRow(203, 0, want)) > 0) {
            bonus = Assets.getCell(203, matchRow, 1);
        }

        return bonus;
    }

    public void paintRow(Canvas canvas, UiNode row) {
    }

    public void paintRowOverlay(Canvas canvas, UiNode row) {
    }

    public void onServerEvent(GameEvent event) {
        if (event == null) {
            return;
        }

        byte type;

        // Each type reads its payload from the event's byte, int, long and string arrays in a
        // fixed order; the layouts are given per case.
        switch (type = event.getType()) {
            case 1:
                // 1: bytes[0] is the seat and strings[0] its name.
                turnState.setSeatName(event.getBytes()[0], event.getStrings()[0]);
                return;

            case 2:
                // 2: a player left. Under auto-play with an automatic action allowed, the local
                // player checks if option 19 is open, else raises on 20, else calls on 22.
                removeCreature(event.getBytes()[0]);

                if (Creature.isAutoPlay() && turnState.isAutoAction()) {
                    if (turnState.hasOption(19)) {
                        sendCheck();
                        break;
                    }

                    if (turnState.hasOption(20)) {
                        sendRaise();
                        break;
                    }

                    if (turnState.hasOption(22)) {
                        sendCall();
                    }
                }

                return;

            case 3: {
                // 3: bytes are a count, then seat, card1 and card2 per player.
                byte[] data = event.getBytes();
                int pos = 0;
                byte count = data[pos++];

                for (int i = 0; i < count; ++i) {
                    byte seat = data[pos++];
                    byte card1 = data[pos++];
                    byte card2 = data[pos++];

                    Creature creature;
                    if ((creature = Creature.getAtSeat(seat)) != null) {
                        creature.setHoleCard(0, card1);
                        creature.setHoleCard(1, card2);
                        onCardsDealt(creature, i);
                    }
                }

                setTurnPhase(2);
                onTableUpdate(-1);
                return;
            }

            case 4: {
                // 4: bytes are a count, then board cards from slot 0; optional longs are side
                // pots.
                byte[] data = event.getBytes();
                int pos = 0;
                byte count = data[pos++];

                for (int i = 0; i < count; ++i) {
                    turnState.setBoardCard(i, data[pos++]);
                }

                // The phase is left alone while it is 6 or 7.
                if (turnState.getPhase() != 7 && turnState.getPhase() != 6) {
                    setTurnPhase(3);
                }

                onFlop();

                long[] extras;
                if ((extras = event.getLongs()) != null) {
                    storeSidePots(0, extras.length, extras);
                }

                return;
            }

            case 5: {
                // 5: bytes[1] is board card 3; the phase moves to 4 unless it is 6 or 7.
                byte card = event.getBytes()[1];

                turnState.setBoardCard(3, card);

                if (turnState.getPhase() != 7 && turnState.getPhase() != 6) {
                    setTurnPhase(4);
                }

                onTurn();

                long[] extras;
                if ((extras = event.getLongs()) != null) {
                    storeSidePots(0, extras.length, extras);
                }

                return;
            }

            case 6: {
                // 6: bytes[1] is board card 4; the phase moves to 5 unless it is 6 or 7.
                byte card = event.getBytes()[1];

                turnState.setBoardCard(4, card);

                if (turnState.getPhase() != 7 && turnState.getPhase() != 6) {
                    setTurnPhase(5);
                }

                onRiver();

                long[] extras;
                if ((extras = event.getLongs()) != null) {
                    storeSidePots(0, extras.length, extras);
                }

                return;
            }

            case 7: {
                byte seat = event.getBytes()[0];
                int[] actions = event.getInts();
                Creature local = Creature.getLocal();

                // 7: a turn. An action list of exactly [1, 19] for a seat other than the local one
                // is ignored.
                if (actions != null && actions.length == 2 && actions[0] == 1
                        && actions[1] == 19 && seat != local.getSeat()) {
                    return;
                }

                turnState.setActions(actions);

                boolean autoCheck;
                // With auto-check on no actor is shown, and the local player checks at once
                // further down.
                if (!(autoCheck = isAutoCheck())) {
                    turnState.setActor(seat);
                } else {
                    turnState.setActor((byte) -1);
                }

                int localSeat = -1;
                if (local != null) {
                    localSeat = local.getSeat();
                }

                if (local != null && seat == localSeat) {
                    // For the local seat the longs are minimum bet, maximum bet (0 means the local
                    // bankroll) and the bet range.
                    long[] limits = event.getLongs();

                    turnState.setMinBet(limits[0]);

                    if (limits[1] == 0L) {
                        turnState.setMaxBet(local.getBankroll());
                    } else {
                        turnState.setMaxBet(event.getLongs()[1]);
                    }

                    turnState.setBetRange(limits[2], limits[3]);
                    onBetLimits(limits[2], limits[3]);

                    if (session != null) {
                        session.resetTurnTimer(0L);
                    }
                }

                // Action options stay only when the turn is the local player's.
                if (localSeat != seat) {
                    turnState.setActions(null);
                }

                if (!turnState.isSpectating() && !autoCheck) {
                    turnState.setCurrent(seat);
                }

                setTurnPhase(8);

                if (autoCheck && seat == localSeat) {
                    sendCheck();
                }

                return;
            }

            case 8: {
                int pos = 0;
                // 8: blinds. Longs are a count, then seat, amount and chips per entry, the first
                // the small and the second the big blind; then an alert flag; then side pots as
                // count and values.
                long[] values = event.getLongs();
                int count = (int) values[pos++];
                long smallBlind = 0L;
                long bigBlind = 0L;

                for (int i = 0; i < count; ++i) {
                    byte seat = (byte) values[pos++];
                    long amount = values[pos++];
                    long chips = values[pos++];

                    Creature creature;
                    if ((creature = Creature.getAtSeat(seat)) != null) {
                        if (i == 0) {
                            smallBlind = amount;
                            creature.postSmallBlind(chips, amount);
                        } else if (i == 1) {
                            bigBlind = amount;
                            creature.postBigBlind(chips, amount);
                        }
                    }
                }

                // The smaller blind becomes the stake unit. Example: 10 and 20 give unit 10 and an
                // alert reading text 348 followed by "10/20".
                long minBlind = Math.min(smallBlind, bigBlind);
                long maxBlind = Math.max(smallBlind, bigBlind);

                setStakeUnit(minBlind);

                boolean alert = values[pos++] == 1L;

                if (alert) {
                    session.showDialog(3, 1,
                            new StringBuffer()
                                    .append(ResourceUtil.getText(348))
                                    .append(" ")
                                    .append(minBlind)
                                    .append("/")
                                    .append(maxBlind).toString(),
                            ResourceUtil.getText(349));
                }

                readSidePots(pos, values);
                setTurnPhase(1);
                return;
            }

            case 9:
                // Types 9 and 10 apply only in phase 8; otherwise they are dropped.
                if (turnState.getPhase() == 8) {
                    Creature creature;
                    if ((creature = Creature.getAtSeat(event.getBytes()[0])) != null) {
                        creature.markFolded();
                    }

                    setTurnPhase(9);
                    return;
                }

                break;

            case 10:
                if (turnState.getPhase() == 8) {
                    Creature creature;
                    if ((creature = Creature.getAtSeat(event.getBytes()[0])) != null) {
                        creature.markChecked();
                    }

                    setTurnPhase(9);
                    return;
                }

                break;

            case 11:
            case 12:
            case 13:
                if (turnState.getPhase() == 8) {
                    // 11–13: longs are seat, amount and chips, then side pots from index 3. The
                    // type picks call, raise or all-in.
                    long[] values = event.getLongs();
                    byte seat = (byte) values[0];
                    long amount = values[1];
                    long chips = values[2];

                    Creature subject = Creature.getAtSeat(seat);

                    turnState.setActor((byte) -1);

                    if (!turnState.isSpectating()) {
                        turnState.setCurrent(seat);
                    }

                    if (subject != null) {
                        if (type == 11) {
                            subject.postCall(chips, amount);
                        } else if (type == 12) {
                            subject.postRaise(chips, amount);
                        } else if (type == 13) {
                            subject.postAllIn(chips, amount);
                        }
                    }

                    readSidePots(3, values);
                    setTurnPhase(9);
                    return;
                }

                break;

            case 18: {
                turnState.setActions(null);

                // 18: reveal. Bytes are a count, then per player a seat, a card count and the
                // cards. Revealed players get status 9 and join the replay queue.
                byte[] data = event.getBytes();
                int pos = 0;
                byte count = data[pos++];

                playCount = 0;

                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        byte seat;
                        Creature creature = Creature.getAtSeat(seat = data[pos++]);
                        byte cardCount;

                        if ((cardCount = data[pos++]) > 0 && creature != null
                                && creature.getStatus() != 8) {
                            for (int j = 0; j < cardCount; ++j) {
                                creature.setHoleCard(j, data[pos++]);
                            }

                            creature.setStatus(9);

                            if (playCount < playQueue.length) {
                                playQueue[playCount++] = seat;
                            }
                        }
                    }
                }

                setTurnPhase(6);

                long[] extras;
                if ((extras = event.getLongs()) != null) {
                    storeSidePots(0, extras.length, extras);
                }

                return;
            }

            case 19: {
                // 19: results. activeId takes the local seat so isActiveRecord can mark that row.
                activeId = -1;

                Creature creature;
                if ((creature = Creature.getLocal()) != null) {
                    activeId = (byte) creature.getSeat();
                }

                turnState.setActions(null);
                turnState.setActor((byte) -1);

                byte[] data = event.getBytes();
                loadRecords(event.getLongs(), event.getStrings(), data, false);

                onRecordsLoaded();
                return;
            }

            case 20: {
                // 20: new hand. Longs are the table state read by readTurnState, then a count and
                // seat-chips pairs, then the stake unit.
                long[] values = event.getLongs();

                setTurnPhase(0);
                turnState.setActor((byte) -1);

                for (int i = 0; i < 5; ++i) {
                    turnState.setBoardCard(i, (byte) 0);
                }

                int pos = readTurnState(values, 0, false);
                byte count;

                if ((count = (byte) values[pos++]) > 0) {
                    int start = pos;

                    for (int i = 0; i < count; ++i) {
                        byte seat = (byte) values[pos++];
                        long chips = values[pos++];

                        Creature creature;
                        if ((creature = Creature.getAtSeat(seat)) != null) {
                            creature.setStartChips(chips);
                            creature.setStatus(1);
                        }

                        turnState.setSeatEmpty(seat, false);
                    }

                    // Players no longer listed are removed from the table.
                    for (int seat = 0; seat < 8; ++seat) {
                        boolean listed = false;

                        for (int k = 0; k < count && !listed; ++k) {
                            // Seat values sit at even offsets from start, since each entry is a
                            // pair.
                            listed = values[start + (k << 1)] == seat;
                        }

                        Creature creature;
                        if (!listed && (creature = Creature.getAtSeat(seat)) != null
                                && !creature.isLocal()) {
                            removeCreature(creature.getId());
                        }
                    }
                }

                setStakeUnit(values[pos]);
                return;
            }

            case 21: {
                // 21: roster of count entries of level, seat and chips from index 1, without
                // cards.
                long[] values = event.getLongs();
                int count = (int) values[0];

                applyRoster(values, event.getStrings(), 1, count, false);
                return;
            }

            case 22: {
                // 22: seat offer. ints[0] is the seat and ints[1] a mask whose bit i marks seat i
                // empty.
                int seat = event.getInts()[0];
                int mask = event.getInts()[1];

                for (int i = 0; i < 8; ++i) {
                    turnState.setSeatEmpty(i, (1 & mask >> i) == 1);
                }

                // No empty seat: leave, unless observing without a pending replay, and tell the
                // player.
                if (mask == 0) {
                    if (!isTurnPending() || pendingReplay) {
                        handleCommand(Command.make(27, 0));

                        if (session != null) {
                            session.showDialog(3, 1,
                                    ResourceUtil.getText(134),
                                    ResourceUtil.getText(135));
                            break;
                        }
                    }
                } else {
                    // A negative seat means pick one locally; a pending replay while observing is
                    // cancelled first.
                    if (seat < 0) {
                        if (mask > 0 && isTurnPending() && pendingReplay) {
                            turnState.setAutoPlay(false);
                            pendingReplay = false;
                        }

                        pickFreeSeat();
                        break;
                    }

                    Creature.getLocal().setSeat(seat);
                    turnState.setSeatPending(false);
                }

                return;
            }

            case 23:
                // 23: table state with stake unit and theme, which also starts a round.
                readTurnState(event.getLongs(), 0, true);
                return;

            case 24:
                // 24: one roster entry with cards, read from index 0.
                applyRoster(event.getLongs(), event.getStrings(), 0, 1, true);
                return;

            case 25: {
                // 25: player look. ints are the appearance, bytes[0] the seat or -1 for the local
                // creature, strings[0] the name and longs[0] an avatar id or -1.
                int[] appearance = event.getInts();
                byte slotIndex = event.getBytes()[0];
                String name = event.getStrings()[0];
                boolean sameName = isSameName(name);

                Creature current = currentCreature();
                Creature creature = Creature.getLocal();

                if (slotIndex != -1) {
                    if ((creature = Creature.getAtSeat(slotIndex)) == null) {
                        (creature = newCreature()).setSeat(slotIndex);
                    } else if (creature.isLocal() && !sameName) {
                        // A different name on the local player's seat moves the local player aside
                        // and creates the other player there, with the local bankroll as chips.
                        moveToNearestSeat();
                        (creature = newCreature()).setSeat(slotIndex);
                        creature.setChips(current.getBankroll());
                    }
                }

                creature.setName(name);

                int avatar = (int) event.getLongs()[0];

                if (appearance != null) {
                    boolean apply = true;

                    // A differing local look is not applied while saving is disabled; update 5 is
                    // requested instead.
                    if (creature.isLocal()
                            && creature.isAppearanceDifferent(appearance)
                            && (session != null)
                            && !session.isSaveEnabled()) {
                        apply = false;
                        session.requestUpdate(5);
                    }

                    if (apply) {
                        if (avatar == -1) {
                            creature.setAppearance(appearance, true);
                        }

                        if (avatar > -1) {
                            creature.setAvatar(avatar);

                            // Gender comes from the low two bits of column 8 in the table-211 row
                            // for this avatar: 1 gives gender 1, other values gender 2.
                            boolean isLower = (Assets.getCell(211,
                                    Assets.findRow(211, 0, avatar), 8) & 3) == 1;

                            creature.setGender(isLower ? 1 : 2);
                            creature.setCustomized(true);
                        }
                    }

                    if (creature.isLocal()) {
                        persistSettings();
                    }
                }

                return;
            }

            case 26: {
                int menu;

                // 26: routed by menu. Menu 11 requests buddy scores (92); menus 32, 34, 35, 36 and
                // 48 go back through 18; otherwise menu 33 or 31 opens.
                if ((menu = currentMenu()) == 11) {
                    handleCommand(92);
                    break;
                }

                if (menu != 35 && menu != 34 && menu != 48 && menu != 36 && menu != 32) {
                    if (currentMenu() == 33 && getState() != 14) {
                        pushMenu(33);
                        break;
                    }

                    if (getState() == 14) {
                        openMenu(33);
                        break;
                    }

                    pushMenu(31);
                    return;
                }

                handleCommand(18);
                break;
            }

            case 27:
                applyStats(event.getLongs());
                return;

            case 28:
                // 28: removal from the table; leaves with bytes[0] as parameter unless already on
                // menu 6.
                if (currentMenu() != 6) {
                    handleCommand(Command.make(27, event.getBytes()[0]));
                    return;
                }

                break;

            case 29: {
                // 29: invitation from strings[0]. Text 227 becomes that name, a space and text
                // 224, and menu 18 opens.
                String inviter = event.getStrings()[0];

                session.getLobby().setInviter(inviter);

                ResourceUtil.setText(227, new StringBuffer()
                        .append(inviter).append(" ")
                        .append(ResourceUtil.getText(224))
                        .toString());

                pushMenu(18);
                return;
            }

            case 30: {
                String message = event.getStrings()[0];

                session.showDialog(3, 1, message, ResourceUtil.getText(215));
                return;
            }

            case 31:
                // 31: the turn timer ended. While observing in phase 7 it counts a missed turn;
                // then phase and replay are cleared.
                if (isRevealPhase() && isTurnPending()) {
                    onTurnTimeout();
                }

                setTurnPhase(0);
                playCount = 0;
                return;

            case 32: {
                // 32: four flag bytes handed to the lobby.
                boolean toggleStateFlag = event.getBytes()[0] != 0;
                boolean canScratch = event.getBytes()[1] != 0;
                boolean isRevealedState = event.getBytes()[2] != 0;
                byte streak = event.getBytes()[3];

                session.getLobby().setSessionFlags(toggleStateFlag, canScratch, isRevealedState, streak);
                break;
            }

            case 33:
                handleCommand(Command.make(17, 44));
                session.getLobby().hideWaiting();
                return;

            case 34: {
                // 34: results with cards. Each entry is 11 bytes: seat, seven cards that
                // loadRecords reads, a status byte (31 gives status 8, else 9) and two hole cards.
                activeId = -1;

                Creature local;
                if ((local = Creature.getLocal()) != null) {
                    activeId = (byte) local.getSeat();
                }

                turnState.setActions(null);
                turnState.setActor((byte) -1);

                byte[] data = event.getBytes();
                long[] values = event.getLongs();
                String[] names = event.getStrings();

                int pos = 0;
                byte count = data[pos++];

                // The loop stops before an entry that would run past the data.
                for (int i = 0; i < count && pos + 11 <= data.length; ++i) {
                    byte seat;
                    Creature creature = Creature.getAtSeat(seat = data[pos++]);

                    pos += 7;

                    int status = (data[pos++] == 31) ? 8 : 9;

                    byte card1 = data[pos++];
                    byte card2 = data[pos++];

                    if (creature != null) {
                        creature.setStatus(status);
                        creature.setHoleCard(0, card1);
                        creature.setHoleCard(1, card2);
                    }
                }

                loadRecords(values, names, data, true);

                onRecordsLoaded();
                return;
            }

            case 35:
                // 35: puts rank and points into value 7 and issues (17, 11).
                ResourceUtil.setValues(7,
                        String.valueOf(session.getLobby().getRank()),
                        String.valueOf(session.getLobby().getPoints()));

                handleCommand(Command.make(17, 11));
                return;

            case 36:
                handleCommand(Command.make(17, 23));
                return;

            default:
                break;
        }
    }

    /**
     * Writes the save flag followed by the appearance values to record 3; the array is reused once
     * allocated.
     */
    private void persistSettings() {
        Creature creature = Creature.getLocal();
        int[] conf = null;

        if (creature != null) {
            conf = creature.getAppearanceData();
        }

        if (conf != null) {
            boolean saveEnabled = (session != null) && session.isSaveEnabled();

            if (savedSettings == null) {
                savedSettings = new int[conf.length + 1];
            }

            System.arraycopy(conf, 0, savedSettings, 1, conf.length);

            savedSettings[0] = saveEnabled ? 1 : 0;

            writeRecord(3, savedSettings);
        }
    }

    /**
     * Requests within 10 ticks of the last are ignored. Otherwise it disconnects, issues command
     * 17 with 6 above bit 10 and informs the lobby.
     */
    protected final void dropConnection() {
        int curTicks;

        if ((session != null)
                && ((curTicks = tickCount()) - lastDisconnectTick > 10)) {
            lastDisconnectTick = curTicks;

            session.disconnect();

            handleCommand(17 | 6 << 10);

            if (session.getLobby() != null) {
                session.getLobby().onDisconnected();
            }
        }
    }

    protected void onTableUpdate(int value) {
    }

    // Copies count values starting at start into the side pot list, reusing the cached array when it fits.
    private int storeSidePots(int start, int count, long[] values) {
        long[] pots = null;

        // Null values or a count of 0 clear the pots. Returns the index after the copied values.
        // Example: start 3 and count 2 copy values[3] and values[4] and return 5.
        if (values != null) {
            long[] cached = turnState.getSidePots();

            if (count > 0) {
                if ((cached != null) && (cached.length == count)) {
                    pots = cached;
                } else {
                    pots = new long[count];
                }

                for (int i = 0; i < count; ++i) {
                    pots[i] = values[start++];
                }
            }
        }

        turnState.setSidePots(pots);
        return start;
    }

    /**
     * Reads the count at start, then that many pots; with null values it clears the pots and
     * returns start.
     */
    private int readSidePots(int start, long[] values) {
        byte count = 0;

        if (values != null) {
            count = (byte) values[start++];
        }

        return storeSidePots(start, count, values);
    }

    private void loadRecords(long[] values, String[] names, byte[] data, boolean withResult) {
        int pos = 0;
        int nameIndex = 0;
        // Bytes are a count, then per record a seat and seven cards, plus three bytes more when
        // withResult. The count is capped by the 8 slots and by the bytes present. Example: 30
        // bytes with stride 11 allow (30-1)/11 = 2 records.
        byte count = data[pos++];

        if (count > recordNames.length) {
            count = (byte) recordNames.length;
        }

        int stride = withResult ? 11 : 8;
        if (count > 0 && (data.length - pos) / stride < count) {
            count = (byte) ((data.length - pos) / stride);
        }

        for (int i = 0; i < count; ++i) {
            byte seat = data[pos++];
            byte[] cards = null;
            byte rank = 0;
            String label = null;
            String name = null;

            // Cards go to the seated creature; for an empty seat they are kept in a new array.
            Creature creature;
            if ((creature = Creature.getAtSeat(seat)) == null) {
                cards = new byte[7];
            }

            for (int j = 0; j < 7; ++j) {
                byte card = data[pos++];

                if (creature != null) {
                    creature.setHandCard(j, card);
                } else {
                    cards[j] = card;
                }
            }

            // Names come in pairs, name then label, one pair per record, and the amount sits at
            // the same index in values.
            if (names != null && ((nameIndex << 1) + 1) < names.length) {
                name = names[nameIndex << 1];
                label = names[(nameIndex << 1) + 1];
            }

            long amount = 0L;
            if (values != null) {
                if (nameIndex < values.length) {
                    amount = values[nameIndex];
                }
                nameIndex++;
            }

            // For the local player or a revealed creature (status 9) rank and cards come from the
            // creature; other seated players keep null cards.
            if (creature != null && (creature.isLocal() || creature.getStatus() == 9)) {
                rank = creature.getHandRank();
                cards = creature.getHandCards();
            }

            recordNames[i] = Lobby.cleanName(name);
            recordValues[i] = amount;
            recordIds[i] = seat;
            recordLabels[i] = label;
            recordFlags[i] = rank;
            recordData[i] = cards;

            if (withResult) {
                pos += 3;
            }
        }

        recordCount = count;
        // Side pots are cleared once results are in.
        readSidePots(0, null);
    }

    protected boolean isAnimating() {
        return false;
    }

    protected void paintActions(Canvas g) {
        // During the replay each frame without animation moves to the next queued seat. After the
        // last, the phase is set again to its current value.
        if (playIndex < playCount) {
            pendingCount = 0;

            if (!isAnimating()) {
                playIndex++;

                if (playIndex < playCount) {
                    playRecord(playQueue[playIndex]);
                    return;
                }

                setTurnPhase(turnState.getPhase());
                return;
            }
        } else {
            boolean canShow;

            // A pending message in text 126 is shown once as a dialog, then cleared.
            if ((canShow = canShowActions())
                    && ResourceUtil.getText(126) != null
                    && ResourceUtil.getText(126).length() > 0) {
                session.showDialog(3, 1,
                        ResourceUtil.getText(126),
                        ResourceUtil.getText(73));

                ResourceUtil.setText(126, null);
            }

            int timeLeft = 0;

            if (!isOffline()) {
                timeLeft = turnState.getTimeLeft();
            }

            // Online with no time left, only the end phase draws the bar. Otherwise pendingCount
            // keeps the first time left seen and the bar is drawn.
            if ((timeLeft <= 0) && !isOffline()) {
                if (isEndPhase() && canShow) {
                    paintActionBar(g);
                }

                pendingCount = 0;
            } else {
                if (pendingCount == 0) {
                    pendingCount = timeLeft;
                }

                if (canShow) {
                    paintActionBar(g);
                    return;
                }
            }
        }
    }

    protected boolean canShowActions() {
        return true;
    }

    protected final boolean isActiveRecord(int recordIndex) {
        if (recordIds[recordIndex] == activeId) {
            return true;
        }

        return false;
    }

    /**
     * Folded when the record has neither a first card above 0 nor a positive amount, or when its
     * label contains "Folded".
     */
    protected final boolean isFolded(int recordIndex) {
        byte[] data;
        boolean empty = !((data = recordData[recordIndex]) != null && data[0] > 0
                || recordValues[recordIndex] > 0L);

        return empty || recordLabels[recordIndex] != null && recordLabels[recordIndex].indexOf("Folded") > -1;
    }

    /**
     * Returns -1 for folded records, missing cards, and the values 0 and -2.
     */
    protected final byte getCard(int recordIndex, int slot) {
        byte[] data = recordData[recordIndex];
        boolean folded = isFolded(recordIndex);

        return !folded && data != null && data[slot] != 0 && data[slot] != -2
                ? data[slot] : (byte) -1;
    }

    /**
     * Tests bit slot of the rank byte kept in recordFlags.
     */
    protected final boolean isCardMarked(int recordIndex, int slot) {
        byte card = getCard(recordIndex, slot);

        return card != -1 && (recordFlags[recordIndex] & 1 << slot) > 0;
    }

    protected static boolean isHighRank(int type) {
        return type >= 5;
    }

    /**
     * Observers get seat -1. Otherwise start from the current seat, or 3 when there is none, keep
     * it if free, else ask nextFreeSeat upward and then downward.
     */
    private void pickFreeSeat() {
        if (isTurnPending()) {
            Creature.getLocal().setSeat(-1);
            return;
        }

        int seat;
        if ((seat = Creature.getLocal().getSeat()) == -1) {
            seat = 3;
        }

        int idx = seat;

        if (!turnState.isSeatFree(idx) && (idx = turnState.nextFreeSeat(idx, 1)) == -1) {
            idx = turnState.nextFreeSeat(seat, -1);
        }

        if (idx != -1) {
            // Marks the seat pending until takeSeat or event 22 confirms it, and restarts the turn
            // timer.
            turnState.setSeatPending(true);

            onSeatAssigned(idx);

            Creature.getLocal().setSeat(idx);

            if (session != null) {
                session.resetTurnTimer(0L);
            }
        }
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Demo mode pins focus to 0. On room menus the table theme and locale follow the focus.
     */
    public final void selectFocus(int option) {
        focusIndex = DemoMode.isDemo() ? 0 : option;

        UiNode root;
        UiNode item;

        if ((item = (root = getMenuRoot()).findById(56)) != null && item.getChild(focusIndex) != null) {
            mapIconFwd(item.getChild(focusIndex));
        }

        int entryId;
        if (((entryId = currentMenu()) == 37) || (entryId == 56)) {
            turnState.setTableTheme((byte) focusIndex);

            localeId = lookupLocale(focusIndex);
        }
    }

    /**
     * Unlocks finishHand for this result, enters phase 7 and, when that counts as the reveal
     * phase, replays the first queued seat.
     */
    public void onRecordsLoaded() {
        sendingFlag = false;

        setTurnPhase(7);

        if (isRevealPhase()) {
            playIndex = 0;

            if (playIndex < playCount) {
                playRecord(playQueue[playIndex]);
            }
        }
    }

    protected final void paintTicker(Canvas canvas, int x, int y, int width, int textTop) {
        canvas.drawTile(166, x, 0);

        // The line shown is entry hintIndex - 1; nothing is drawn while no chat line waits.
        if (hintIndex <= 0) {
            return;
        }

        Lobby lobby = session.getLobby();
        String speaker = new StringBuffer().append(lobby.getChatName(hintIndex - 1)).append(": ").toString();

        String text;
        if ((text = lobby.getChatText(hintIndex - 1)) != null && text.length() > 0) {
            text = text.toUpperCase();
        }

        int stash = canvas.getFont();
        canvas.setFont(6);

        int speakerW = measureText(speaker, 6);
        Math.min(barValue, barMax);

        canvas.saveClip();

        int textX = x + 6;
        int textY = textTop;

        canvas.setClip(textX, textY, getTickerWidth(), Assets.getHeight(166));
        canvas.setColor(-256);
        drawLabel(canvas, speaker, textX, textY, 20);

        int remaining = getTickerTextWidth() - speakerW;

        canvas.setClip(textX + speakerW, textY, remaining, Assets.getHeight(166));

        ResourceUtil.setText(164, text);
        drawScrollingText(5, canvas, 164, 6, textX + speakerW, textY, 20, remaining, true);

        canvas.restoreClip();

        // Wait 500 ms, grow barValue by 51200 units per second (50 px at 1024 units per px) up to
        // barMax, wait 500 ms more, then barDone. Example: a 10 px overflow gives barMax 10*1024 +
        // 20480 = 30720, about 600 ms of growth.
        if (barMax > 0) {
            if (barDelay > 0) {
                barDelay -= frameDelta();

                if (barDelay <= 0) {
                    barDone = barReady;
                }
            } else {
                barValue += 51200 * frameDelta() / 1000;

                if (barValue >= barMax) {
                    barDelay = 500;
                    barReady = true;
                }
            }
        }

        // Once the bar is done and the 3 s time has passed, hintIndex steps down by one and the
        // ticker restarts; the next step comes 3000 ms later.
        if (currentTime() > hintTime && barDone) {
            boolean advanced = false;

            if (hintIndex > 1) {
                hintIndex--;
                advanced = true;
            }

            hintTime = currentTime() + 3000L;

            if (advanced) {
                startTicker();
            }
        }

        canvas.setFont(stash);
    }

    protected int getTickerTextWidth() {
        return 0;
    }

    protected void playRecord(int seat) {
        showSeat(seat);
    }

    public void finishHand() {
        boolean finish = true;

        // The winnings go on the stacks once: when the reveals are done, before the ready is sent.
        for (int i = 0; playIndex >= playCount && !sendingFlag && i < recordCount; ++i) {
            Creature creature;

            // Names match without case; a null record name stands for the local player.
            if ((creature = Creature.getAtSeat(recordIds[i])) != null
                    && (recordNames[i] == null && creature.isLocal()
                    || recordNames[i] != null
                    && creature.getName().toLowerCase().equals(recordNames[i].toLowerCase()))) {
                creature.setChips(creature.getChips() + recordValues[i]);
            }
        }

        int textId = -1;
        // When the panel is visible and its title text 166 equals text 73, it is closed.
        if (panelVisible) {
            textId = 166;
        }

        if (ResourceUtil.getText(textId) != null
                && ResourceUtil.getText(textId).equals(ResourceUtil.getText(73))) {
            closePanel();
        }

        // An unfinished replay is skipped to its end. In state 14 the rest of the finish waits for
        // the next call.
        if (playIndex < playCount) {
            playIndex = playCount;
            setTurnPhase(turnState.getPhase());
            playCount = 0;
            finish = state != 14;
        }

        if (finish) {
            playCount = 0;

            Creature local = Creature.getLocal();

            // The ready message goes out once per result, only from a seated player in the reveal
            // phase and not while observing.
            if (!turnState.isSpectating() && local != null && isRevealPhase() && !sendingFlag) {
                sendingFlag = true;

                if (session != null && !isTurnPending()) {
                    session.sendReady((byte) local.getSeat());
                }

                resetActionCounts();

                if (turnState.getPhase() == 7) {
                    setTurnPhase(0);
                    turnState.clearActions();
                }
            }
        }
    }

    protected void setTurnPhase(int phase) {
        turnState.setPhase(phase);
    }

    public void onBetLimits(long minimum, long maximum) {
    }

    // Draws the chat log bottom-up, wrapping long messages under the speaker's name.
    protected final void drawChatLog(Canvas g, int x, int y, int width, int height,
                                     int totalLines, int screenLines, int scrollIdx, int align, int style) {
        int font = 1;
        int textColor = -1;
        int nameColor = -256;
        int padY = 8;
        int padX = 8;

        int lineH = ResourceUtil.lineHeight(font);
        // Whole lines that fit inside 8 px padding; the block is centred vertically and row 0 is
        // the bottom line.
        int lines = (height - (padY << 1)) / lineH;

        int baseY = y + height - (height - lines * lineH) / 2;
        int lastY = baseY;
        int textX = x + padX;

        int row = 0;
        int entry = 0;

        // At most min(lines, 29) chat entries are read; ignored speakers are skipped without
        // taking a row.
        while (row < lines && entry < Math.min(lines, 29)) {
            boolean drawn = false;
            String speaker = null;
            GameHost host;

            if ((host = GameHost.getInstance()) != null) {
                speaker = host.getLobby().getChatName(entry);
            }

            if (speaker != null) {
                g.setFont(font);

                Creature subject;

                if ((subject = Creature.findByName(speaker)) == null || !subject.isIgnored()) {
                    String prefix;
                    int prefixW = measureText(prefix = new StringBuffer().append(speaker).append(":").toString(), font);

                    g.setColor(textColor);

                    String message = null;
                    GameHost chatHost;

                    if ((chatHost = GameHost.getInstance()) != null) {
                        message = chatHost.getLobby().getChatText(entry);
                    }

                    if (message != null) {
                        ResourceUtil.setText(185, message);

                        short[] wrapIdxs;
                        short firstLineCount;

                        // wrapText returns the line count first, then start and length of each
                        // line, as read here. A one-line message is drawn right after the name
                        // prefix.
                        if ((firstLineCount = (wrapIdxs = ResourceUtil.wrapText(185, font,
                                width - (prefixW + padX * 3))) != null ? wrapIdxs[0] : (short) 1) < 2) {
                            drawLabel(g, message, textX + padX + prefixW, baseY - lineH * row, 36);
                        } else {
                            // Longer messages put their first line beside the name and wrap the
                            // rest at the width less 32 px. row grows by the rest's line count, so
                            // the name and first line sit above those lines.
                            short iStart;
                            int iEnd = (iStart = wrapIdxs[1]) + wrapIdxs[2];
                            String firstLine = message.substring(iStart, iEnd);

                            ResourceUtil.setText(185, message.substring(iEnd));

                            short[] wrapResult;
                            row += (wrapResult = ResourceUtil.wrapText(185, font, width - (padX << 2))) != null
                                    ? wrapResult[0] : (short) 1;

                            drawLabel(g, firstLine, textX + padX + prefixW, baseY - lineH * row, 36);
                            g.drawWrapped(185, wrapResult, textX + (padX << 1), lastY, 36);
                        }
                    }

                    g.setColor(nameColor);
                    drawLabel(g, prefix, textX, baseY - lineH * row, 36);

                    drawn = true;
                }

                lastY = baseY - lineH * (row + 1);
            }

            entry++;

            if (drawn) {
                row++;
            }
        }
    }

    /**
     * Seated, playing creatures go back to status 1 unless their status is 0, 6 or 8.
     */
    protected final void resetCreatureStates() {
        for (int j = 0; j < 8; ++j) {
            Creature creature;
            if (((creature = Creature.getAtSeat(j)) != null)
                    && creature.isPlaying()
                    && (creature.getSeat() > -1)
                    && (creature.getStatus() != 6)
                    && (creature.getStatus() != 8)
                    && (creature.getStatus() != 0)
                    && (turnState != null)) {
                creature.setStatus(1);
            }
        }
    }

    /**
     * Longs: round at 0, side-pot count at 3 followed by pots, then a board card count and cards.
     * With apply, stake unit and table theme follow and a round starts. Returns the index after
     * the last value read.
     */
    private int readTurnState(long[] values, int startIndex, boolean apply) {
        byte round = (byte) values[0];

        int i = readSidePots(3, values);

        byte count;

        if ((count = (byte) values[i++]) > 0) {
            for (int j = 0; j < count; ++j) {
                turnState.setBoardCard(j, (byte) values[i++]);
            }
        }

        turnState.setRound(round);

        if (apply) {
            setStakeUnit(values[i++]);
            turnState.setTableTheme((byte) values[i++]);

            startRound();
        }

        return i;
    }

    private void setStakeUnit(long amount) {
        turnState.setStakeUnit(amount);
    }

    private static Creature newCreature() {
        return Creature.create();
    }

    /**
     * Online the lobby nickname is used, offline too when one is set; otherwise the local name.
     * With fallback, an empty result becomes text 352.
     */
    protected final String getPlayerName(boolean fallback) {
        String name;

        if (!checkCondition(29)
                && (session != null)
                && (session.getLobby() != null)
                && (!isOffline() || (session.getLobby().getNickname() != null))) {
            name = session.getLobby().getNickname();
        } else {
            name = playerName;
        }

        if (((name == null) || (name.length() < 1)) && fallback) {
            name = ResourceUtil.getText(352);
        }

        return name;
    }

    /**
     * Two nulls count as equal.
     */
    private boolean isSameName(String name) {
        boolean same = false;

        String current = getPlayerName(false);

        if ((name != null) && (current != null)) {
            same = name.equals(current);
        } else if ((name == null) && (current == null)) {
            same = true;
        }

        return same;
    }

    /**
     * Reads level, seat and chips per entry from start, plus a card count and cards when
     * withCards. Entries with a negative seat change nothing.
     */
    private void applyRoster(long[] values, String[] names, int start, int count, boolean withCards) {
        int pos = start;

        for (int i = 0; i < count; i++) {
            int level = (int) values[pos++];
            int seat = (int) values[pos++];
            long chips = values[pos++];

            if (seat >= 0) {
                Creature creature;

                if ((creature = Creature.getAtSeat(seat)) == null) {
                    // An empty seat whose name is the local player's gets the local creature;
                    // otherwise a new creature is created.
                    if ((names != null) && (names[i] != null) && isSameName(names[i])) {
                        creature = Creature.getLocal();
                    } else {
                        creature = Creature.create();

                        if ((names != null) && (names[i] != null)) {
                            creature.setName(names[i]);
                        }
                    }
                } else if (creature.isLocal()
                        && (names != null)
                        && (names[i] != null)
                        && !isSameName(names[i])) {
                    moveToNearestSeat();

                    creature = Creature.create();
                }

                creature.setChips(chips);
                creature.setChips(chips);
                creature.setLevel((byte) level);
                creature.setSeat(seat);

                int cardCount;

                if (withCards && ((cardCount = (int) values[pos++]) > 0)) {
                    for (int s = 0; s < cardCount; ++s) {
                        byte card = (byte) values[pos++];

                        // Seven or more cards fill the hand, fewer the hole cards.
                        if (cardCount >= 7) {
                            creature.setHandCard(s, card);
                        } else {
                            creature.setHoleCard(s, card);
                        }
                    }
                }

                turnState.setSeatEmpty(seat, false);

                if ((session != null) && !creature.isSeated()) {
                    session.setSeatActive((byte) seat, true);
                }
            }
        }
    }

    // Moves the local player to the nearest free seat, or leaves the game when none is free.
    private void moveToNearestSeat() {
        Creature local;
        int seat = (local = Creature.getLocal()).getSeat();

        int nearBefore = turnState.nextFreeSeat(seat, -1);
        int nearAfter = turnState.nextFreeSeat(seat, 1);

        int result;

        // Prefers the closer side, ties going upward. Example: seat 3 with free seats 1 and 5
        // picks 5.
        if (nearBefore != -1) {
            if (nearAfter == -1) {
                result = nearBefore;
            } else if ((seat - nearBefore) < (nearAfter - seat)) {
                result = nearBefore;
            } else {
                result = nearAfter;
            }
        } else {
            result = nearAfter;
        }

        if (result >= 0) {
            local.setSeat(result);
            turnState.setCurrent((byte) result);
            return;
        }

        handleCommand(27);
    }

    public void onIdle() {
    }

    /**
     * Without a session it always succeeds; online the session decides. On success the seat is
     * shown and no longer pending.
     */
    public boolean takeSeat() {
        boolean active = true;

        if (session != null) {
            active = session.takeSeat(turnState.getSelectedSeat());
        }

        if (active) {
            showSeat(turnState.getSelectedSeat());
            turnState.setSeatPending(false);
        }

        return active;
    }

    /**
     * Stores seat, type and amount, then calls the subclass hook.
     */
    public void startKeyTimer(int seat, int type, long amount, long turnTime) {
        lastKeyCode = seat;
        pendingSelect = type;
        lastKeyTime = amount;

        onKeyTimerStarted(seat, type);
    }

    public final void clearKeyTimer(int seat, int type) {
        pendingSelect = 0;
        lastKeyCode = -1;
        lastKeyTime = -1L;

        onKeyTimerCleared(seat, type);
    }

    public final boolean hasPendingSelect() {
        return pendingSelect != 0;
    }

    public void onRoundEnd() {
    }

    public abstract void onSeatAssigned(int seat);

    public abstract void onKeyTimerStarted(int seat, int type);

    public abstract void onKeyTimerCleared(int seat, int type);

    protected int getTickerWidth() {
        return 0;
    }

    public void onShow() {
        ((GameScreen) Engine.getInstance()).playCue(8);

        if (state != 14 && state != 13) {
            return;
        }

        // Each new chat line at the table or in state 13 adds one; the first starts the ticker and
        // sets the 3 s step time.
        hintIndex++;

        if (hintIndex == 1) {
            startTicker();
        }

        if (hintTime <= 0L) {
            hintTime = currentTime() + 3000L;
        }

        if (hintLevel == 0) {
            if (1 != hintLevel) {
                hintLevel = 1;
            }
        }
    }

    private void startTicker() {
        Lobby lobby = session.getLobby();
        String speaker = new StringBuffer().append(lobby.getChatName(hintIndex - 1)).append(": ").toString();

        String text;
        // Overflow of the message past the room left after the speaker, in 1/1024 px (subtraction
        // binds before the shift), plus 20 px.
        barMax = measureText(text = lobby.getChatText(hintIndex - 1), 6)
                - (getTickerWidth() - measureText(speaker, 6)) << 10;

        if (barMax > 0) {
            barMax += 20480;
        }

        barValue = 0;
        barDone = barMax <= 0;
        barReady = false;
        barDelay = 500;
    }

    public final boolean isTurnPending() {
        if (turnState == null) {
            return false;
        }

        return turnState.isObserving();
    }

    protected void onFlop() {
    }

    protected void onCardsDealt(Creature creature, int index) {
        creature.prepareCards();
    }

    protected void onTurn() {
    }

    protected void onRiver() {
    }

    protected void showSeat(int seat) {
    }

    protected abstract void paintActionBar(Canvas g);

    protected abstract void showMenu(UiNode root);

    protected abstract void paintBusy(Canvas g);

    protected final void paintLoading(Canvas canvas, int x, int y, int hScroll) {
        boolean reconnecting = session != null && session.isReconnecting();

        int hMid = viewRect.getWidth() >> 1;

        int lineH;
        int halfLineH = (lineH = Assets.getHeight(15)) >> 1;

        int y0;

        // On menu 3 the box sits low in the view, otherwise centred.
        if (currentMenu() == 3) {
            y0 = viewRect.getHeight()
                    - (Assets.getHeight(120) >> 1)
                    - (ResourceUtil.lineHeight(1) >> 2);
        } else {
            y0 = viewRect.getHeight() >> 1;
        }

        int barX = hMid - 66;
        int barY = y0 - 11 - halfLineH;

        int color = canvas.getColor();
        int font = canvas.getFont();

        canvas.setColor(-1);
        canvas.saveClip();

        int boxW = Assets.getWidth(120);
        int boxH = Assets.getHeight(120);
        int boxX = hMid - (boxW >> 1);

        canvas.setClip(boxX, y0 - (boxH >> 1), boxW, boxH);
        canvas.drawImage(120, hMid, y0, 3);

        int phase;
        // Ping-pong phase 0..100..0 on a 25-tick cycle; the bar image moves up to 132 px. Example:
        // tick 15 gives 120, folded to 80, x offset 105.
        if ((phase = (tickCount() << 3) % 200) > 100) {
            phase = 200 - phase;
        }

        canvas.setClip(barX, barY, 132, lineH);
        canvas.drawImage(15, barX + phase * 132 / 100, barY, 17);

        canvas.restoreClip();
        canvas.setFont(1);

        // While reconnecting, text 382 is shown; otherwise text 138 above scrolling text 386.
        if (reconnecting) {
            canvas.drawText(382, hMid, y0 + 8, 3);
        } else {
            int halfFont = ResourceUtil.lineHeight(canvas.getFont()) >> 1;
            int textY = y0 + 8;

            canvas.drawText(138, hMid, textY - halfFont, 3);

            drawScrollingText(5, canvas, 386, 4, hMid, textY + halfFont, 3, boxW - 4, true);
        }

        canvas.setFont(font);
        canvas.setColor(color);
    }

    protected final boolean isRevealPhase() {
        boolean result = false;

        if (turnState != null) {
            result = turnState.getPhase() == 7 && !turnState.isSpectating();
        }

        return result;
    }

    protected final boolean isEndPhase() {
        boolean result = false;

        if (turnState != null) {
            result = turnState.getPhase() == 10 && !turnState.isSpectating();
        }

        return result;
    }

    private void applyStats(long[] stats) {
        if ((stats != null) && (Creature.getLocal() != null)) {
            // stats[0] is the bankroll. When online and condition 29 fails, the player name and
            // last bankroll go into value 11 and command 22 follows.
            long bankroll = stats[0];

            Creature.getLocal().setChips(bankroll);

            if (bankroll > -1L && !isOffline() && !checkCondition(29)) {
                lastBankroll = bankroll;
            }

            if (!isOffline() && !checkCondition(29)) {
                ResourceUtil.setValues(11, getPlayerName(true), formatMoney(lastBankroll));
                handleCommand(22);
            }
        }

        int flags = 0;

        if (stats != null) {
            flags = (int) stats[12];
        }

        int row = 0;

        // Rows 0–8 of table 187 mark whether stats 1–9 are nonzero; rows 9–26 mark eighteen bits
        // of stats[12].
        for (int i = 1; i < 10; i++) {
            Assets.setCell(187, row++, 1, stats != null && stats[i] != 0L ? 1 : 0);
        }

        Assets.setCell(187, row++, 1, (flags & 1) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 2) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 4) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 8) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x10) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x20) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x100) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x200) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x400) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x800) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x10000) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x40000) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x80000) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x100000) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x200000) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x400000) == 0 ? 0 : 1);
        Assets.setCell(187, row++, 1, (flags & 0x800000) == 0 ? 0 : 1);
        Assets.setCell(187, row, 1, (flags & 0x1000000) == 0 ? 0 : 1);

        int count = Assets.getHeight(200);

        // Each table-200 row names a stats column and a text id: kind 1 writes the number, kind 0
        // the money format, and missing stats leave the text empty.
        for (int i = 0; i < count; i++) {
            int kind = Assets.getCell(200, i, 1);
            int textId = Assets.getCell(200, i, 2);
            int column = Assets.getCell(200, i, 3);

            ResourceUtil.setText(textId, "");

            if (stats != null && column < stats.length) {
                if (kind == 1) {
                    ResourceUtil.setText(textId,
                            new StringBuffer().append("").append(stats[column]).toString());
                } else if (kind == 0) {
                    ResourceUtil.setText(textId, formatMoney(stats[column]));
                }
            }
        }

        // A pending rank request opens menu 22; otherwise a pending achievement request opens 21.
        if (rankPending) {
            rankPending = false;
            pushMenu(22);
            return;
        }

        if (achievementPending) {
            achievementPending = false;
            pushMenu(21);
        }
    }

    // Formats an amount with thousands separators, scaling large values down with a unit suffix.
    public static String formatMoney(long value) {
        String unit = null;
        StringBuffer buf;

        (buf = new StringBuffer(20)).append(ResourceUtil.getText(271));
        buf.append(' ');

        // The prefix text 271 and a space come first, then the minus sign.
        if (value < 0L) {
            buf.append('-');
            value = -value;
        }

        // Example: 1234567 becomes (1234567+500)/1000 = 1235 with unit text 273, printed as 1,
        // separator text 272, 235. 5007 prints 5, separator, 007; 999 prints 999. From 99999500 up
        // the first result reaches 100000 and a second division uses unit 274.
        if (value >= 100000L) {
            if ((value = (value + 500L) / 1000L) >= 100000L) {
                value = (value + 500L) / 1000L;
                unit = ResourceUtil.getText(274);
            } else {
                unit = ResourceUtil.getText(273);
            }
        }

        long integral = value / 1000L;
        int remainder = (int) (value % 1000L);

        if (integral > 0L) {
            buf.append(integral);
            buf.append(ResourceUtil.getText(272));

            if (remainder < 100) {
                buf.append('0');
            }

            if (remainder < 10) {
                buf.append('0');
            }
        }

        buf.append(remainder);

        if (unit != null) {
            buf.append(' ');
            buf.append(unit);
        }

        return buf.toString();
    }

    protected final void paintProgressBar(Canvas canvas) {
        int width = canvas.getBounds().getWidth();
        int height = canvas.getBounds().getHeight();

        // Sizes are fractions of the canvas in 1/1024: the outer box about 80% wide, starting
        // about 10% from the left, near the bottom. Example width 240: outer 191 becomes 190,
        // inner 187 becomes 186, outer x 23, inner x 25.
        int outerW = width * 819 >> 10;
        int outerH = height * 41 >> 10;
        int outerX = width * 102 >> 10;
        int outerY = height * 970 >> 10;
        int innerW = width * 798 >> 10;
        int innerH = height * 20 >> 10;

        // Even sizes let the inner bar centre exactly; the inner bar keeps at least 1 px of border
        // per side and the outer height at least 4.
        if ((outerW & 1) != 0) {
            outerW--;
        }
        if ((outerH & 1) != 0) {
            outerH--;
        }
        if ((innerW & 1) != 0) {
            innerW--;
        }
        if ((innerH & 1) != 0) {
            innerH--;
        }

        if (outerW - innerW < 2) {
            innerW = outerW - 2;
        }
        if (outerH - innerH < 2) {
            innerH = outerH - 2;
        }
        if (outerH < 4) {
            outerH = 4;
            innerH = 2;
        }

        int innerX = outerX + (outerW - innerW >> 1);
        int innerY = outerY + (outerH - innerH >> 1);

        int total = Assets.loadTotal();
        int scale = 0;

        if (total > 0) {
            // Scale in 1/1024 px per unit. Example: inner 186, total 50, done 25: scale 3809,
            // filled 92 px.
            scale = (innerW << 10) / total;
        }

        canvas.setColor(-4144960);
        canvas.fillRect(outerX, outerY, outerW, outerH);

        int filled;
        if ((filled = scale * Assets.loadDone() >> 10) > 0) {
            canvas.setColor(-16740352);
            canvas.fillRect(innerX, innerY, filled, innerH);
        }
    }

    /**
     * Offline the index itself is returned; online the room's "locnum" when that room exists, else
     * -1. Integer.parseInt throws on a non-numeric value.
     */
    private int lookupLocale(int roomIndex) {
        if (isOffline()) {
            return roomIndex;
        }

        Hashtable cur = null;
        Hashtable[] rooms;

        if ((session != null)
                && ((rooms = session.getLobby().getRooms()) != null)
                && (roomIndex >= 0)
                && (roomIndex < rooms.length)) {
            cur = rooms[roomIndex];
        }

        String loc;

        if ((cur != null)
                && ((loc = (String) cur.get("locnum")) != null)) {
            return Integer.parseInt(loc);
        }

        return -1;
    }

    protected final void destroy() {
        if (session != null) {
            session.shutdown();
            session = null;
        }

        super.destroy();
    }

    /**
     * Checks when option 19 is open, otherwise folds. The counters are written back afterwards, so
     * the reset done by a sent action does not clear the missed-turn count, and actionTries grows
     * by one.
     */
    public final void checkOrFold() {
        int tries = actionTries;
        int base = actionBase;

        if (turnState.hasOption(19)) {
            sendCheck();
        } else {
            sendFold();
        }

        actionTries = tries + 1;
        actionBase = base;
    }

    // After two missed turns the local player is removed from the table.
    public final void onTurnTimeout() {
        // The counters are saved after this increment and written back at the end, so resets on
        // the way do not clear them. Example: the second timeout reaches 2, and the player is
        // removed when observing or listed in the results.
        ++actionBase;

        int tries = actionTries;
        int base = actionBase;

        if (actionBase >= 2) {
            boolean found = false;

            if (isTurnPending()) {
                found = true;
            } else if (recordNames != null) {
                String name = Creature.getLocal().getName().toUpperCase();

                for (int k = 0; k < 8; ++k) {
                    if ((recordNames[k] != null)
                            && recordNames[k].toUpperCase().equals(name)) {
                        found = true;
                        break;
                    }
                }
            }

            resetActionCounts();

            if (found) {
                sendingFlag = true;

                handleCommand(28);

                if (session != null) {
                    session.showDialog(3, 1,
                            ResourceUtil.getText(133),
                            ResourceUtil.getText(135));
                }
            }
        }

        finishHand();

        actionTries = tries;
        actionBase = base;
    }

    protected static Creature currentCreature() {
        return Creature.getLocal();
    }

    private boolean isAutoCheck() {
        return turnState.isAutoCheck();
    }

    private void resetActionCounts() {
        actionTries = 0;
        actionBase = 0;
    }

    /**
     * Marks the table waiting before sending, which lets updateNavigation advance it; with no
     * session the action counts as sent. Success clears the counters and sets local status 7.
     * sendRaise, sendFold, sendCall and sendBet follow the same steps.
     */
    protected final boolean sendCheck() {
        turnState.setWaiting(true);
        Creature local = Creature.getLocal();

        boolean actionSent = true;
        if (session != null) {
            actionSent = session.check((byte) local.getSeat());
        }

        if (actionSent) {
            resetActionCounts();
            local.setStatus(7);
        }

        return actionSent;
    }

    protected final boolean sendRaise() {
        turnState.setWaiting(true);
        Creature local = Creature.getLocal();

        boolean actionSent = true;
        if (session != null) {
            actionSent = session.raise((byte) local.getSeat(), turnState.getRaise());
        }

        if (actionSent) {
            resetActionCounts();
            local.setStatus(7);
        }

        return actionSent;
    }

    protected final boolean sendFold() {
        turnState.setWaiting(true);
        Creature local = Creature.getLocal();

        boolean actionSent = true;
        if (session != null) {
            actionSent = session.fold((byte) local.getSeat());
        }

        if (actionSent) {
            resetActionCounts();
            local.setStatus(7);
        }

        return actionSent;
    }

    protected final boolean sendCall() {
        turnState.setWaiting(true);
        Creature local = Creature.getLocal();

        long lastValue = turnState.getCallAmount();

        boolean actionSent = true;
        if (session != null) {
            actionSent = session.call((byte) local.getSeat(), lastValue);
        }

        if (actionSent) {
            resetActionCounts();
            local.setStatus(7);
        }

        return actionSent;
    }

    protected final boolean sendBet(long value) {
        turnState.setWaiting(true);
        Creature local = Creature.getLocal();

        boolean actionSent = true;
        if (session != null) {
            actionSent = session.bet((byte) local.getSeat(), value);
        }

        if (actionSent) {
            resetActionCounts();
            local.setStatus(7);
        }

        return actionSent;
    }

    private static void resetScrollTick(int slot) {
        lastDrawTicks[slot] = Engine.getInstance().tickCount();
    }

    // Draws text that is wider than the given width by sliding it back and forth inside a clip.
    public static boolean drawScrollingText(int slot, Canvas g, int textId,
                                            int font, int x, int y, int anchor, int width,
                                            boolean animate) {
        int stash = g.getFont();

        g.setFont(font);

        int textW;

        if ((textW = ResourceUtil.textWidth(textId, font)) <= width) {
            g.drawText(textId, x, y, anchor);
            return false;
        }

        int overflow = textW - width;
        // One cycle lasts 4 times overflow ticks: slide across, hold, slide back, hold. Example:
        // left anchor at x 50, overflow 10: ticks 0–10 move 50 to 40, 11–20 hold at 40, 21–30
        // return to 50, 31–39 hold.
        int tick = (Engine.getInstance().tickCount() - lastDrawTicks[slot]) % (overflow << 2);

        g.saveClip();

        int lineHeight = ResourceUtil.lineHeight(font);

        int clipX = 0;
        int clipY = 0;
        int minX = 0;
        int maxX = 0;

        // Anchor bits place the clip: bit 4 puts x at the left edge, 8 at the right, 1 at the
        // centre; for y, 0x10 is the top, 0x20 the bottom, 2 the centre.
        if ((anchor & 4) > 0) {
            clipX = x;
            minX = x - overflow;
            maxX = x;
        } else if ((anchor & 8) > 0) {
            clipX = x - width;
            minX = x;
            maxX = x + overflow;
        } else if ((anchor & 1) > 0) {
            clipX = x - width / 2;
            minX = x - overflow / 2 - ((overflow & 1) == 1 ? 1 : 0);
            maxX = x + overflow / 2 + ((overflow & 1) == 1 ? 1 : 0);
        }

        if ((anchor & 0x10) > 0) {
            clipY = y;
        } else if ((anchor & 0x20) > 0) {
            clipY = y - lineHeight;
        } else if ((anchor & 2) > 0) {
            clipY = y - lineHeight / 2;
        }

        int drawX;

        if (tick <= overflow) {
            drawX = maxX - tick;
        } else if (tick <= (overflow << 1)) {
            drawX = minX;
        } else if (tick <= overflow * 3) {
            drawX = maxX - overflow * 3 + tick;
        } else {
            drawX = maxX;
        }

        g.clipRect(clipX, clipY, width + 1, lineHeight);
        g.drawText(textId, drawX, y, anchor);
        g.restoreClip();

        g.setFont(stash);

        return true;
    }

    private void removeCreature(int id) {
        Creature creature;

        // The local creature is never removed. An ignored player's name leaves the chat list, and
        // a seated player's seat is marked empty.
        if ((creature = Creature.getById(id)) != null && !creature.isLocal()) {
            if (creature.isIgnored()) {
                session.getLobby().removeChatUser(creature.getName());
            }

            if (creature.getSeat() > -1) {
                turnState.setSeatEmpty(creature.getSeat(), true);
            }

            Creature.remove(id);

            turnState.setSeatState(id, turnState.getSeatState(id));
        }
    }

    protected final long getMaxRaise() {
        return turnState.getMaxRaise();
    }

    protected final void playActionCue(int type, int seat) {
        // Action types 3–7 map to cues 4, 2, 1, 3 and 5; other types play nothing.
        if (type == 3) {
            playCue(4);
            return;
        }

        if (type == 4) {
            playCue(2);
            return;
        }

        if (type == 5) {
            playCue(1);
            return;
        }

        if (type == 6) {
            playCue(3);
            return;
        }

        if (type == 7) {
            playCue(5);
        }
    }

    public void keyPressed(int key) {
        super.keyPressed(key);

        // Any key press or release re-arms the idle timer from zero.
        idleStartTime = 0L;
    }

    public void keyReleased(int key) {
        super.keyReleased(key);

        idleStartTime = 0L;
    }

    protected final boolean isOffline() {
        // A missing session counts as offline.
        if (session == null) {
            return true;
        }

        return session.isOffline();
    }

    public void onResume() {
        super.onResume();

        boolean interrupted = false;

        if (session != null) {
            interrupted = session.wasInterrupted();
        }

        // An interrupted session leaves state 14 for state 13 and shows menu 60, with menu 6 as
        // its parent.
        if (interrupted) {
            if (state == 14) {
                setScreenState(13);
            }

            openMenu(60);
            setParentMenu(60, 6);
        }

        repaintAll();
    }

    public final void onTick() {
        super.onTick();

        // With setting 1 above 0, cue 0 plays each tick in states above 6 except 14 and 16, unless
        // menu 20, 33, 49 or 43 is open.
        if (isInitialized() && (getSetting(1) > 0)) {
            int current = this.state;
            int menu = currentMenu();

            if (current > 6 && current != 16 && current != 14
                    && menu != 20 && menu != 33 && menu != 49 && menu != 43) {
                playCue(0);
            }
        }
    }

    private void updateVersionText() {
        String s = AppProperties.get("MIDlet-Version");

        // In demo mode text 379 is appended to the version shown in value 0.
        if (DemoMode.isDemo() && (ResourceUtil.getText(379) != null)) {
            ResourceUtil.setValue(0,
                    new StringBuffer().append("").append(s)
                            .append(" ").append(ResourceUtil.getText(379)).toString());
            return;
        }

        ResourceUtil.setValue(0, s);
    }

    public static int highNibble(byte b) {
        // The byte is sign-extended before the shift, so (byte) 0xF0 gives -1, not 15; lowNibble
        // masks and always gives 0–15.
        return b >> 4;
    }

    public static int lowNibble(byte b) {
        return b & 15;
    }

    public static void splitNibbles(byte b, int[] dst) {
        // Same split as highNibble and lowNibble, written to dst[0] and dst[1].
        dst[0] = b >> 4;
        dst[1] = b & 15;
    }

    public final boolean canAct() {
        // False on menu 43. Otherwise true online when it is the local player's turn and no action
        // was sent yet, or once a reveal or end phase has finished its replay.
        boolean b = currentMenu() == 43;

        if (!b) {
            Creature c = Creature.getLocal();
            boolean myTurn = !isOffline() && c != null
                    && turnState.getCurrentSeat() == c.getSeat()
                    && !turnState.isActionSent();

            boolean revealDone = (isRevealPhase() || isEndPhase())
                    && (playIndex >= playCount);

            if (myTurn || (revealDone && !isOffline())) {
                return true;
            }
        }

        return false;
    }

    public void playCue(int cue) {
        super.playCue(cue);
    }

    protected final void onCleanup() {
        super.onCleanup();
    }
}
