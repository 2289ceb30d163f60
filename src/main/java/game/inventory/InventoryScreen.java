package game.inventory;

import core.Assets;
import core.Engine;
import core.Rect;
import core.graphics.Canvas;
import core.math.MathUtil;
import app.ui.GameScreen;
import app.ui.ListItem;
import game.play.Creature;
import game.play.GameEvent;
import game.play.ItemTable;
import online.GameHost;
import text.ResourceUtil;
import widget.UiNode;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Almost every field is either layout computed once in resetGame or a value that updatePlay or an
 * event hook writes and a paint method reads on the next draw. A maintainer adding state should
 * keep that split, since paint methods also write some animation counters (lastStateIndex,
 * scrollAmount, scrollVelocity) as they draw.
 */
public final class InventoryScreen extends GameScreen {
    /**
     * Left x of each of the eight seat frames, without scrollX; resetGame fills it and every draw
     * adds scrollX.
     */
    private short[] slotX;
    /**
     * Top y of each seat frame; the two end seats, 0 and 7, sit 8 pixels lower than the rest.
     */
    private short[] slotY;
    /**
     * X where each seat's card pair begins, without scrollX; betX, slotCardX and the board clamp
     * in drawTable all start from it.
     */
    private short[] slotCenterX;
    /**
     * Left x of the header image, centred in the view by resetGame.
     */
    private int headerX;
    /**
     * Header image height, also copied into contentY as the top of the table area.
     */
    private int headerHeight;
    private int tableX;
    /**
     * Top y of the table background; seat card y values in slotOffsetsY are added to it.
     */
    private int contentY;
    /**
     * Current horizontal table offset in pixels, added to every seat and table x; updateScroll
     * moves it toward scrollTarget.
     */
    private int scrollX = 0;
    /**
     * Offset that updateScroll moves scrollX toward, set by showSeat; scrollToOffscreenSlot tests
     * seat edges against this rather than scrollX so repeated presses see the target already
     * chosen.
     */
    private int scrollTarget = 0;
    /**
     * Twelve groups of four ints for paintRow: x, y, start tick and ticks per frame; an x of 0
     * means the slot is idle and gets a new random position.
     */
    private int[] animTimers;
    /**
     * Action kinds shown in the action panel, index 0 drawn lowest; drawActionMenu rebuilds it
     * from turnState each time it paints the panel, and handleTableInput dispatches on it.
     */
    private int[] optionIds;
    /**
     * Index into optionIds of the highlighted action, or -1 for none; resetOptionSelection picks
     * the default.
     */
    private int selectedIndex = 0;
    /**
     * How far the call-amount box is slid behind the panel: 0 fully out, getSlotWidth fully
     * hidden; updatePlay moves it.
     */
    private int selectOffsetX = 0;
    /**
     * How far the raise slider is slid behind the panel: 0 fully out, getPopupWidth fully hidden.
     */
    private int popupWidth = 0;
    /**
     * Selected raise slider column, 0 to 4, or -1 when the slider is not being edited; columns 1
     * to 3 step the amount by chipValues entries picked in rangeIndices.
     */
    private int subSelectIndex = -1;
    /**
     * Raise amount being built on the slider; 0 when not editing.
     */
    private long amountValue = 0L;
    /**
     * First list position shown in the record list; the separator row counts as a position.
     */
    private int scrollIndex = 0;
    /**
     * Highlighted side menu entry, 0 being the lowest row.
     */
    private int cursorIndex = 0;
    /**
     * How far the action panel is lowered: 0 fully shown, totalRowHeight fully hidden.
     */
    private int panelHeight = 0;
    /**
     * Same as panelHeight for the side menu, driven by sideMenuOpen.
     */
    private int slideOffset = 0;
    private boolean sideMenuOpen = false;
    /**
     * Board card index currently sliding in, or -1 when none; onFlop, onTurn and onRiver set it
     * and updatePlay advances it.
     */
    private int pendingSlot = -1;
    /**
     * Pixels the sliding board card is still to the right of its place, counted down from the
     * screen width to 0.
     */
    private int slideProgress = 0;
    /**
     * Set when no deal animation is pending; until then drawActionMenu hides the local hole cards
     * unless none remain to deal, and canReceiveEvents holds phase 2.
     */
    private boolean isBannerShown = false;
    /**
     * Set to 48 by playRecord and counted down by updatePlay; drawPlayers uses 32 minus this value
     * to time the current reveal, so movement starts 16 counts after playRecord.
     */
    private int flashTimer = 0;
    /**
     * Set when onRecordsLoaded arrives during an animation on view 14; cleared when it runs or
     * when a type 31 event arrives.
     */
    private boolean recordsLoadDeferred = false;
    /**
     * Table theme index 0 to 6 used by the compact table and paintRow; populateMenu sets it from
     * the tournament level.
     */
    private int tabIndex = 0;
    private boolean needsRefresh = false;
    /**
     * Local hole cards saved when a type 3 animation starts, first card in the high byte and
     * second in the low byte.
     */
    private int foldedCards = 0;
    /**
     * Amount in the chip stack moving toward the pot; drawTable subtracts it from the pot total
     * while the move runs.
     */
    private long lastAmount = 0L;
    /**
     * Twenty animation offsets: entries 2*seat and 2*seat+1 hold each seat's dealt-card x and y,
     * 16 and 17 the x and y of cards flying away in type 3, 18 and 19 the x and y of a moving bet
     * stack.
     */
    private int[] offsetBuffer;
    /**
     * Character codes queued by keyPressed on the text screens; updatePlay takes one per call,
     * oldest first.
     */
    private Vector pendingKeys;
    /**
     * Three indices into ItemTable.chipValues for slider columns 1 to 3, null until onBetLimits
     * runs; a first entry below 0 means the raise is fixed.
     */
    private int[] rangeIndices = null;
    /**
     * Stops the spectating hint from being shown more than once per round; startRound clears it.
     */
    private boolean autoTrigger = false;
    /**
     * Current height in pixels of the hint sliding up from the bottom edge.
     */
    private int scrollAmount = 0;
    /**
     * Height drawHint slides the hint toward; 0 slides it away.
     */
    private int hintTargetHeight = 0;
    /**
     * Text id of the hint; 202 and 205 get special handling in drawHint, takeSeat and
     * setTurnPhase.
     */
    private int hintTextId = 0;
    /**
     * Wrapped layout of the hint text; null makes drawHint wrap it again before drawing.
     */
    private short[] hintData;
    /**
     * tickCount at startRound, used to delay the spectating hint by 30 ticks.
     */
    private int lastTick = 0;
    private long inputRepeat;
    /**
     * Insert position in text 163, kept between 0 and the text length when an edit is applied.
     */
    private int textCursor = 0;
    private boolean isTextDirty = false;
    /**
     * Time of the last blink toggle, in currentTime units.
     */
    private long blinkTime = 0L;
    /**
     * Flipped every 500 by canSkip; canRetry returns its inverse.
     */
    private boolean blinkOn = true;
    /**
     * Player id that tells and private messages go to, or -1; set from command 56.
     */
    private int messageTarget = -1;
    /**
     * Which side menu action led to the text screen: 0 none, 1 chat, 2 tell, 3 the entry with cell
     * 142; command 57 sends by it and command 60 returns to the table when it is non-zero.
     */
    private int actionState = 0;
    /**
     * Time in milliseconds of the last manual or animation-driven scroll; updatePlay waits one
     * second after it before following the current seat again.
     */
    private long holdStartTime = 0L;
    /**
     * Menu id that command 58 returns to in text mode 2, taken from the argument of command 55.
     */
    private int returnMenuId = -1;
    /**
     * Direction of the last page change in paintRowOverlay; true slides the new image in from the
     * right.
     */
    private boolean scrollUp = true;
    /**
     * Focus index before the last page change, whose image slides out.
     */
    private int scrollLastIndex = 0;
    /**
     * Remaining slide distance of the page change in 1/1024 pixels, decayed in paintRowOverlay.
     */
    private int scrollVelocity = 0;
    /**
     * Text entry mode set by openTextInput: 0 and 3 edit a lobby form field, 1 is a message, 2
     * returns to returnMenuId; updatePlay filters symbols in every mode but 1.
     */
    private int screenMode;
    /**
     * Maximum text length for the current mode, or -1 for no limit, which updatePlay treats as
     * 100000.
     */
    private int modeTimeout;
    /**
     * Start time of the running key-timer animation; type 4 ends 2000 after it.
     */
    private long pressTime = 0L;
    /**
     * Start time of the current deal round; each seat's card leaves 200 later than the one before.
     */
    private long cooldownStart = 0L;
    /**
     * One bit per seat still waiting to have a card launched in the current deal round.
     */
    private short pendingBits = 0;
    /**
     * One bit per seat whose card is in flight; a seat moves from pendingBits to here when its
     * start time comes and leaves when the card lands.
     */
    private short doneBits = 0;
    /**
     * Ten short text ids filled by loadIcons, or -1 where the full label fits: entries 0 to 4 for
     * side menu labels, 5 to 9 for action kinds 31, 19, 20, 21 and 22.
     */
    private static int[] labelIcons;
    /**
     * Per-seat y offset of the card pair below contentY; the two end seats are placed 60 lower,
     * the middle four seats 15.
     */
    private static int[] slotOffsetsY = { 60, 26, 15, 15, 15, 15, 26, 60 };
    /**
     * Widths of the five raise slider columns; each column is followed by a 1-pixel gap.
     */
    private static int[] columnWidths = { 24, 35, 34, 33, 28 };

    public InventoryScreen() {
        this.pendingKeys = new Vector<>();
    }

    /**
     * True once resetGame has allocated offsetBuffer, which the paint and animation code indexes
     * without checks.
     */
    public final boolean isInitialized() {
        if (this.offsetBuffer != null) return true;

        return false;
    }

    /**
     * Returns one and a half widths of card image 7, rounded through shifts: with a width of 20 it
     * gives 40 - 10 = 30, the span of a two-card pair where the second card sits half a card to
     * the right.
     */
    private static int gapSize() {
        int inset;
        return ((inset = Assets.getWidth(7)) << 1) - (inset >> 1);
    }

    /**
     * Computes all table layout from image sizes, so it must run before any paint and again if the
     * view size changes.
     */
    protected final void resetGame() {
        super.resetGame();
        // Sound bank 212 is loaded here so sounds are ready once the table opens.
        loadSounds(212);
        this.slotX = new short[8];
        this.slotY = new short[8];
        this.slotCenterX = new short[8];
        this.animTimers = new int[48];

        // Only every fourth entry is set, the ticks-per-frame value of each animTimers group,
        // which paintRow divides by and so must not be 0.
        for (int i = 3; i < this.animTimers.length; i += 4) {
            this.animTimers[i] = MathUtil.randomRange(2, 10);
        }

        int colWidth = Assets.getWidth(78);
        int gripWidth = Assets.getWidth(24);
        int gripSum = Assets.getWidth(11);

        // Centres header image 24 horizontally in the view.
        this.headerX = (this.getViewRect().getWidth() - gripWidth) / 2;
        // Centres table image 78 inside the header's width.
        this.tableX = this.headerX + (gripWidth - colWidth) / 2;
        this.headerHeight = Assets.getHeight(24);
        this.contentY = this.headerHeight;
        this.popupWidth = getPopupWidth();
        this.selectOffsetX = getSlotWidth();
        // Centres eight seat frames with 8-pixel gaps: 8 frames plus 7 gaps of 8 is 8 * width +
        // 56.
        int leftX = this.headerX + (gripWidth - (gripSum * 8 + 56)) / 2;
        // Width of everything a seat draws beside its frame: the card pair, one pixel, then five
        // chip widths less 10, matching the stacks drawChipStacks lays out.
        int cardSpan = gapSize() + 1 + (Assets.getWidth(63) * 5 - 10);

        for (int i = 0; i < 8; i++) {
            this.slotX[i] = (short) (leftX + i * (gripSum + 8));
            // Seats 0 and 7 get y 24, the others y 16.
            this.slotY[i] = (short) (16 + (i != 0 && i != 7 ? 0 : 8));
            if (i == 0) {
                // Seat 0 starts its cards 18 pixels inside the table's left edge.
                this.slotCenterX[i] = (short) (this.tableX + 18);
            } else if (i == 7) {
                // Seat 7 is right-aligned so its cards and chips end 18 pixels inside the table's
                // right edge.
                this.slotCenterX[i] = (short) (this.tableX + colWidth - (cardSpan + 18));
            } else {
                // Middle seats centre their card span under their frame: a 40-pixel frame and a
                // 100-pixel span start the span 30 pixels left of the frame.
                this.slotCenterX[i] = (short) (this.slotX[i] + (gripSum - cardSpan) / 2);
            }
        }

        // Clears any board slide and banner left from an earlier game before offsetBuffer is
        // replaced.
        this.pendingSlot = -1;
        this.lastStateIndex = -1;
        this.offsetBuffer = new int[20];
    }

    public final void onRecordsLoaded() {
        // On view 14, a reset during an animation is only marked; onKeyTimerCleared runs it once
        // the animation is done.
        if (this.hasPendingSelect() && this.getState() == 14) {
            this.recordsLoadDeferred = true;
        } else {
            // Clears the running animation type and list position before the base class reloads
            // records, so paintActionBar starts from the top.
            this.pendingSelect = 0;
            this.recordsLoadDeferred = false;
            this.pendingCount = 0;
            this.scrollIndex = 0;
            this.lastStateIndex = -1;
            super.onRecordsLoaded();
            // Other players are still left to reveal, so banner 370 is shown. finishHand hides
            // it only if it is still this banner.
            if (this.isRevealPhase() && this.playIndex < this.playCount) {
                this.lastStateIndex = 0;
                this.pendingState = 370;
            }
        }
    }

    /**
     * Banner 370 belongs to the reveal; a flop, turn or river banner that replaced it keeps
     * running.
     */
    public final void finishHand() {
        if (this.pendingState == 370) {
            this.lastStateIndex = -1;
        }
        super.finishHand();
    }

    /**
     * Picks what is drawn on menu 43 by phase: outside reveal and end the table, seats, ticker,
     * hint and action panel; in reveal and end the base actions plus paintActions, which draws the
     * table again while records remain.
     */
    protected final void paintTable(Canvas rend) {
        // Menu 43 is the table view; on other menus nothing beyond the font switch happens here.
        boolean onTable = this.currentMenu() == 43;
        int savedFont = rend.getFont();
        rend.setFont(6);
        if (!this.isRevealPhase() && !this.isEndPhase()) {
            if (onTable) {
                this.drawTable(rend, false);
                this.drawPlayers(rend);
                // The ticker is drawn only online and with no menu open, centred on image 166 at
                // the top.
                if (!this.isMenuOpen() && !this.isOffline()) {
                    int imgX = (this.getViewRect().getWidth() - Assets.getWidth(166)) / 2;
                    int imgY = (Assets.getHeight(166) - ResourceUtil.lineHeight(6)) / 2;
                    this.paintTicker(rend, imgX, 0, 6, imgY);
                }

                if (this.scrollAmount > 0 || this.hintTargetHeight > 0) {
                    // The hint is drawn in the font that was active before this method switched to
                    // font 6; drawHint then picks its own font and restores this one.
                    int savedFont2 = rend.getFont();
                    rend.setFont(savedFont);
                    this.drawHint(rend);
                    rend.setFont(savedFont2);
                }

                this.drawActionMenu(rend);
            }
        } else {
            this.paintActions(rend);
            if (onTable && (this.scrollAmount > 0 || this.hintTargetHeight > 0)) {
                int savedFont2 = rend.getFont();
                rend.setFont(savedFont);
                this.drawHint(rend);
                rend.setFont(savedFont2);
            }
        }

        rend.setFont(savedFont);
    }

    /**
     * Draws a timer bar at the top right and a blinking text next to it, but only when canAct
     * allows.
     */
    protected final void paintOverlay(Canvas rend) {
        if (this.canAct()) {
            boolean finished = (this.isRevealPhase() || this.isEndPhase())
                    && this.playIndex >= this.playCount;
            // Text 398 replaces 397 once every queued record has been played in reveal or end
            // phase.
            int icon = 397;
            if (finished) {
                icon = 398;
            }

            int barX = 318 - Assets.getWidth(119);
            int filled;
            // Fill width is the percentage of bar width: a 50-pixel bar at 40 percent fills 20
            // pixels; at 0 percent nothing is drawn, not even the empty bar.
            if ((filled = Assets.getWidth(60) * this.turnState.getTimerPercent() / 100) > 0) {
                rend.drawImage(119, barX, 22, 20);
                rend.saveClip();
                rend.setClip(barX, 22, filled, Assets.getHeight(60));
                rend.drawImage(60, barX, 22, 20);
                rend.restoreClip();
            }

            // The blinking text is right-anchored 4 pixels left of the bar.
            barX -= 4;

            // True for ticks 11 to 19 of every 20, so the text shows for 9 and hides for 11.
            if (this.tickCount() % 20 > 10) {
                // The font and colour are saved and put back because drawText may change them.
                int font = rend.getFont();
                int color = rend.getColor();
                rend.drawText(icon, barX - 1, 22, 24);
                rend.setFont(font);
                rend.setColor(color);
            }
        }
    }

    protected final int getTickerTextWidth() {
        // Leaves 6 pixels of padding inside the ticker area for text.
        return this.getTickerWidth() - 6;
    }

    protected final int getTickerWidth() {
        // Ticker area is image 166 less 6 pixels.
        return Assets.getWidth(166) - 6;
    }

    /**
     * After the base class confirms the seat, a spectating hint (202) or no hint is dropped, and
     * the idle hint is offered once nothing is showing.
     */
    public final boolean takeSeat() {
        boolean confirmed;
        if ((confirmed = super.takeSeat()) && (this.hintTextId == 202 || this.hintTextId == 0)) {
            this.hintTargetHeight = 0;
            if (this.scrollAmount == 0) {
                this.showIdleHint(this.turnState.getPhase());
            }
        }

        return confirmed;
    }

    /**
     * Draws the hint panel anchored at the bottom centre and moves scrollAmount one step toward
     * hintTargetHeight on each call, so the slide only advances while this method is being called.
     */
    private void drawHint(Canvas rend) {
        int saved = rend.getFont();
        rend.setFont(4);
        Rect rect = this.getViewRect();
        int sw = rect.getWidth();
        int sh = rect.getHeight();
        if (this.hintData == null) {
            // Wrapping is lazy; callers null hintData when hintTextId changes, and the 380-pixel
            // width must match the width used elsewhere for the same text.
            this.hintData = ResourceUtil.wrapText(this.hintTextId, 4, 380);
        }
        // The hint slides up toward hintTargetHeight pixels from the bottom. When that drops to 0 it
        // slides back out.
        this.scrollAmount = GameScreen.lerpValue(this.scrollAmount, this.hintTargetHeight, 300);
        int rowHeight = Assets.getHeight(137);
        // End of the tiled background: the panel is tiled with image 137 one row at a time until
        // it covers the wrapped text height.
        int end = sh - this.scrollAmount + ResourceUtil.wrappedHeight(this.hintData, 4);

        for (int y = sh - this.scrollAmount; y < end; y += rowHeight) {
            rend.drawImage(137, sw >> 1, y, 17);
        }

        rend.drawWrapped(this.hintTextId, this.hintData, sw >> 1, sh - this.scrollAmount, 17);
        // Hint 202 is replaced by idle hint 205 only after it has fully slid out, so the two never
        // overlap.
        if (this.scrollAmount == 0 && this.hintTextId == 202) {
            this.showIdleHint(this.turnState.getPhase());
        }

        rend.setFont(saved);
    }

    /**
     * Only phase 0 online gets hint 205; in any other case the current hint is left as it is.
     */
    private void showIdleHint(int phase) {
        if (phase == 0 && !this.isOffline()) {
            this.hintTargetHeight = 60;
            this.hintTextId = 205;
            this.hintData = null;
        }
    }

    /**
     * When menu 44 opens and the local player has an avatar, the list rows that contain that
     * avatar's icon are highlighted through mapIconFwd.
     */
    protected final void onMenuOpened(int index) {
        super.onMenuOpened(index);
        Creature selected;
        if (index == 44
                && (selected = Creature.getLocal()) != null
                && selected.getAvatar() > 0) {
            UiNode current = this.getMenuRoot();
            int cnt = current.getChildCount();

            for (int i = 0; i < cnt; i++) {
                UiNode currentScreen;
                // Only the first child of kind 45 is searched; other children are skipped.
                if ((currentScreen = current.getChild(i)).getKind() == 45) {
                    int rows = currentScreen.getChildCount();

                    // All rows are searched even after a match; mapIconFwd may run once for each
                    // matching row. The method returns after the first child of type 45.
                    for (int row = 0; row < rows; row++) {
                        UiNode rowNode = (ListItem) currentScreen.getChild(row);
                        int colCount = rowNode.getChildCount();

                        for (int col = 0; col < colCount; col++) {
                            UiNode item;
                            // Items of kind 47 carry icons; the break stops scanning the rest of
                            // that row after a match.
                            if ((item = (ListItem) rowNode.getChild(col)).getKind() == 47
                                    && item.getIconId() == selected.getAvatar()) {
                                this.mapIconFwd(rowNode);
                                break;
                            }
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Draws image 32 behind a kind 44 node, clipped to its parent so it scrolls with the list and
     * disappears at the list edges.
     */
    protected final void paintNodeHighlight(Canvas out, UiNode node) {
        if (node.getKind() == 44) {
            UiNode parent = node.getParent();
            Rect clip = parent.getClipRect();
            UiNode first = parent.getChild(0);
            // Shift between the clip top and the first child's top, added so the highlight follows
            // list scrolling.
            int offset = clip.top - first.getRect().top;
            out.saveClip();
            out.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
            Rect rect = node.getRect();
            out.drawImage(32, rect.left + node.getMarginX() + node.getParent().getScrollX(),
                    rect.top + node.getMarginY() + node.getParent().getScrollY() + offset, 20);
            out.restoreClip();
        }
    }

    /**
     * Returns how many records fit in the list area; paintActionBar and canScroll must use the
     * same sums, so a layout change has to be made in both places.
     */
    private int computeVisibleRows() {
        int height = this.getViewRect().getHeight();
        // While an offline session waits, the status row is left out and the list gets its height.
        boolean busy = this.isOffline() && this.session != null && this.session.isWaiting();
        int rowHeight = Assets.getHeight(1);
        int separatorSpace = Assets.getHeight(69) + 4;
        int statusHeight = busy ? 0 : Assets.getHeight(22);
        int top = 8 + Assets.getHeight(127) + (busy ? 0 : statusHeight + 4);
        int bottom = height - 2 - (Assets.getHeight(168) + 4);
        // Rows that fit with a separator and no arrows, each row taking its height plus 2: a
        // 240-pixel list, 20 for the separator and 30-pixel rows give (240 - 20 + 2) / 32 = 6.
        int fullRows = (bottom - top - separatorSpace + 2) / (rowHeight + 2);
        int arrowHeight = Assets.getHeight(106) + 4;
        // Rows that fit between the up and down arrows: bottom 300 and top 60 with 14-pixel arrows
        // give (286 - 74 + 2) / 32 = 6.
        int scrollRows = ((bottom - arrowHeight) - (top + arrowHeight) + 2) / (rowHeight + 2);
        boolean scrolling = this.recordCount > fullRows;
        // When records exceed the full count, the arrow layout is used; the result never exceeds
        // recordCount.
        return Math.min(this.recordCount, scrolling ? scrollRows : fullRows);
    }

    /**
     * Paints the record list: background, title, a countdown or end status row, the rows with a
     * separator before the first non-positive value, scroll arrows, the bottom-left label and the
     * side menu.
     */
    protected final void paintActionBar(Canvas out) {
        Rect rect = this.getViewRect();
        int width = rect.getWidth();
        int height = rect.getHeight();
        boolean busy = this.isOffline() && this.session != null && this.session.isWaiting();
        int statusHeight = busy ? 0 : Assets.getHeight(22);
        int barHeight = Assets.getHeight(95);
        int statusY = 4 + Assets.getHeight(127) + 4;
        // Centres bar image 95 on the status row.
        int barY = statusY + (statusHeight - barHeight >> 1);
        GameScreen.tileImage(out, this.viewRect, 59);
        // Title is centred, never starting left of the screen.
        int titleX = Math.max(this.getScreenWidth() - Assets.getWidth(127) >> 1, 0);
        out.drawImage(127, titleX, 2, 20);
        int prevFont = out.getFont();
        out.setFont(4);
        // Title text is centred in the part of image 127 right of its first 76 pixels.
        out.drawText(374, titleX + 76 + (Assets.getWidth(127) - 76 >> 1), 2 + (Assets.getHeight(127) >> 1), 3);
        out.setFont(prevFont);
        int cardWidth = Assets.getWidth(87);
        int rowWidth = Assets.getWidth(1);
        int rowHeight = Assets.getHeight(1);
        int rowX = width - rowWidth >> 1;
        int separatorHeight = Assets.getHeight(69);
        int separatorSpace = separatorHeight + 4;
        int top = 8 + Assets.getHeight(127) + (busy ? 0 : statusHeight + 4);
        int bottom = height - 2 - (Assets.getHeight(168) + 4);
        int listHeight = bottom - top;
        int fullRows = (listHeight - separatorSpace + 2) / (rowHeight + 2);
        int arrowHeight = Assets.getHeight(106) + 4;
        int scrollTop = top + arrowHeight;
        int scrollBottom = bottom - arrowHeight;
        int scrollHeight = scrollBottom - scrollTop;
        boolean scrolling = this.recordCount > fullRows;
        int numVisible = this.computeVisibleRows();
        int countdown = 0;
        if (!busy) {
            countdown = this.turnState.getTimeLeft();
        }

        if (countdown > 0) {
            // The first countdown seen is kept as the full length, so the fill shrinks from there:
            // with 30 stored and 12 left the fill is 40 percent of image 39.
            if (this.pendingCount == 0) {
                this.pendingCount = countdown;
            }

            out.drawImage(95, this.getScreenWidth() >> 1, barY, 17);
            int fillWidth = Assets.getWidth(39);
            int fillHeight = Assets.getHeight(39);
            int fillX = (this.getScreenWidth() - fillWidth) / 2;
            int fillY = barY + (barHeight - fillHeight >> 1);
            out.saveClip();
            out.setClip(fillX, fillY, fillWidth * countdown / this.pendingCount, fillHeight);
            out.drawImage(39, fillX, fillY, 20);
            out.restoreClip();
            out.drawText(394, this.getScreenWidth() >> 1, barY + (Assets.getHeight(95) >> 1), 3);
        } else if (this.isEndPhase() && !busy) {
            this.pendingCount = 0;
            out.drawImage(22, this.getScreenWidth() >> 1, statusY, 17);
            GameScreen.drawScrollingText(3, out, 205, 6, this.getScreenWidth() >> 1, statusY + (statusHeight >> 1), 3,
                    this.getScreenWidth() - 4, true);
        }

        // Centres the visible rows in the arrow area when scrolling, or in the full list area
        // otherwise.
        int y = scrolling
                ? scrollTop + (scrollHeight - numVisible * (rowHeight + 2) >> 1)
                : top + (listHeight - numVisible * (rowHeight + 2) >> 1);

        // First record with a value of 0 or less; a separator row is drawn there and later records
        // move one row down. With values 50, 20, 0, 0 the separator index is 2, rows 3 and 4 show
        // records 2 and 3.
        int separatorIndex = -1;
        for (int i = 0; i < this.recordValues.length; i++) {
            if (this.recordValues[i] <= 0L) {
                separatorIndex = i;
                break;
            }
        }

        int index = 0;
        int halfRow = rowHeight >> 1;
        int firstLine = halfRow - ((rowHeight >> 2) + 1);
        int thirdLine = halfRow + ((rowHeight >> 2) + 1);
        int textX = rowX + 2;

        // Walks one more list position than there are records, since the separator takes a
        // position.
        for (int row = 0; row < this.recordCount + 1; row++) {
            // The window is numVisible positions from scrollIndex, plus one while the separator
            // has not been scrolled past, because the separator row is shorter than a record row
            // and another record fits.
            if (index >= this.scrollIndex && index < this.scrollIndex + numVisible
                    + (this.scrollIndex > separatorIndex ? 0 : 1)) {
                if (row == separatorIndex) {
                    out.drawImage(69, rowX, y, 20);
                    y += separatorHeight + 2;
                } else {
                    // Maps the list position back to a record index by skipping the separator
                    // position.
                    int record = separatorIndex > -1 && row > separatorIndex ? row - 1 : row;
                    // Image 61 marks a record for which isActiveRecord holds; other rows use image
                    // 1.
                    if (this.isActiveRecord(record)) {
                        out.drawImage(61, rowX, y, 20);
                    } else {
                        out.drawImage(1, rowX, y, 20);
                    }

                    int cardX = rowX + 72;
                    int textWidth = cardX - 2 - textX;
                    String name;
                    // A record with no stored name whose id is activeId is the local player's,
                    // shown with the local name.
                    if ((name = this.recordNames[record]) == null && this.recordIds[record] == this.activeId) {
                        name = this.getPlayerName(true);
                    }

                    if (name != null) {
                        ResourceUtil.setText(164, name);
                        GameScreen.drawScrollingText(3, out, 164, 6, textX, y + firstLine, 6, textWidth, true);
                    }

                    // Every row shows the value on its middle line through shared text 164.
                    ResourceUtil.setText(164, GameScreen.formatMoney(this.recordValues[record]));
                    GameScreen.drawScrollingText(3, out, 164, 6, textX, y + halfRow, 6, textWidth, true);
                    // Third line text: a positive value gives 384, a folded record 152, anything
                    // else 385; it is left out when the value is 0 and the record is not folded.
                    int statusText = this.recordValues[record] > 0L ? 384 : this.isFolded(record) ? 152 : 385;
                    if (this.recordValues[record] != 0L || this.isFolded(record)) {
                        ResourceUtil.setText(164, ResourceUtil.getText(statusText));
                        GameScreen.drawScrollingText(3, out, 164, 6, textX, y + thirdLine, 6, textWidth, true);
                    }

                    int cardStep = cardWidth + 2;
                    // Seven cards per record, with an extra 4-pixel gap after the fifth so the
                    // first five and last two form separate groups.
                    for (int column = 0; column < 7; column++) {
                        byte card = this.getCard(record, column);
                        boolean used = this.isCardMarked(record, column);
                        drawCardSlot(out, cardX, y + 3, card, used, GameScreen.isHighRank(column));
                        cardX += cardStep + (column == 4 ? 4 : 0);
                    }

                    y += rowHeight + 2;
                }
            }
            index++;
        }

        // Arrows appear only in the scrolling layout and only in a direction canScroll allows.
        if (scrolling) {
            if (this.canScroll(true)) {
                out.drawImage(106, width >> 1, top + 2, 17);
            }

            if (this.canScroll(false)) {
                // When the separator is in the visible window, the down arrow moves down by the
                // separator height, which the rows no longer use.
                out.drawImage(38, width >> 1, scrollBottom + 2
                        + (this.scrollIndex <= separatorIndex && this.scrollIndex + numVisible > separatorIndex
                                ? Assets.getHeight(69) : 0), 17);
            }
        }

        int baseWidth = Assets.getWidth(168);
        int baseHeight = Assets.getHeight(168);
        int baseY = rect.getHeight() - 2;
        int labelWidth;
        // Label 169 plus 4 pixels of padding; a label narrower than image 168 uses the image as
        // is.
        if ((labelWidth = ResourceUtil.textWidth(169, prevFont) + 4) < baseWidth) {
            out.drawImage(168, 1, baseY, 36);
            labelWidth = baseWidth;
        } else {
            // A wider label stretches image 168: its left half is drawn in place and the image is
            // drawn again shifted right by the extra width, clipped to start 2 pixels left of the
            // half so the seam is covered.
            int extra = labelWidth - baseWidth;
            int half = baseWidth >> 1;
            out.saveClip();
            out.setClip(1, baseY - baseHeight, half + 1, baseHeight);
            out.drawImage(168, 1, baseY, 36);
            out.setClip(half + 1 - 2, baseY - baseHeight, baseWidth, baseHeight);
            out.drawImage(168, extra + 1, baseY, 36);
            out.restoreClip();
        }

        out.drawText(169, 1 + (labelWidth >> 1), baseY - (baseHeight >> 1), 3);
        this.drawSideMenu(out);
    }

    /**
     * Up is possible whenever the list is not at its first position. Down compares the window end
     * with recordCount, plus one for the separator when the list scrolls: 10 records and 6 visible
     * allow scrollIndex up to 5.
     */
    private boolean canScroll(boolean up) {
        if (up) {
            if (this.scrollIndex > 0) return true;

            return false;
        }
        int visible = this.computeVisibleRows();
        if (this.scrollIndex + visible < this.recordCount + (this.recordCount <= visible ? 0 : 1)) return true;

        return false;
    }

    /**
     * Draws a record card: a value of -1 or lower draws the back image 7; otherwise the high
     * nibble picks the suit image and frame set and the low nibble, counted from 1, picks the
     * frame.
     */
    private static void drawCardSlot(Canvas out, int x, int y, byte card, boolean marked, boolean holeCard) {
        if (card > -1) {
            int suit = GameScreen.highNibble(card);
            int rank = GameScreen.lowNibble(card) - 1;
            // Suits 0 and 2 use frame set 2, suits 1 and 3 frame set 0.
            boolean red = suit == 0 || suit == 2;

            // A marked card gets image 116 one pixel up and left, so it shows as a border.
            if (marked) {
                out.drawImage(116, x - 1, y - 1, 20);
            }

            out.drawImage(suit == 0 ? 87 : suit == 2 ? 175 : suit == 1 ? 56 : 115, x, y, 20);
            out.drawFrame(red ? 2 : 0, x + 2, y + 2, rank);
            // Columns for which GameScreen.isHighRank holds get overlay 43 on top.
            if (holeCard) {
                out.drawImage(43, x, y, 20);
            }
            return;
        }
        out.drawImage(7, x, y, 20);
    }

    /**
     * Draws the table and action panel over the base actions only while on the table menu and
     * while records remain to be played.
     */
    protected final void paintActions(Canvas out) {
        super.paintActions(out);
        if (this.canShowActions() && this.playIndex < this.playCount) {
            this.drawTable(out, false);
            this.drawPlayers(out);
            if (!this.isMenuOpen() && !this.isOffline()) {
                int imgX = (this.getViewRect().getWidth() - Assets.getWidth(166)) / 2;
                int imgY = (Assets.getHeight(166) - ResourceUtil.lineHeight(6)) / 2;
                this.paintTicker(out, imgX, 0, 6, imgY);
            }

            this.drawActionMenu(out);
        }
    }

    /**
     * Restarts the reveal timing that drawPlayers reads for the record just played.
     */
    protected final void playRecord(int index) {
        super.playRecord(index);
        this.flashTimer = 48;
    }

    /**
     * Reports the reveal timing as running until flashTimer reaches 0.
     */
    protected final boolean isAnimating() {
        if (this.flashTimer > 0) return true;

        return false;
    }

    /**
     * True when it is the local seat's turn, its action has not been sent and the side menu is
     * closed; it decides whether the action panel takes input and slides in.
     */
    private boolean isSelectedActive() {
        if (!this.sideMenuOpen && this.turnState.getCurrentSeat() == GameScreen.currentCreature().getSeat()
                && !this.turnState.isActionSent()) return true;

        return false;
    }

    /**
     * A card value of 0 means no card and draws nothing; folded cards get image 177 over them.
     */
    private void drawHandCard(Canvas out, byte card, int x, int y, boolean folded) {
        if (card != 0) {
            drawTableCard(out, card, x, y);
            if (folded) {
                out.drawImage(177, x, y, 20);
            }
        }
    }

    /**
     * Full height of the action panel and side menu stack: the bottom, three middle and top frames
     * plus the base image 168; it is also the distance both slide when hidden.
     */
    private static int totalRowHeight() {
        return 3 * Assets.getHeight(66) + Assets.getHeight(150) + Assets.getHeight(35)
                + Assets.getHeight(168);
    }

    /**
     * Draws the local player's hand, chip count, action panel with its raise slider and call box,
     * the fold status label, the flop, turn and river banner and the side menu, in that order so
     * each covers the previous.
     */
    private void drawActionMenu(Canvas out) {
        int height = this.getViewRect().getHeight();
        Creature local;
        if ((local = Creature.getLocal()) != null) {
            // Hole cards appear once dealing has finished or nothing remains to be dealt.
            if (local.getHoleCards() != null && (this.isBannerShown || local.getCardsToDeal() == 0)) {
                boolean folded = local.getStatus() == 8;
                // After the type-3 animation the player's cards are zeroed, so the cards
                // stored at its start are what get shown.
                byte first = folded ? (byte) (this.foldedCards >> 8) : local.getHoleCards()[0];
                int screenHeight = this.getScreenHeight();
                this.drawHandCard(out, first, 224, screenHeight - 30, folded);
                this.drawHandCard(out, folded ? (byte) this.foldedCards : local.getHoleCards()[1], 244,
                        screenHeight - 30, folded);
            }

            // A chip count of -1 or lower hides the chip label.
            if (local.getChips() > -1L) {
                int chipsY = height - 2;
                out.drawImage(8, 158, chipsY, 36);
                int textX = 158 + (Assets.getWidth(8) >> 1);
                int textY = chipsY - (Assets.getHeight(8) + 1 >> 1);
                GameScreen.drawLabel(out, GameScreen.formatMoney(local.getChips()), textX, textY, 3);
            }

            boolean active;
            if (!(active = this.isSelectedActive())) {
                // Off turn the selection is cleared each time this paints, so a new turn starts
                // from the default chosen by resetOptionSelection.
                this.resetOptionSelection(true);
            }

            // The panel is drawn while active and also while it slides out after the turn ends.
            if (active || this.panelHeight < totalRowHeight()) {
                int[] actionInfo;
                if ((actionInfo = this.turnState.getActionInfo()) == null
                        || this.selectedIndex > actionInfo.length - 1) {
                    // With no action info the selection is cleared to -1; with a selection past
                    // the end a default is picked again.
                    this.resetOptionSelection(actionInfo == null);
                }

                if (actionInfo != null) {
                    // actionInfo[0] is the number of actions; the allowed kinds fill that many
                    // slots.
                    int count = actionInfo[0];
                    this.optionIds = new int[count];
                    boolean allow22 = this.turnState.hasOption(22);
                    boolean allow21 = this.turnState.hasOption(21);
                    boolean allow20 = this.turnState.hasOption(20);
                    boolean allow19 = this.turnState.hasOption(19);
                    boolean allow31 = this.turnState.hasOption(31);

                    // Each allowed kind is used once, in the fixed order 31, 19, 20, 21, 22, index
                    // 0 drawn lowest: allowed 31, 20 and 21 with a count of 3 give 31 at the
                    // bottom, then 20, then 21. Slots beyond the allowed kinds stay 0.
                    for (int option = 0; option < count; option++) {
                        if (allow31) {
                            this.optionIds[option] = 31;
                            allow31 = false;
                        } else if (allow19) {
                            this.optionIds[option] = 19;
                            allow19 = false;
                        } else if (allow20) {
                            this.optionIds[option] = 20;
                            allow20 = false;
                        } else if (allow21) {
                            this.optionIds[option] = 21;
                            allow21 = false;
                        } else if (allow22) {
                            this.optionIds[option] = 22;
                            allow22 = false;
                        }
                    }

                    if (this.selectedIndex == -1 && active) {
                        this.resetOptionSelection(false);
                    }

                    // Addition binds before the shift, so this is the centre of a frame starting
                    // at x 1.
                    int iconX = 1 + Assets.getWidth(168) >> 1;
                    // Rows start panelHeight below the bottom edge and stack upward; a hidden
                    // panel is drawn entirely below the screen.
                    int rowY = height - 2 + this.panelHeight;

                    for (int option = 0; option < count; option++) {
                        boolean selected = this.selectedIndex == option;
                        int frame;
                        // A single row uses the full frames 183 and 168; otherwise the lowest,
                        // highest and middle rows use their own frames, each with a selected
                        // variant.
                        if (count == 1) {
                            frame = selected ? 183 : 168;
                        } else if (option == 0) {
                            frame = selected ? 149 : 35;
                        } else if (option == count - 1) {
                            frame = selected ? 139 : 150;
                        } else {
                            frame = selected ? 162 : 66;
                        }

                        int frameHeight = Assets.getHeight(frame);
                        int label = iconForKind(this.optionIds[option], false);
                        int icon = iconForKind(this.optionIds[option], true);
                        out.drawImage(frame, 1, rowY, 36);
                        // An unselected row shows the short label when one exists; a selected row
                        // or one without a short label scrolls the full label inside getIconSize.
                        if (!selected && icon > -1) {
                            out.drawText(icon, iconX, rowY - (frameHeight >> 1), 3);
                        } else {
                            GameScreen.drawScrollingText(3, out, label, out.getFont(), iconX, rowY - (frameHeight >> 1), 3,
                                    getIconSize(), true);
                        }

                        int popupMax = getPopupWidth();
                        int slotMax = getSlotWidth();
                        // Label 151 belongs to kind 21 and carries the raise slider, drawn while
                        // selected or still sliding back.
                        if (label == 151 && (selected || this.popupWidth < popupMax)) {
                            int centerY = rowY - (Assets.getHeight(frame) >> 1);
                            int font = out.getFont();
                            int sliderHeight = Assets.getHeight(170);
                            int sliderTop = centerY - (sliderHeight >> 1);
                            int sliderBottom = sliderTop + sliderHeight;
                            int clipX = 1 + Assets.getWidth(66);
                            // The slider slides out from behind the panel's right edge at clipX;
                            // popupWidth 0 is fully out.
                            int sliderX = clipX - this.popupWidth;
                            int arrowHeight = Assets.getHeight(2);
                            // With a fixed raise the slider is replaced by box 147 showing
                            // turnState.getRaise.
                            if (this.rangeIndices != null && this.rangeIndices[0] < 0) {
                                out.saveClip();
                                out.setClip(clipX, sliderTop - arrowHeight, getPopupWidth(),
                                        sliderHeight + (arrowHeight << 1));
                                out.drawImage(147, sliderX, centerY, 6);
                                ResourceUtil.setText(164, GameScreen.formatMoney(this.turnState.getRaise()));
                                GameScreen.drawScrollingText(3, out, 164, font, sliderX + (Assets.getWidth(147) >> 1), centerY,
                                        3, getIconSize(), true);
                            } else {
                                out.saveClip();
                                out.setClip(clipX, sliderTop - arrowHeight, getPopupWidth(),
                                        sliderHeight + Assets.getHeight(100) + arrowHeight);
                                // The chosen amount appears in box 100 under the slider only once
                                // an amount is set.
                                if (this.amountValue > 0L) {
                                    out.drawImage(100, sliderX, sliderBottom, 20);
                                    GameScreen.drawLabel(out, GameScreen.formatMoney(this.amountValue),
                                            sliderX + (Assets.getWidth(100) >> 1),
                                            sliderBottom + (Assets.getHeight(100) >> 1), 3);
                                }

                                out.drawImage(170, sliderX, sliderTop, 20);
                                int columnX = sliderX;

                                for (int column = 0; column < 5; column++) {
                                    int columnCenter = columnX + (columnWidths[column] >> 1);
                                    // The selected column is highlighted by drawing image 121
                                    // clipped to the part of that column right of clipX.
                                    if (column == this.subSelectIndex) {
                                        int left = columnCenter - (columnWidths[column] >> 1);
                                        int right = left + columnWidths[column];
                                        if (right > clipX) {
                                            int max = Math.max(left, clipX);
                                            out.setClip(max, sliderTop, right - max, sliderHeight);
                                            out.drawImage(121, sliderX, sliderTop, 20);
                                            out.setClip(clipX, sliderTop - arrowHeight, getPopupWidth(),
                                                    sliderHeight + (arrowHeight << 1));
                                        }
                                    }

                                    int text;
                                    // Column 0 and column 4 show texts 156 and 157; the middle
                                    // columns show their chipValues step, with index 0 used when
                                    // rangeIndices is not set yet.
                                    if (column == 0) {
                                        text = 156;
                                    } else if (column == 4) {
                                        text = 157;
                                    } else {
                                        int step = this.rangeIndices == null ? 0 : this.rangeIndices[column - 1];
                                        ResourceUtil.setText(164, new StringBuffer().append("")
                                                .append(ItemTable.chipValues[step]).toString());
                                        text = 164;
                                    }

                                    GameScreen.drawScrollingText(3, out, text, font, columnCenter, centerY, 3,
                                            columnWidths[column], true);
                                    // Arrows appear only when another step stays within
                                    // turnState.getRaise and getMaxRaise, the same limits
                                    // handleTableInput checks on up and down.
                                    if (column == this.subSelectIndex && column > 0 && column < 4) {
                                        int step = ItemTable.chipValues[this.rangeIndices == null ? 0
                                                : this.rangeIndices[column - 1]];
                                        if (this.amountValue + step <= this.getMaxRaise()) {
                                            out.drawImage(2, columnCenter, sliderTop, 33);
                                        }

                                        if (this.amountValue - step >= this.turnState.getRaise()) {
                                            out.drawImage(126, columnCenter, sliderBottom, 17);
                                        }
                                    }

                                    columnX += columnWidths[column] + 1;
                                }
                            }

                            out.restoreClip();
                        }

                        // Label 154 belongs to kind 20 and carries the call amount box sliding out
                        // beside its row.
                        if (label == 154 && (selected || this.selectOffsetX < slotMax)) {
                            int boxX = 1 + Assets.getWidth(frame);
                            int boxY = rowY - (Assets.getHeight(frame) >> 1) - (Assets.getHeight(147) >> 1);
                            out.saveClip();
                            out.setClip(boxX, boxY, slotMax, Assets.getHeight(147));
                            int amountX = boxX - this.selectOffsetX;
                            out.drawImage(147, amountX, boxY, 20);
                            ResourceUtil.setText(164, GameScreen.formatMoney(this.turnState.getCallAmount()));
                            GameScreen.drawScrollingText(3, out, 164, out.getFont(), amountX + (Assets.getWidth(147) >> 1),
                                    boxY + (Assets.getHeight(147) >> 1), 3, getIconSize(), true);
                            out.restoreClip();
                        }

                        rowY -= frameHeight;
                    }
                }
            }

            // In an offline waiting session a folded local player sees text 383 on image 168 once
            // the panel is more than 80 percent hidden.
            if (!active) {
                if (this.panelHeight > totalRowHeight() * 80 / 100 && this.isOffline() && this.session != null
                        && this.session.isWaiting() && Creature.getLocal() != null
                        && Creature.getLocal().getStatus() == 8 && !this.isSelectedActive()) {
                    int labelX = 1 + Assets.getWidth(168) >> 1;
                    int baseY = height - 2;
                    out.drawImage(168, 1, baseY, 36);
                    out.drawText(383, labelX, baseY - (Assets.getHeight(168) >> 1), 3);
                }
            }
        }

        // lastStateIndex runs from 0 to 1024 in steps of 20 per frame. The banner rises over the
        // first quarter, holds 90 pixels up until 768, then falls. -1 hides it.
        if (this.lastStateIndex >= 0) {
            Rect bounds = this.getViewRect();
            int width = bounds.getWidth();
            int bannerBase = bounds.getHeight();
            int bannerY;
            if (this.lastStateIndex <= 256) {
                bannerY = bannerBase - (MathUtil.sin(this.lastStateIndex) * 90 >> 10);
            } else if (this.lastStateIndex > 256 && this.lastStateIndex < 768) {
                bannerY = bannerBase - 90;
            } else {
                bannerY = bannerBase - (MathUtil.sin(this.lastStateIndex - 512) * 90 >> 10);
            }

            out.drawImage(137, width >> 1, bannerY, 17);
            out.drawText(this.pendingState, width >> 1, bannerY, 17);
            // Stepping by 20 from 0, the banner is drawn 52 times (0 to 1020) before the value
            // passes 1024 and is set to -1.
            this.lastStateIndex += 20;
            if (this.lastStateIndex > 1024) {
                this.lastStateIndex = -1;
            }
        }

        this.drawSideMenu(out);
    }

    /**
     * Chooses the three chipValues indices for the slider's middle columns from the allowed raise
     * limits.
     */
    public final void onBetLimits(long min, long max) {
        if (this.rangeIndices == null) {
            this.rangeIndices = new int[3];
        }

        // Equal limits mean a fixed raise; a first entry below 0 makes the slider show only the
        // fixed amount.
        if (min == max) {
            for (int x = 0; x < 3; ++x) {
                this.rangeIndices[x] = -1;
            }
            return;
        }

        int low = 0;
        int high = 0;
        boolean lowFound = false;
        boolean highFound = false;

        for (int i = 0; i < ItemTable.chipValues.length; i++) {
            // Takes the last value not above min: the first value at or above min, stepping back
            // one when it is not exact. With values 1, 5, 10, 25, 100, 500 and min 8, the first
            // value at or above 8 is 10 at index 2, so low is 1.
            if (!lowFound && ItemTable.chipValues[i] >= min) {
                int found = 0;
                if (ItemTable.chipValues[i] == min) {
                    found = i;
                } else if (i > 0) {
                    found = i - 1;
                }

                low = found;
                lowFound = true;
            }

            // Same rule for max; with max 300 the first value at or above it is 500 at index 5, so
            // high is 4. A bound above every value leaves index 0.
            if (!highFound && ItemTable.chipValues[i] >= max) {
                int found = 0;
                if (ItemTable.chipValues[i] == max) {
                    found = i;
                } else if (i > 0) {
                    found = i - 1;
                }

                high = found;
                highFound = true;
            }
        }

        int span;
        // Fewer than three steps apart: three consecutive indices from low, moved back so the
        // third stays inside the table.
        if ((span = high - low) < 3) {
            if (low + 3 > ItemTable.chipValues.length) {
                low = ItemTable.chipValues.length - 3;
            }

            this.rangeIndices[0] = low;
            this.rangeIndices[1] = low + 1;
            this.rangeIndices[2] = low + 2;
            return;
        }

        // When more than three steps apart and the top value is over half of max, one step lower
        // is used. In the example above the span is exactly 3, giving indices 1, 2 and 4.
        if (span > 3 && ItemTable.chipValues[high] > max >> 1) {
            high--;
            span = high - low;
        }

        this.rangeIndices[0] = low;
        // The middle column takes the index halfway between low and high, rounded down.
        this.rangeIndices[1] = low + (span >> 1);
        this.rangeIndices[2] = high;
    }

    /**
     * Fills menu 50 with one focusable row per other seated player, fills menus 48 and 49 for text
     * entry, and sets the hint for menu 58 before the base class builds the rest.
     */
    protected final void populateMenu(UiNode node, int id) {
        if (id == 50) {
            int width = Assets.layoutValue(this.layoutTable, 3);
            int height = Assets.layoutValue(this.layoutTable, 4);
            int position = 0;

            for (int seat = 0; seat < 8; ++seat) {
                Creature player;
                if ((player = Creature.getAtSeat(seat)) != null) {
                    String name = player.getName();
                    byte playerId;
                    if ((playerId = player.getId()) != Creature.getLocal().getId()) {
                        // Command 56 with the player's id in the upper bits, so choosing the row
                        // sets messageTarget in handleCommand.
                        int command = 0x38 | playerId << 10;
                        UiNode entry;
                        (entry = new ListItem()).build(width, height, 37);
                        entry.setFocusable(true);
                        entry.setColor(-1878975434);
                        ListItem label;
                        (label = (ListItem) entry.getChild(0)).setMargins(8, 0);
                        label.setTextId(34);
                        label.setValue(name);
                        entry.setCommand(command);
                        // addRow returns the next position, which is moved on once more for the
                        // following row.
                        position = this.addRow(node, entry, position);
                        position++;
                    }
                }
            }

            this.layoutMenu();
            return;
        }

        if (id != 48 && id != 49) {
            if (id == 58) {
                int level;
                // Level 0 or below maps to tab 6; any other level maps to level - 1, so levels 1
                // to 6 give tabs 0 to 5.
                int tab = (level = this.session.getTournament().getLevel()) > 0 ? level - 1 : 6;
                this.tabIndex = tab;
                // Tab 6 uses text 9 and the others text 8, both filled from row tab of table 188.
                if (tab == 6) {
                    ResourceUtil.setValue(9, ResourceUtil.getText(Assets.getCell(188, tab, 0)));
                    this.hintTextId = 9;
                } else {
                    ResourceUtil.setValue(8, ResourceUtil.getText(Assets.getCell(188, tab, 0)));
                    this.hintTextId = 8;
                }

                this.hintData = ResourceUtil.wrapText(this.hintTextId, 4, 380);
                // Hint height is the wrapped text plus one and a quarter heights of image 65.
                this.hintTargetHeight = Assets.getHeight(65) + (Assets.getHeight(65) >> 2)
                        + ResourceUtil.wrappedHeight(this.hintData, 4);
            } else if (id == 31) {
                this.actionState = 0;
            } else if (id == 49) {
                this.needsRefresh = false;
            }

            super.populateMenu(node, id);
            return;
        }

        if (id == 49) {
            this.openTextInput(1);
        }

        // Node 52 shows the length limit held in value 6; it is disabled when modeTimeout is -1.
        UiNode counter = node.findById(52);
        if (this.modeTimeout != -1) {
            ResourceUtil.setValue(6, String.valueOf(this.modeTimeout));
            if (counter != null) {
                counter.setEnabled(1);
            }
        } else if (counter != null) {
            counter.setEnabled(0);
        }

        this.isTextDirty = false;
    }

    /**
     * Draws the side menu at the bottom right: the base image with its label, and while open or
     * sliding away the entries stacked upward, clipped to the menu area.
     */
    private void drawSideMenu(Canvas out) {
        Rect bounds = this.getViewRect();
        int w = bounds.getWidth();
        int h = bounds.getHeight();
        int menuHeight = totalRowHeight();
        boolean sliderOpen = this.isSubSelectActive();
        int x = w - 2;
        int wResource = Assets.getWidth(168);
        int locX = x - (wResource >> 1);
        int yResource = h - 2;
        int iconSize = getIconSize();
        out.drawImage(168, x, yResource, 40);
        // While the raise slider is being edited and the menu is closed the base shows label 36,
        // matching the soft key that sends the bet; otherwise label 147.
        GameScreen.drawScrollingText(3, out, !this.sideMenuOpen && sliderOpen ? 36 : 147, 6, locX,
                yResource - (Assets.getHeight(168) >> 1), 3, iconSize, true);
        // While the slider is being edited the entries are not drawn.
        if (sliderOpen) return;
        if (this.sideMenuOpen || this.slideOffset < menuHeight) {
            out.saveClip();
            out.setClip(x - wResource, yResource - Assets.getHeight(168) - menuHeight, wResource, menuHeight);
            // Entries start slideOffset below their open position, so a closed menu sits fully
            // below its clip area.
            int lastY = yResource + this.slideOffset - Assets.getHeight(168);
            boolean choosingSeat = this.turnState.isSpectating();
            int count = this.menuEntryCount();
            // While choosing a seat only one entry exists, so the cursor is pulled back to it.
            if (choosingSeat && this.cursorIndex > 0) {
                this.cursorIndex = 0;
            }

            for (int entry = 0; entry < count; ++entry) {
                boolean selected = this.cursorIndex == entry;
                int frame;
                if (entry == 0) {
                    if (count > 1) {
                        frame = selected ? 149 : 35;
                    } else {
                        frame = selected ? 183 : 168;
                    }
                } else if (entry == count - 1) {
                    frame = selected ? 139 : 150;
                } else {
                    frame = selected ? 162 : 66;
                }

                int frameHeight = Assets.getHeight(frame);
                out.drawImage(frame, x, lastY, 40);
                // Maps the visible entry to its column in table 198 and labelIcons, which depends
                // on session and turn state.
                int index = this.menuEntryIndex(entry);
                int label = Assets.getCell(198, 0, index);
                int icon = labelIcons[index];
                if (!selected && icon > -1) {
                    out.drawText(icon, locX, lastY - (frameHeight >> 1), 3);
                } else {
                    GameScreen.drawScrollingText(3, out, label, 6, locX, lastY - (frameHeight >> 1), 3, iconSize, true);
                }

                lastY -= frameHeight;
            }

            out.restoreClip();
        }
    }

    /**
     * With clear set or no options, the selection becomes -1; otherwise the first kind present in
     * the order 19, 20, 21, 22, 31 is chosen, whatever its row. Slider state is reset either way.
     */
    private void resetOptionSelection(boolean clear) {
        int selection = -1;
        if (!clear && this.optionIds != null && this.optionIds.length > 0) {
            selection = 0;
            int index19 = -1;
            int index20 = -1;
            int index21 = -1;
            int index22 = -1;
            int index31 = -1;

            for (int i = 0; i < this.optionIds.length; ++i) {
                int option;
                if ((option = this.optionIds[i]) == 19) {
                    index19 = i;
                } else if (option == 20) {
                    index20 = i;
                } else if (option == 21) {
                    index21 = i;
                } else if (option == 22) {
                    index22 = i;
                } else if (option == 31) {
                    index31 = i;
                }
            }

            if (index19 > -1) {
                selection = index19;
            } else if (index20 > -1) {
                selection = index20;
            } else if (index21 > -1) {
                selection = index21;
            } else if (index22 > -1) {
                selection = index22;
            } else if (index31 > -1) {
                selection = index31;
            }
        }

        this.selectedIndex = selection;
        this.subSelectIndex = -1;
        this.amountValue = 0L;
    }

    /**
     * True when the panel takes input and the highlighted action is kind 21, the one carrying the
     * raise slider.
     */
    private boolean isFocusedOnSlider() {
        if (this.isSelectedActive() && this.selectedIndex > -1 && this.optionIds != null
                && this.optionIds.length > this.selectedIndex && this.optionIds[this.selectedIndex] == 21) return true;

        return false;
    }

    /**
     * True only while a slider column is chosen on a focused kind 21 row.
     */
    private boolean isSubSelectActive() {
        if (this.isFocusedOnSlider() && this.subSelectIndex > -1) return true;

        return false;
    }

    /**
     * Fire while idle skips the running animation.
     */
    protected final void onIdleKey() {
        if (this.isFirePressed()) {
            this.skipAnimation();
        }
    }

    /**
     * Maps an action kind to its full label (flag false) or its short label from labelIcons (flag
     * true): 19 gives 153, 20 gives 154, 21 gives 151, 22 gives 155, 31 gives 152; other kinds
     * give -1.
     */
    private static int iconForKind(int kind, boolean flag) {
        int result = -1;
        switch (kind) {
            case 19:
                result = !flag ? 153 : labelIcons[6];
                break;
            case 20:
                result = !flag ? 154 : labelIcons[7];
                break;
            case 21:
                result = !flag ? 151 : labelIcons[8];
                break;
            case 22:
                result = !flag ? 155 : labelIcons[9];
                break;
            case 31:
                result = !flag ? 152 : labelIcons[5];
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Width available for a label inside image 168, leaving a pixel each side.
     */
    private static int getIconSize() {
        return Assets.getWidth(168) - 2;
    }

    /**
     * Fills the static labelIcons table; fitText returns another id when the label does not fit
     * iconSize in font 6, and that id is stored, else -1. startRound and reloadTexts call it
     * before the panels are drawn.
     */
    private void loadIcons() {
        if (labelIcons == null) {
            labelIcons = new int[10];
        }

        int iconSize = getIconSize();

        for (int i = 0; i < 5; ++i) {
            int label;
            int icon = ResourceUtil.fitText(label = Assets.getCell(198, 0, i), iconSize, 6);
            labelIcons[i] = icon != label ? icon : -1;
        }

        int icon = ResourceUtil.fitText(152, iconSize, 6);
        labelIcons[5] = icon != 152 ? icon : -1;
        icon = ResourceUtil.fitText(153, iconSize, 6);
        labelIcons[6] = icon != 153 ? icon : -1;
        icon = ResourceUtil.fitText(154, iconSize, 6);
        labelIcons[7] = icon != 154 ? icon : -1;
        icon = ResourceUtil.fitText(151, iconSize, 6);
        labelIcons[8] = icon != 151 ? icon : -1;
        icon = ResourceUtil.fitText(155, iconSize, 6);
        labelIcons[9] = icon != 155 ? icon : -1;
    }

    private static int getSlotWidth() {
        // Width of image 147 rounded down to even, plus 4: a width of 41 gives 44.
        return (Assets.getWidth(147) >> 1 << 1) + 4;
    }

    private static int getPopupWidth() {
        // Slider width plus 4 pixels of margin; popupWidth at this value hides the slider
        // completely.
        return Assets.getWidth(170) + 4;
    }

    /**
     * Each round starts with the table unscrolled, both panels and both popups fully hidden so
     * they slide in, no hint, and labels refitted.
     */
    protected final void startRound() {
        this.cursorIndex = 0;
        this.sideMenuOpen = false;
        this.scrollX = 0;
        this.scrollTarget = this.scrollX;
        this.slideOffset = totalRowHeight();
        this.panelHeight = this.slideOffset;
        this.popupWidth = getPopupWidth();
        this.selectOffsetX = getSlotWidth();
        this.autoTrigger = false;
        this.hintTargetHeight = 0;
        this.scrollAmount = 0;
        this.lastTick = this.tickCount();
        this.scrollIndex = 0;
        this.loadIcons();
        this.isBannerShown = false;
        super.startRound();
    }

    /**
     * Draws the table background, board cards, pot rows and pot chips; in compact mode only the
     * background for tabIndex, without scrolling.
     */
    private void drawTable(Canvas out, boolean compact) {
        int[] tabFrames = { 24, 26, 25, 18, 19, 20, 21 };
        int[] bgFrames = { 78, 77, 83, 82, 81, 80, 76 };
        // Both arrays have seven entries, so the theme index must be 0 to 6.
        int range = compact ? this.tabIndex : this.turnState.getTableTheme();
        int tabFrame = tabFrames[range];
        int bgFrame = bgFrames[range];
        if (!compact) {
            if (tabFrame > 0) {
                out.drawImage(tabFrame, this.scrollX + this.headerX, this.headerHeight, 36);
            } else {
                Rect bounds = this.getViewRect();
                int fillWidth = bounds.getWidth();
                int fillHeight = bounds.getHeight();
                int color = out.getColor();
                out.setColor(-16777216);
                out.saveClip();
                out.setClip(0, 0, fillWidth, fillHeight);
                out.fillRect(0, 0, fillWidth, fillHeight);
                out.restoreClip();
                out.setColor(color);
            }

            out.drawImage(bgFrame, this.scrollX + this.tableX, this.contentY, 20);

            byte[] board = this.turnState.getBoardCards();
            // The board row sits with its bottom 2 pixels above y 174, where the pot rows begin.
            int cardY = 174 - (Assets.getHeight(184) + 2);
            int cardWidth = Assets.getWidth(184);
            int cardStep = cardWidth + 2;
            int rowWidth = 5 * (cardWidth + 2) - 2;
            // The board row is centred on the screen, then kept right of seat 0's cards and chips
            // and left of seat 7's cards.
            int cardX = this.getScreenWidth() - rowWidth >> 1;
            int rowRight = cardX + rowWidth;
            int limit = this.scrollX + this.slotCenterX[7] - 2;
            if (rowRight > limit) {
                cardX = limit - rowWidth;
            } else {
                int minX = this.scrollX + this.slotCenterX[0] + gapSize() + 1 + (Assets.getWidth(63) << 2);
                if (cardX < minX) {
                    cardX = minX;
                }
            }

            if (board != null) {
                // While a card slides in, only the cards up to the sliding one are drawn, the
                // sliding one offset right by slideProgress.
                int shown = this.pendingSlot > -1 && this.pendingSlot < 5 ? this.pendingSlot + 1 : 5;
                for (int i = 0; i < shown; i++) {
                    int x = cardX + i * cardStep;
                    if (i == this.pendingSlot) {
                        x += this.slideProgress;
                    }
                    drawTableCard(out, board[i], x, cardY);
                }
            }

            // Pot rows are spaced by the average height of the main and side pot images plus a
            // pixel.
            int potStep = (Assets.getHeight(41) + Assets.getHeight(12) >> 1) + 1;
            long[] pots = this.turnState.getSidePots();
            int potCount = 0;
            if (pots != null) {
                potCount = pots.length;
            }

            // Nothing about pots is drawn until the main pot is above 0.
            if (pots != null && pots[0] > 0L) {
                int mainX = 131 + (Assets.getWidth(41) >> 1);
                int sideX = 131 + (Assets.getWidth(12) >> 1);
                int potTop = 174 + (Assets.getHeight(41) >> 1);
                long total = 0L;

                for (int i = 0; i < potCount; i++) {
                    int y = potTop + i * potStep;
                    long amount = pots[i];
                    if (i > 0) {
                        out.saveClip();
                        int sideHeight = Assets.getHeight(12);
                        // Side pots all draw through a one-row window just below the main pot.
                        int clipY = potTop + potStep - (sideHeight >> 1);
                        if (potCount > 2) {
                            // side pots scroll up and back down through a one-row window
                            int travel = (potCount - 2) * potStep;
                            // With 4 pots and a 10-pixel step, travel is 20 and the cycle 80
                            // ticks: ticks 0 to 20 move up, 20 to 40 hold at the top, 40 to 60
                            // move back, 60 to 80 hold at the rest position.
                            int phase = (Engine.getInstance().tickCount() - GameScreen.lastDrawTicks[3]) % (travel << 2);
                            int upper = y - travel;
                            int lower = y;
                            if (phase <= travel) {
                                y = lower - phase;
                            } else if (phase <= travel << 1) {
                                y = upper;
                            } else if (phase <= travel * 3) {
                                y = lower - travel * 3 + phase;
                            } else {
                                y = lower;
                            }
                        }

                        out.setClip(0, clipY, this.getScreenWidth(), sideHeight);
                        out.drawImage(12, mainX, y, 3);
                        int iconX = sideX - (Assets.getWidth(12) >> 1) + 3;
                        out.drawImage(174, iconX, y, 6);
                        int textLeft = iconX + Assets.getWidth(174) + 2;
                        int textWidth = 131 + Assets.getWidth(12) - 2 - textLeft;
                        ResourceUtil.setText(164, new StringBuffer().append("")
                                .append(GameScreen.formatMoney(amount)).toString());
                        GameScreen.drawScrollingText(3, out, 164, 6, textLeft + (textWidth >> 1), y, 3, textWidth, true);
                        out.restoreClip();
                    } else {
                        out.drawImage(41, mainX, y, 3);
                        int labelX = mainX - (Assets.getWidth(41) >> 1) + 3;
                        // The money text fills the space between label 365 and the right edge of
                        // image 41 less 2 pixels.
                        int textLeft = labelX + ResourceUtil.textWidth(365, out.getFont()) + 2;
                        int textWidth = 131 + Assets.getWidth(41) - 2 - textLeft;
                        out.drawText(365, labelX, y, 6);
                        ResourceUtil.setText(164, new StringBuffer().append("")
                                .append(GameScreen.formatMoney(amount)).toString());
                        GameScreen.drawScrollingText(3, out, 164, 6, textLeft + (textWidth >> 1), y, 3, textWidth, true);
                    }

                    total += amount;
                }

                // While a bet stack is flying to the pot the flying amount is left out of the pot
                // stacks, since drawPlayers draws it separately.
                this.drawChipStacks(out, potX(), potY(),
                        this.toChipHeights(this.isChipAnimation() ? total - this.lastAmount : total));
            }
            return;
        }
        out.drawImage(bgFrame, this.tableX, this.contentY, 20);
    }

    /**
     * Labels are refitted except in states 0 and 2, and the hint is rewrapped for any hintTextId
     * of 0 or more, so text changes take effect before the base reload.
     */
    protected final void reloadTexts() {
        if (this.getState() != 2 && this.getState() != 0) {
            this.loadIcons();
        }

        if (this.hintTextId >= 0) {
            this.hintData = ResourceUtil.wrapText(this.hintTextId, 4, 380);
        }

        super.reloadTexts();
    }

    /**
     * The flop slides cards 0, 1 and 2 in one after another, starting here at 0 from the screen's
     * right edge, and shows banner 366.
     */
    protected final void onFlop() {
        this.slideProgress = this.getScreenWidth();
        this.pendingSlot = 0;
        this.lastStateIndex = 0;
        this.pendingState = 366;
    }

    /**
     * The turn slides only card 3 and shows banner 367.
     */
    protected final void onTurn() {
        this.slideProgress = this.getScreenWidth();
        this.pendingSlot = 3;
        this.lastStateIndex = 0;
        this.pendingState = 367;
    }

    /**
     * The river slides only card 4 and shows banner 368.
     */
    protected final void onRiver() {
        this.slideProgress = this.getScreenWidth();
        this.pendingSlot = 4;
        this.lastStateIndex = 0;
        this.pendingState = 368;
    }

    /**
     * Restarts deal timing and shows banner 369 before the base class handles the deal.
     */
    protected final void onCardsDealt(Creature player, int index) {
        this.cooldownStart = this.currentTime();
        this.lastStateIndex = 0;
        this.pendingState = 369;
        super.onCardsDealt(player, index);
    }

    /**
     * Draws a board card: 0 draws nothing, -2 the back image 184, any other value a face picked by
     * suit nibble and rank nibble as in drawCardSlot.
     */
    private static void drawTableCard(Canvas g, byte card, int x, int y) {
        if (card == 0) {
            return;
        }
        if (card == -2) {
            g.drawImage(184, x, y, 20);
            return;
        }
        int suit = GameScreen.highNibble(card);
        int rank = GameScreen.lowNibble(card) - 1;
        boolean red = suit == 0 || suit == 2;
        g.drawImage(suit == 0 ? 88 : suit == 2 ? 130 : suit == 1 ? 36 : 86, x, y, 20);
        g.drawFrame(red ? 2 : 0, x + 2, y + 2, rank);
    }

    /**
     * Loading display with fixed arguments -11, 8 and 132 passed to the base class.
     */
    protected final void paintBusy(Canvas g) {
        super.paintLoading(g, -11, 8, 132);
    }

    /**
     * Draws up to five chip stacks from percentage heights. Stacks 4, 3 and 2 form a back row 2
     * pixels higher, spaced 2 widths less 5; stacks 1 and 0 are drawn afterwards between them:
     * with 12-pixel chips, x offsets are 0, 19, 38 for stacks 4 to 2 and 10, 29 for stacks 1 and
     * 0.
     */
    private void drawChipStacks(Canvas out, int x, int y, byte[] heights) {
        out.saveClip();
        int count = heights.length;
        int chipWidth = Assets.getWidth(63);
        int maxHeight = Assets.getHeight(63) - 3;
        int stackX = x;

        for (int i = 0; i < count; i++) {
            // Stacks are drawn from 4 down to 0 so the front row covers the back row.
            int stack = 4 - i;
            byte value;
            if ((value = heights[stack]) > 0) {
                if (value > 100) {
                    value = 100;
                }

                int stackY = y + (stack < 2 ? 0 : -2);
                // Chip image comes from table 205, shifted by turnState's colour offset.
                int chip = Assets.getCell(205, 0, stack + this.turnState.getChipColorOffset());
                stackY--;
                // Each stack is built from three slices of the chip image: a 1-pixel base, a body
                // and a 2-pixel top.
                out.clipRect(stackX, stackY, chipWidth, 1);
                out.drawImage(chip, stackX, stackY - 2, 20);
                int body;
                // Body height is the percentage of maxHeight rounded down to even: 50 percent of
                // 27 is 13, which becomes 12.
                if ((body = value * maxHeight / 100 / 2 << 1) > 0) {
                    stackY -= body;
                    out.clipRect(stackX, stackY, chipWidth, body);
                    out.drawImage(chip, stackX, stackY - 3, 20);
                }

                stackY -= 2;
                out.clipRect(stackX, stackY, chipWidth, 2);
                out.drawImage(chip, stackX, stackY, 20);
            }

            // After stack 2 x jumps back to start the front row between the back stacks.
            if (stack == 2) {
                stackX = x + chipWidth - 2;
            } else {
                stackX += (chipWidth << 1) - 5;
            }
        }

        out.restoreClip();
    }

    /**
     * Position of a seat's card pair; the raised form moves it an eighth of a card height right
     * and down, used for the second dealt card.
     */
    private int slotCardX(int index, boolean raised) {
        return this.scrollX + this.slotCenterX[index] + (raised ? Assets.getHeight(7) >> 3 : 0);
    }

    private int slotCardY(int index, boolean raised) {
        return this.contentY + slotOffsetsY[index] + (raised ? Assets.getHeight(7) >> 3 : 0);
    }

    private static int potX() {
        // The half-width terms cancel, so this is x 131 less four chip widths, the left edge of
        // the pot chip stacks.
        return 131 + (Assets.getWidth(41) >> 1) - (Assets.getWidth(41) >> 1) - (Assets.getWidth(63) << 2);
    }

    private static int potY() {
        // Chip stacks rest a chip height plus 3 below the pot rows' top.
        return 174 + Assets.getHeight(63) + 3;
    }

    /**
     * Draws each of the eight seats: empty seats while spectating, then for occupied seats bet
     * stacks, hole cards with deal and reveal motion, turn marks, the frame, avatar, name, chip
     * count, status box, dealer mark and turn timer.
     */
    private void drawPlayers(Canvas out) {
        for (int i = 0; i < 8; i++) {
            // While spectating, a free seat with nobody in it shows image 79 as a seat to take.
            if (this.turnState.isSpectating() && this.turnState.isSeatFree(i) && Creature.getAtSeat(i) == null) {
                out.drawImage(79, this.scrollX + this.slotX[i], this.slotY[i], 20);
            } else {
                Creature player;
                if ((player = Creature.getAtSeat(i)) != null) {
                    int nameHeight = Assets.getHeight(11);
                    long stake = player.getChips();
                    if (player.isSeated()) {
                        int cardX = this.slotCardX(i, false);
                        int cardY = this.slotCardY(i, false);
                        int betY = this.betY(i);
                        int betX = this.betX(i);
                        if (stake > 0L) {
                            this.drawChipStacks(out, betX, betY, this.toChipHeights(stake));
                        }

                        // The flying bet stack for the animating seat is drawn at its offset from
                        // the bet position.
                        if (this.isChipAnimation() && this.lastKeyCode == i) {
                            this.drawChipStacks(out, betX + this.offsetBuffer[18], betY + this.offsetBuffer[19],
                                    this.toChipHeights(this.lastAmount));
                        }

                        byte[] cards;
                        if ((cards = player.getHoleCards()) != null && cards[0] != 0) {
                            // Phase 2 is the deal: every seat's cards move from below the deck
                            // position by that seat's offsetBuffer pair.
                            boolean dealing = this.turnState.getPhase() == 2;
                            // Cards also move when this seat owns the running animation, using the
                            // type 3 offsets.
                            boolean moving = this.lastKeyCode == i && this.hasPendingSelect() || dealing;
                            int drawY = cardY;
                            int drawX = cardX;
                            int lift = 0;
                            if (moving) {
                                if (dealing) {
                                    int deckX = this.tableX + (Assets.getWidth(78) - Assets.getWidth(7) >> 1);
                                    drawY = this.getScreenHeight() + Assets.getHeight(7) + this.offsetBuffer[(i << 1) + 1];
                                    drawX = this.scrollX + deckX + this.offsetBuffer[i << 1];
                                } else {
                                    drawY += this.offsetBuffer[17];
                                    drawX += this.offsetBuffer[16];
                                }
                            }

                            // Cards stay face down (-2) unless in reveal or end phase the seat has
                            // status 8 or 9 and appears in playQueue up to playIndex.
                            byte first = -2;
                            byte second = -2;
                            if ((this.isRevealPhase() || this.isEndPhase())
                                    && (player.getStatus() == 8 || player.getStatus() == 9)) {
                                boolean revealed = false;
                                for (int k = 0; k <= this.playIndex && k < this.playCount && !revealed; k++) {
                                    revealed = this.playQueue[k] == i;
                                }

                                // The seat being revealed moves with elapsed = 32 - flashTimer:
                                // nothing before 0, then the pair drops up to 12 pixels and the
                                // second card spreads up to 8. With flashTimer 27, elapsed is 5,
                                // so both are 5.
                                if (this.playQueue[this.playIndex] == i) {
                                    int elapsed;
                                    if ((elapsed = 32 - this.flashTimer) < 0) {
                                        revealed = false;
                                    } else {
                                        if (elapsed < 12) {
                                            drawY += elapsed;
                                        } else {
                                            drawY += 12;
                                        }
                                        if (elapsed < 8) {
                                            lift = elapsed;
                                        } else {
                                            lift = 8;
                                        }
                                    }
                                } else if (revealed) {
                                    drawY += 12;
                                    lift = 8;
                                }

                                if (revealed) {
                                    first = cards[0];
                                    second = cards[1];
                                }
                            }

                            // During the deal, two cards to deal means the first card is in
                            // flight; one to deal means the first rests in place and the second is
                            // in flight.
                            if (dealing && moving) {
                                if (player.getCardsToDeal() == 2) {
                                    drawCardSlot(out, drawX, drawY, first, false, false);
                                } else {
                                    drawCardSlot(out, cardX, cardY, first, false, false);
                                    drawCardSlot(out, drawX + lift + this.secondCardOffsetX(),
                                            drawY + secondCardOffsetY(), second, false, false);
                                }
                            } else {
                                int toDeal = player.getCardsToDeal();
                                // Outside a moving deal each card appears once it has been dealt:
                                // the first when fewer than two remain, the second when none
                                // remain.
                                if (!dealing || toDeal < 2) {
                                    drawCardSlot(out, drawX, drawY, first, false, false);
                                }
                                if (!dealing || toDeal < 1) {
                                    drawCardSlot(out, drawX + lift + this.secondCardOffsetX(),
                                            drawY + secondCardOffsetY(), second, false, false);
                                }
                            }
                        }
                    }

                    int x = this.scrollX + this.slotX[i];
                    short y = this.slotY[i];
                    int frameHeight = Assets.getHeight(11);
                    int statusTop = frameHeight + Assets.getHeight(67);
                    int markX = (Assets.getWidth(11) - Assets.getWidth(165)) / 2;
                    int markY = (statusTop + Assets.getHeight(151) - Assets.getHeight(165)) / 2;
                    // Turn mark 165 is drawn on the current seat with status 2 outside phases 7
                    // and 10.
                    if (this.turnState.getCurrentSeat() == i && this.turnState.getPhase() != 7
                            && this.turnState.getPhase() != 10 && player.getStatus() == 2) {
                        out.drawImage(165, x + markX, y + markY, 20);
                    }

                    if (this.turnState.isSpectating() && player.isLocal()) {
                        out.drawImage(9, x + markX, y + markY, 20);
                    }

                    out.drawImage(11, x, y, 20);
                    out.drawImage(67, x, y + frameHeight, 20);
                    out.drawImage(151, x, y + statusTop, 20);
                    out.drawImage(player.getAvatar(), x + 1, y + nameHeight, 20);

                    String name;
                    if ((name = player.getName()) != null) {
                        int textHeight = Assets.getHeight(11) - 2;
                        int frameWidth = Assets.getWidth(11) - 2;
                        // Seats shown with the dealer mark shorten the name to end where mark 167
                        // begins.
                        int dealerLeft = Assets.getWidth(11) + Math.min(Assets.getWidth(167) / 3, 4) - Assets.getWidth(167);
                        if (player.isSeated() && this.turnState.getDealerSeat() == player.getSeat()) {
                            int textWidth = dealerLeft - 2;
                            ResourceUtil.setText(164, name);
                            GameScreen.drawScrollingText(5, out, 164, 6, x + 2 + (dealerLeft - 2 >> 1), y + 1 + (textHeight >> 1), 3,
                                    textWidth, true);
                        } else {
                            int textWidth = frameWidth - 4;
                            ResourceUtil.setText(164, name);
                            GameScreen.drawScrollingText(5, out, 164, 6, x + 2 + (textWidth >> 1), y + 1 + (textHeight >> 1), 3,
                                    textWidth, true);
                        }
                    }

                    if (stake > 0L) {
                        int innerHeight = Assets.getHeight(11) - 2;
                        int innerWidth = Assets.getWidth(11) - 2;
                        int stakeTop = Assets.getHeight(11) + Assets.getHeight(67) + 1;
                        ResourceUtil.setText(164, GameScreen.formatMoney(stake));
                        GameScreen.drawScrollingText(5, out, 164, 6, x + 1 + (innerWidth >> 1), y + stakeTop + (innerHeight + 1 >> 1),
                                3, innerWidth - 4, true);
                    }

                    int status;
                    // Status 9 shows the box of the player's previous status.
                    if ((status = player.getStatus()) == 9) {
                        status = player.getPreviousStatus();
                    }

                    // Each status maps to a badge; 10, 11 and 5 share badge 70.
                    int badge = -1;
                    if (status == 10) {
                        badge = 70;
                    } else if (status == 11) {
                        badge = 70;
                    } else if (status == 1) {
                        badge = 5;
                    } else if (status == 3) {
                        badge = 124;
                    } else if (status == 4) {
                        badge = 6;
                    } else if (status == 5) {
                        badge = 70;
                    } else if (status == 6) {
                        badge = 156;
                    } else if (status == 8) {
                        badge = 144;
                    }

                    // The current seat with status 2 gets badge 5, which draws no status box.
                    if (i == this.turnState.getCurrentSeat() && player.getStatus() == 2
                            && this.turnState.getPhase() != 7 && this.turnState.getPhase() != 10) {
                        badge = 5;
                    }

                    if (badge != -1) {
                        int boxTop = Assets.getHeight(11) + Assets.getHeight(67) + Assets.getHeight(151);
                        int dealerX = x + (Assets.getWidth(11) + Math.min(Assets.getWidth(167) / 3, 4) - Assets.getWidth(167));
                        int dealerY = y - 1;
                        // The dealer mark is drawn inside this branch, so it appears only on a
                        // seat that has a badge.
                        if (this.turnState.getDealerSeat() == i) {
                            out.drawImage(62, dealerX, dealerY, 20);
                        }

                        if (badge != 5) {
                            int box = -1;
                            int text = -1;
                            long amount = -1L;
                            if (status == 10) {
                                box = 29;
                                text = 371;
                                amount = player.getLastBet();
                            } else if (status == 11) {
                                box = 29;
                                text = 372;
                                amount = player.getLastBet();
                            } else if (status == 8) {
                                box = 119;
                                text = 152;
                            } else if (status == 3) {
                                box = 119;
                                text = 153;
                            } else if (status == 4) {
                                box = 29;
                                text = 154;
                                amount = player.getLastBet();
                            } else if (status == 5) {
                                box = 29;
                                text = 151;
                                amount = player.getLastBet();
                            } else if (status == 6) {
                                box = 29;
                                text = 155;
                                amount = player.getLastBet();
                            }

                            // Box 119 holds one line of text; box 29 holds the text and the bet
                            // amount below it.
                            if (box > -1) {
                                int boxY = y + boxTop + 2;
                                int boxX = x + (Assets.getWidth(151) - Assets.getWidth(box)) / 2;
                                out.drawImage(box, boxX, boxY, 20);
                                int textWidth = Assets.getWidth(box) - 4;
                                int centerX = boxX + (Assets.getWidth(box) >> 1);
                                if (box == 119) {
                                    GameScreen.drawScrollingText(3, out, text, 6, centerX, boxY + (Assets.getHeight(box) >> 1), 3,
                                            textWidth, true);
                                } else {
                                    int labelY = boxY + (Assets.getHeight(box) >> 2);
                                    int amountY = labelY + (Assets.getHeight(box) >> 1);
                                    GameScreen.drawScrollingText(3, out, text, 6, centerX, labelY + 2, 3, textWidth, true);
                                    ResourceUtil.setText(164, GameScreen.formatMoney(amount));
                                    // Statuses 10 and 11 with no chips left show text 155 in place
                                    // of the amount.
                                    GameScreen.drawScrollingText(3, out,
                                            (status == 10 || status == 11) && player.getChips() == 0L ? 155 : 164, 6,
                                            centerX, amountY, 3, textWidth, true);
                                }
                            }
                        }
                    }

                    this.drawTurnTimer(out, i, player, x, y);
                }
            }
        }
    }

    /**
     * The timer bar appears under the local seat's box only online, on its turn, before acting,
     * and while time remains.
     */
    private void drawTurnTimer(Canvas out, int seat, Creature player, int baseX, int baseY) {
        int filled;
        if (!this.isOffline() && this.turnState.getCurrentSeat() == seat && player.isLocal()
                && !this.turnState.isActionSent()
                && (filled = Assets.getWidth(60) * this.turnState.getTimerPercent() / 100) > 0) {
            int boxTop = Assets.getHeight(11) + Assets.getHeight(67) + Assets.getHeight(151);
            int barX = baseX + (Assets.getWidth(151) - Assets.getWidth(119)) / 2;
            int barY = baseY + boxTop + 2;
            out.drawImage(119, barX, barY, 20);
            out.saveClip();
            out.setClip(barX, barY, filled, Assets.getHeight(60));
            out.drawImage(60, barX, barY, 20);
            out.restoreClip();
        }
    }

    private int secondCardOffsetX() {
        // Places the second card half a card right of the first, since gapSize is one and a half
        // cards.
        return gapSize() - Assets.getWidth(7);
    }

    private static int secondCardOffsetY() {
        return Assets.getHeight(7) >> 3;
    }

    /**
     * Holds events while screen animations for the current phase are unfinished: phase 2 until
     * dealing has finished, phases 3, 4 and 5 until the board slide has stopped on card 2, 3 or 4,
     * or no slide is pending.
     */
    public final boolean canReceiveEvents() {
        boolean done = true;
        if (this.turnState != null) {
            int phase;
            done = ((phase = this.turnState.getPhase()) != 2 || this.isBannerShown)
                    && (phase != 3 || this.pendingSlot == 2 && this.slideProgress == 0 || this.pendingSlot < 0)
                    && (phase != 4 || this.pendingSlot == 3 && this.slideProgress == 0 || this.pendingSlot < 0)
                    && (phase != 5 || this.pendingSlot == 4 && this.slideProgress == 0 || this.pendingSlot < 0);
        }
        return done;
    }

    /**
     * turnState.splitChips(10, amount) is indexed here as five counts; each count becomes a
     * percentage of 10 chips, so a count of 3 gives a stack at 30 percent.
     */
    private byte[] toChipHeights(long amount) {
        byte[] heights = new byte[5];
        int[] counts = this.turnState.splitChips(10, amount);
        for (int i = 0; i < 5; i++) {
            if (counts[i] > 0) {
                heights[i] = (byte) (counts[i] * 100 / 10);
            }
        }
        return heights;
    }

    /**
     * On text screens 48 and 49 keys that map to characters are queued for updatePlay; other
     * screens use the base handling.
     */
    public final void keyPressed(int keyCode) {
        if (this.currentMenu() != 48 && this.currentMenu() != 49) {
            super.keyPressed(keyCode);
        } else {
            this.resetIdleTimer();
            int row;
            // A key with no row in table 73, or row 0, goes to the normal key handling. Otherwise
            // its character is queued and processed in updatePlay().
            if ((row = Assets.findRow(73, 0, keyCode)) <= 0) {
                super.keyPressed(keyCode);
                return;
            }
            int ch;
            // Column 1 of the row holds the character code; a value of 0 or less queues nothing.
            if ((ch = Assets.getCell(73, row, 1)) > 0) {
                this.pendingKeys.addElement(new Integer(ch));
            }
        }
    }

    /**
     * Key releases are swallowed on the text screens.
     */
    public final void keyReleased(int keyCode) {
        if (this.currentMenu() != 48 && this.currentMenu() != 49) {
            super.keyReleased(keyCode);
        }
    }

    public final int getCaret() {
        return this.textCursor;
    }

    /**
     * Returns true while currentTime is at most 2000 and flips blinkOn whenever 500 have passed
     * since the last flip.
     */
    public final boolean canSkip() {
        long elapsed;
        boolean early = (elapsed = this.currentTime()) <= 2000L;
        if (elapsed - this.blinkTime >= 500L) {
            this.blinkOn = !this.blinkOn;
            this.blinkTime = elapsed;
        }
        return early;
    }

    /**
     * Cue 0 stops only itself; any other cue first stops cues 1 to 7 so only one plays.
     */
    public final void playCue(int cue) {
        if (cue == 0) {
            this.stopCue(0);
        } else {
            this.stopCue(7);
            this.stopCue(6);
            this.stopCue(5);
            this.stopCue(3);
            this.stopCue(1);
            this.stopCue(4);
            this.stopCue(2);
            // Cue 4 is stopped twice.
            this.stopCue(4);
        }
        super.playCue(cue);
    }

    public final boolean canRetry() {
        if (!this.blinkOn) return true;

        return false;
    }

    /**
     * Runs one update: connection busy handling, panel closing, the spectating hint, one text
     * edit, then table input and slide animations, and finally the board card slide.
     */
    public final void updatePlay() {
        if (GameHost.getInstance() != null && GameHost.getInstance().isBusy()) {
            // While the host is busy, fire or soft right drops the connection unless it is
            // reconnecting.
            if (!this.session.isReconnecting() && (this.isFirePressed() || this.isKeyPressed(KEY_SOFT_RIGHT))) {
                this.dropConnection();
            }
            this.updateBusy();
        }

        if (this.panelVisible) {
            if (this.isKeyPressed(KEY_SOFT_LEFT) || this.isFirePressed() || this.isKeyPressed(KEY_SOFT_RIGHT)) {
                this.updateBusy();
                this.layoutMenu();
                this.closePanel();
            }
            this.updateBusy();
            this.layoutMenu();
        } else if (!this.autoTrigger && !this.isTurnPending() && this.turnState.isSpectating()
                && this.tickCount() - this.lastTick > 30) {
            this.autoTrigger = true;
            this.hintTargetHeight = 60;
            this.hintTextId = 202;
            this.hintData = null;
        }

        int screenId = this.currentMenu();
        // Text editing happens only in states 11, 13 and 14 on screens 48 and 49 with no panel
        // shown.
        if (!this.panelVisible && (this.state == 11 || this.state == 13 || this.state == 14)
                && (screenId == 48 || screenId == 49)) {
            boolean filterSymbols = this.screenMode != 1;
            if (this.hasInput() || this.pendingKeys.size() > 0) {
                boolean left = this.isLeftPressed();
                boolean right = this.isRightPressed();
                // '\u00a7' deletes before the cursor, '^' means nothing to insert
                char ch;
                // One queued character is applied per call, so fast typing spreads over several
                // calls.
                if (this.pendingKeys != null && this.pendingKeys.size() > 0 && this.pendingKeys.elementAt(0) != null) {
                    int code = (Integer) this.pendingKeys.elementAt(0);
                    this.pendingKeys.removeElementAt(0);
                    ch = (char) code;
                    int length = ResourceUtil.getText(163) == null ? 0 : ResourceUtil.getText(163).length();
                    // With no limit set, 100000 stands in as the limit.
                    int limit = this.modeTimeout == -1 ? 100000 : this.modeTimeout;
                    // Codes 168 and 169 move the cursor like the left and right keys.
                    if (code == 168) {
                        left = true;
                    } else if (code == 169) {
                        right = true;
                    }

                    // At the limit, or on a cursor move, nothing is inserted; deletion still works
                    // at the limit.
                    if (ch != '\u00a7' && length >= limit || left || right) {
                        ch = '^';
                    } else if (filterSymbols) {
                        // In filtered modes the character is uppercased and any of these symbols
                        // is dropped: 'a' becomes 'A', '@' becomes '^' and is ignored.
                        char[] symbols = { '.', ',', '?', '!', '"', '\'', '-', '(', ')', '@', '/', ':', ';', '+', '&',
                                '%', '*', '=', '<', '>', '$', '#' };
                        char upper = Character.toUpperCase(ch);
                        for (int i = 0; i < symbols.length && upper != '^'; i++) {
                            if (upper == symbols[i]) {
                                upper = '^';
                            }
                        }
                        ch = upper;
                    }
                } else {
                    ch = '^';
                }

                if (left) {
                    if (this.textCursor > 0) {
                        this.textCursor--;
                    }
                    this.inputRepeat = 0L;
                } else if (right) {
                    String s;
                    int length = (s = ResourceUtil.getText(163)) == null ? 0 : s.length();
                    if (this.textCursor < length) {
                        this.textCursor++;
                    }
                    this.inputRepeat = 0L;
                }

                if (ch != '^') {
                    String text = ResourceUtil.getText(163);
                    // The cursor is brought back into the text before editing, since the text may
                    // have changed elsewhere.
                    if (this.textCursor < 0) {
                        this.textCursor = 0;
                    } else if (text != null && this.textCursor > text.length()) {
                        this.textCursor = text.length();
                    }

                    String edited;
                    if (ch == '\u00a7') {
                        if (text == null) {
                            edited = "";
                        } else {
                            int length = text.length();
                            // With the cursor at the end the last character goes; otherwise the
                            // one before the cursor. At position 0 nothing changes.
                            if (this.textCursor >= length && this.textCursor > 0 && length > 0) {
                                edited = text.substring(0, length - 1);
                            } else if (this.textCursor > 0 && length > 0) {
                                edited = new StringBuffer().append(text.substring(0, this.textCursor - 1))
                                        .append(text.substring(this.textCursor, length)).toString();
                            } else {
                                edited = text;
                            }
                        }
                        if (this.textCursor - 1 >= 0) {
                            this.textCursor--;
                        }
                    } else {
                        // The character is inserted at the cursor, or appended at the end, and the
                        // cursor moves past it.
                        if (text != null && text.length() != 0) {
                            if (this.textCursor >= text.length()) {
                                edited = new StringBuffer().append(text).append(ch).toString();
                            } else {
                                edited = new StringBuffer().append(text.substring(0, this.textCursor)).append(ch)
                                        .append(text.substring(this.textCursor, text.length())).toString();
                            }
                        } else {
                            edited = new StringBuffer().append("").append(ch).toString();
                        }
                        this.textCursor++;
                    }

                    ResourceUtil.setText(163, edited);
                    // Command 22 after every edit passes through to the base class handleCommand.
                    this.handleCommand(22);
                }
            }
        }

        // Offline, only menu 43 gets table updates; other menus just navigate.
        if (this.isOffline() && this.currentMenu() != 43) {
            this.updateNavigation();
            return;
        }

        if (this.hasPendingSelect()) {
            this.updateAnimation();
        }

        if (this.flashTimer > 0) {
            this.flashTimer--;
        }

        if (this.canShowActions()) {
            int seat = -1;
            if (!this.panelVisible) {
                // handleTableInput returns the seat the view should follow, or -1.
                seat = this.handleTableInput();
            }

            int phase = this.turnState.getPhase();
            if (!this.isRevealPhase() && !this.isEndPhase()) {
                // Without a seat to follow, phases 2 to 5 still let the scroll settle; phase 0
                // leaves it where it is.
                if (seat <= -1 && phase != 0) {
                    if (phase == 2 || phase == 3 || phase == 4 || phase == 5) {
                        this.updateScroll();
                    }
                } else {
                    if (seat > -1) {
                        boolean ready = true;
                        // Following waits a second after a manual scroll or an animation scroll so
                        // that scroll is not undone at once.
                        if (this.holdStartTime > 0L) {
                            if (System.currentTimeMillis() - this.holdStartTime < 1000L) {
                                ready = false;
                            } else {
                                this.holdStartTime = 0L;
                            }
                        }
                        if (ready) {
                            this.showSeat(seat);
                        }
                    }
                    this.updateScroll();
                }
            } else {
                this.updateScroll();
            }

            int menuHeight = totalRowHeight();
            if (this.sideMenuOpen && this.slideOffset > 0) {
                // Slides move a quarter of the remaining distance per call (approach with shift
                // 2).
                this.slideOffset = approach(this.slideOffset, 0, 2);
            } else if (!this.sideMenuOpen && this.slideOffset < menuHeight) {
                this.slideOffset = approach(this.slideOffset, menuHeight, 2);
            }

            // The action panel slides in only on the local seat's turn before acting with the side
            // menu closed.
            if (!this.sideMenuOpen && this.turnState.getCurrentSeat() == GameScreen.currentCreature().getSeat()
                    && !this.turnState.isActionSent()) {
                if (this.panelHeight > 0) {
                    this.panelHeight = approach(this.panelHeight, 0, 2);
                }
            } else if (this.panelHeight < menuHeight) {
                this.panelHeight = approach(this.panelHeight, menuHeight, 2);
            }

            int popupMax = getPopupWidth();
            int slotMax = getSlotWidth();
            // The slider and call box slide at half the remaining distance per call, faster than
            // the panels.
            if (this.isFocusedOnSlider() && this.popupWidth > 0) {
                this.popupWidth = approach(this.popupWidth, 0, 1);
            } else if (!this.isFocusedOnSlider() && this.popupWidth < popupMax) {
                this.popupWidth = approach(this.popupWidth, popupMax, 1);
            }

            // The call box slides out only while kind 20 is highlighted.
            boolean callSelected;
            if ((callSelected = this.optionIds != null && this.optionIds.length > this.selectedIndex
                    && this.selectedIndex > -1 && this.optionIds[this.selectedIndex] == 20)
                    && this.selectOffsetX > 0) {
                this.selectOffsetX = approach(this.selectOffsetX, 0, 1);
            } else if (!callSelected && this.selectOffsetX < slotMax) {
                this.selectOffsetX = approach(this.selectOffsetX, slotMax, 1);
            }
        } else if (screenId == 36 && !this.isPanelMoving() && (this.session == null || !this.session.isBusy())) {
            if (this.isRightPressed()) {
                int tab = this.getMenuCursor();
                this.setMenuCursor(tab < 2 ? tab + 1 : 0);
            } else if (this.isLeftPressed()) {
                int tab = this.getMenuCursor();
                this.setMenuCursor(tab > 0 ? tab - 1 : 2);
            }
        }

        if (this.pendingSlot > -1) {
            int phase = this.turnState.getPhase();
            if (this.slideProgress > 0) {
                this.slideProgress = approach(this.slideProgress, 0, 2);
                // Once the last card of the street (2, 3 or 4) stops, creature states are reset
                // and pendingSlot stays on it with no slide left, which canReceiveEvents waits
                // for.
                if (this.slideProgress <= 0 && (phase == 3 && this.pendingSlot >= 2
                        || phase == 4 && this.pendingSlot >= 3 || phase == 5 && this.pendingSlot >= 4)) {
                    this.resetCreatureStates();
                    return;
                }
            } else {
                // A stopped card moves the slide on: on the flop 0 becomes 1, then 2, each
                // starting again from the screen width; past the street's last card the slot
                // becomes -1 on the following call.
                int next = this.pendingSlot + 1;
                if (phase == 3 && next > 2 || phase == 4 && next > 3 || phase == 5 && next > 4) {
                    next = -1;
                }

                this.slideProgress = this.getScreenWidth();
                if (phase == 3 || phase == 4 || phase == 5) {
                    this.pendingSlot = next;
                    return;
                }

                // Outside phases 3 to 5 any pending slide is dropped.
                this.pendingSlot = -1;
            }
        }
    }

    /**
     * Handles table keys in three modes: side menu open, choosing a seat while spectating, or
     * normal play with the action panel. Returns the seat to follow.
     */
    private int handleTableInput() {
        Creature local = Creature.getLocal();
        int seat;
        if (this.sideMenuOpen) {
            // Entries stack upward, so up moves to a higher index; down from entry 0 closes the
            // menu.
            if (this.isUpPressed()) {
                int last = this.menuEntryCount() - 1;
                if (this.cursorIndex < last) {
                    this.cursorIndex++;
                }
            } else if (this.isDownPressed()) {
                if (this.cursorIndex > 0) {
                    this.cursorIndex--;
                } else {
                    this.sideMenuOpen = false;
                }
            } else if (this.isFirePressed()) {
                this.updateBusy();
                this.layoutMenu();
                this.actionState = 0;
                // The command is chosen by the entry's label in table 198; entries that open text
                // screens also set actionState so command 57 knows what to send.
                switch (Assets.getCell(198, 0, this.menuEntryIndex(this.cursorIndex))) {
                    case 31:
                        this.layoutMenu();
                        this.handleCommand(0x11 | 20 << 10);
                        break;
                    case 142:
                        this.actionState = 3;
                        this.handleCommand(0x2f | 0 << 10);
                        break;
                    case 158:
                        this.actionState = 1;
                        this.handleCommand(0x38 | 0 << 10);
                        break;
                    case 160:
                        // Offline sessions with a tournament level open menu 52 instead of 51.
                        if (this.isOffline() && this.session.getTournament().hasLevel()) {
                            this.handleCommand(0x11 | 52 << 10);
                            break;
                        }
                        this.handleCommand(0x11 | 51 << 10);
                        break;
                    case 228:
                        this.handleCommand(0x2b | 0 << 10);
                        this.sideMenuOpen = false;
                        this.cursorIndex = 0;
                        break;
                    case 248:
                        this.actionState = 2;
                        this.handleCommand(0x3d | 0 << 10);
                        break;
                    default:
                        break;
                }
                this.playCue(7);
            }
            seat = this.currentPlayerSlot();
        } else if (this.turnState.isSpectating()) {
            if (this.isLeftPressed()) {
                this.turnState.moveSeatCursor(-1);
            } else if (this.isRightPressed()) {
                this.turnState.moveSeatCursor(1);
            } else if (this.isFirePressed()) {
                this.takeSeat();
            }
            // While choosing a seat the view follows the local player's seat cursor.
            seat = Creature.getLocal().getSeat();
        } else {
            // Between turns with no current seat, the view follows the first occupied seat.
            if ((seat = this.currentPlayerSlot()) < 0 && this.isTurnPending()) {
                for (int i = 0; i < 8; i++) {
                    if (Creature.getAtSeat(i) != null) {
                        seat = i;
                        break;
                    }
                }
            }

            // Panel input applies only on the local seat's turn, with options built and no action
            // sent.
            if (local != null && !this.isTurnPending() && this.turnState.getCurrentSeat() == local.getSeat()
                    && this.optionIds != null && this.optionIds.length > 0 && !this.turnState.isActionSent()) {
                if (this.selectedIndex > this.optionIds.length - 1) {
                    this.resetOptionSelection(false);
                }

                int length = this.optionIds.length;
                // Kind 21 is the slider row; with a column chosen, up and down change the amount
                // rather than the row.
                boolean raiseSelected = this.selectedIndex > -1 && this.optionIds[this.selectedIndex] == 21;
                boolean editingAmount = raiseSelected && this.subSelectIndex > -1;
                if (this.isUpPressed()) {
                    if (editingAmount) {
                        // Only columns 1 to 3 step the amount; columns 0 and 4 are fixed at the
                        // minimum and maximum.
                        if (this.subSelectIndex > 0 && this.subSelectIndex < 4) {
                            int step = ItemTable.chipValues[this.rangeIndices == null ? 0
                                    : this.rangeIndices[this.subSelectIndex - 1]];
                            // An amount of 20 with a step of 10 goes up to 30 and 40, but never
                            // above getMaxRaise and never below getRaise.
                            if (this.amountValue + step <= this.getMaxRaise()) {
                                this.amountValue += step;
                            }
                        }
                    } else if (this.selectedIndex < length - 1) {
                        this.selectedIndex++;
                    }
                } else if (this.isDownPressed()) {
                    if (editingAmount) {
                        if (this.subSelectIndex > 0 && this.subSelectIndex < 4) {
                            int step = ItemTable.chipValues[this.rangeIndices == null ? 0
                                    : this.rangeIndices[this.subSelectIndex - 1]];
                            if (this.amountValue - step >= this.turnState.getRaise()) {
                                this.amountValue -= step;
                            }
                        }
                    } else if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    }
                } else if (this.isLeftPressed()) {
                    if (raiseSelected) {
                        // With a fixed raise, left and right only load the fixed amount.
                        if (this.rangeIndices != null && this.rangeIndices[0] < 0) {
                            this.subSelectIndex = -1;
                            this.amountValue = this.turnState.getRaise();
                        } else if (this.subSelectIndex > -1) {
                            // Moving left from column 0 leaves the slider with no amount; reaching
                            // 0 sets the minimum.
                            this.subSelectIndex--;
                            if (this.subSelectIndex == 0) {
                                this.amountValue = this.turnState.getRaise();
                            } else if (this.subSelectIndex == -1) {
                                this.amountValue = 0L;
                            }
                        }
                    } else {
                        // Off the slider row, left and right scroll the table to a hidden seat.
                        this.scrollToOffscreenSlot(true);
                    }
                } else if (this.isRightPressed()) {
                    if (raiseSelected) {
                        if (this.rangeIndices != null && this.rangeIndices[0] < 0) {
                            this.subSelectIndex = -1;
                            this.amountValue = this.turnState.getRaise();
                        } else if (this.subSelectIndex < 4) {
                            // Moving right from -1 opens column 0 at the minimum; reaching 4 sets
                            // the maximum.
                            this.subSelectIndex++;
                            if (this.subSelectIndex == 0) {
                                this.amountValue = this.turnState.getRaise();
                            } else if (this.subSelectIndex == 4) {
                                this.amountValue = this.getMaxRaise();
                            }
                        }
                    } else {
                        this.scrollToOffscreenSlot(false);
                    }
                } else if (this.isFirePressed()) {
                    int option;
                    if ((option = this.selectedIndex) >= 0 && option < this.optionIds.length) {
                        switch (this.optionIds[option]) {
                            case 19:
                                this.sendCheck();
                                break;
                            case 20:
                                this.sendRaise();
                                break;
                            case 21: {
                                boolean isRaise = this.optionIds[option] == 21;
                                boolean fixedAmount = this.rangeIndices != null && this.rangeIndices[0] < 0;
                                // Kind 21 sends only a fixed raise or an amount from an open
                                // slider, outside reveal and end and with the side menu closed;
                                // otherwise fire does nothing.
                                if (isRaise && (fixedAmount || this.subSelectIndex > -1 && this.isSubSelectActive())
                                        && !this.isRevealPhase() && !this.isEndPhase() && !this.sideMenuOpen) {
                                    long amount = this.amountValue;
                                    if (fixedAmount) {
                                        amount = this.turnState.getRaise();
                                    }
                                    this.sendBet(amount);
                                }
                                break;
                            }
                            case 22:
                                this.sendCall();
                                break;
                            case 31:
                                this.sendFold();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                // Off turn the panel selection is cleared; in reveal fire finishes the hand and up
                // and down scroll the records, otherwise left and right scroll to hidden seats.
                this.resetOptionSelection(true);
                if (local != null) {
                    if (this.isRevealPhase()) {
                        if (this.isFirePressed()) {
                            this.updateBusy();
                            this.layoutMenu();
                            this.finishHand();
                        } else if (this.isUpPressed()) {
                            if (this.canScroll(true)) {
                                this.scrollIndex--;
                            }
                        } else if (this.isDownPressed() && this.canScroll(false)) {
                            this.scrollIndex++;
                        }
                    } else {
                        boolean left = this.isLeftPressed();
                        boolean right = this.isRightPressed();
                        if (left || right) {
                            this.scrollToOffscreenSlot(left);
                        }
                    }
                }
            }
        }
        return seat;
    }

    private int currentPlayerSlot() {
        return this.turnState.getCurrentSeat();
    }

    /**
     * Scrolls to the last seat hidden on the left or the first hidden on the right, measuring the
     * seat's inner width between its turn-mark margins against scrollTarget.
     */
    private void scrollToOffscreenSlot(boolean left) {
        int markX = (Assets.getWidth(11) - Assets.getWidth(165)) / 2;
        // Marks the time so updatePlay does not scroll straight back to the current seat.
        this.holdStartTime = System.currentTimeMillis();
        if (left) {
            for (int i = 7; i > -1; i--) {
                if (this.slotX[i] + markX + this.scrollTarget < 0) {
                    this.showSeat(i);
                    return;
                }
            }
            return;
        }
        int width = this.getViewRect().getWidth();
        int slotWidth = Assets.getWidth(11) + markX * -2;
        for (int i = 0; i < 8; i++) {
            if (this.slotX[i] + markX + slotWidth + this.scrollTarget > width) {
                this.showSeat(i);
                return;
            }
        }
    }

    /**
     * Back on the listed screens presses soft left, except on the text screens, where back submits
     * through command 57 when condition 12 holds.
     */
    public final void updateMenu() {
        int screenId = this.currentMenu();
        if ((GameHost.getInstance() == null || !GameHost.getInstance().isBusy())
                && (screenId == 41 || screenId == 42 || screenId == 40 || screenId == 60 || screenId == 63
                        || screenId == 18 || screenId == 51 || screenId == 17 || screenId == 57 || screenId == 58
                        || screenId == 53 || screenId == 54 || screenId == 36 || screenId == 49 || screenId == 48)
                && this.isBackPressed()) {
            if (screenId != 49 && screenId != 48) {
                this.updateBusy();
                this.layoutMenu();
                this.pressKey(KEY_SOFT_LEFT);
                return;
            }
            if (this.checkCondition(12)) {
                this.updateBusy();
                this.layoutMenu();
                this.handleCommand(57);
                return;
            }
        }
        super.updateMenu();
        switch (this.getState()) {
            case 11:
                // In state 11 screen 48 closes its text input after the base update.
                if (screenId == 48) {
                    this.closeTextInput();
                }
                break;
            case 13:
                // In state 13 a text screen closes, screens 45 and 46 select the focused item when
                // the session state is 9, and screens 37 and 56 change page with left and right
                // unless in demo mode.
                if (screenId != 48 && screenId != 49) {
                    if (screenId != 45 && screenId != 46) {
                        if (screenId != 37 && screenId != 56 || GameScreen.isDemoMode()) {
                            break;
                        }
                        if (this.isRightPressed()) {
                            this.onPageChanged(1, this.getMenuRoot().findByType(9).getChildCount());
                            return;
                        }
                        if (this.isLeftPressed()) {
                            this.onPageChanged(-1, this.getMenuRoot().findByType(9).getChildCount());
                            return;
                        }
                        break;
                    }
                    if (this.session.getState() == 9 && this.getFocusedItem() != null) {
                        this.selectFocus(this.getFocusedItem().getIndex());
                        return;
                    }
                    break;
                }
                this.closeTextInput();
                return;
            default:
                break;
        }
    }

    /**
     * Maps a visible side menu entry to its column in table 198: in a tournament 0 stays 0 and 1
     * becomes 3; between turns 0, 1, 2, 3 become 0, 2, 3, 4; otherwise unchanged.
     */
    private int menuEntryIndex(int entry) {
        if (this.session.isTournament() && entry > 0) {
            return entry + 3 - 1;
        }
        if (this.isTurnPending()) {
            if (entry > 0) {
                if (entry == 3) {
                    return 4;
                }
                return entry + 1;
            }
            return entry;
        }
        return entry;
    }

    /**
     * Kinds 33 and 36 get a highlight colour before the base mapping; mapIconBack puts back the
     * colour used for list rows.
     */
    protected final void mapIconFwd(UiNode node) {
        if (node.getKind() == 33 || node.getKind() == 36) {
            node.setColor(-1878903452);
        }
        super.mapIconFwd(node);
    }

    protected final void mapIconBack(UiNode node) {
        if (node.getKind() == 33 || node.getKind() == 36) {
            node.setColor(-1878975434);
        }
        super.mapIconBack(node);
    }

    /**
     * Highlights child 40 of the shown menu.
     */
    protected final void showMenu(UiNode node) {
        this.mapIconFwd(node.findChild(40));
    }

    /**
     * On the table in state 14, soft keys open and close the side menu, send the slider bet,
     * fast-forward a folded tournament hand or finish a reveal, then the base handling runs;
     * nothing runs while the host is busy.
     */
    protected final void handleSoftKeys() {
        if (GameHost.getInstance() != null && GameHost.getInstance().isBusy()) {
            return;
        }
        if (this.currentMenu() == 43 && this.getState() == 14) {
            if (!this.isRevealPhase() && !this.isEndPhase()) {
                if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
                    // While the slider is being edited soft right sends the amount, matching label
                    // 36 drawn by drawSideMenu.
                    if (!this.sideMenuOpen && this.isSubSelectActive()) {
                        this.sendBet(this.amountValue);
                    } else {
                        this.cursorIndex = 0;
                        this.sideMenuOpen = !this.sideMenuOpen;
                    }
                } else if (this.isKeyPressed(KEY_SOFT_LEFT) && Creature.getLocal() != null
                        && Creature.getLocal().getStatus() == 8 && this.session != null
                        && this.session.isTournament() && this.session.isWaiting()) {
                    this.cursorIndex = 0;
                    this.sideMenuOpen = false;
                    this.session.fastForwardHand();
                }
            } else if (this.isKeyPressed(KEY_SOFT_LEFT)) {
                if (this.isRevealPhase()) {
                    this.finishHand();
                }
            } else if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
                this.cursorIndex = 0;
                this.sideMenuOpen = !this.sideMenuOpen;
            }
        }
        super.handleSoftKeys();
    }

    /**
     * Sets scrollTarget for a seat. Seated players get the smallest scroll that brings the seat
     * fully into view; spectators get the seat centred, limited to half of the table width beyond
     * the view.
     */
    protected final void showSeat(int slot) {
        int markX = (Assets.getWidth(11) - Assets.getWidth(165)) / 2;
        int left = this.slotX[slot] + markX;
        int slotWidth = Assets.getWidth(11) + markX * -2;
        int right = left + slotWidth;
        int width = this.getViewRect().getWidth();
        if (!this.turnState.isSpectating()) {
            if (left + this.scrollTarget < 0) {
                this.scrollTarget = -left;
                return;
            }
            if (right + this.scrollTarget > width) {
                this.scrollTarget = -(right - width);
                return;
            }
        } else {
            int overflow;
            int maxScroll = (overflow = Assets.getWidth(78) - width) < 0 ? 0 : overflow >> 1;
            int target;
            // With a 400-pixel table and a 240-pixel view the limit is 80; a seat at 300 that is
            // 40 wide asks for -(300 - 120 + 20) = -200, which is limited to -80.
            if (Math.abs(target = -(left - (width >> 1) + (slotWidth >> 1))) > maxScroll) {
                this.scrollTarget = target > 0 ? maxScroll : -maxScroll;
                return;
            }
            this.scrollTarget = target;
        }
    }

    public final void onSeatAssigned(int value) {
        // The seat value is stored as a byte option in turnState.
        this.turnState.setOption((byte) value);
    }

    /**
     * The low 10 bits pick the command and the bits above carry an argument, as built by
     * populateMenu with 0x38 | id << 10.
     */
    public final void handleCommand(int command) {
        switch (command & 0x3ff) {
            case 18: {
                // On a menu with no parent, back becomes command 63.
                if (this.parentMenuOf(this.currentMenu()) == -1) {
                    this.handleCommand(0x3f | 0 << 10);
                    return;
                }
                super.handleCommand(command);
                return;
            }
            case 44:
                this.openTextInput(0);
                return;
            case 45: {
                // On menu 47, when its first field shows text 353, the text screen opens in mode 3
                // instead of submitting.
                if (this.currentMenu() == 47 && ResourceUtil.getText(this.getMenuRoot().getChild(1).getChild(0).getTextId())
                        .equals(ResourceUtil.getText(353))) {
                    this.openTextInput(3);
                    return;
                }
                this.session.getLobby().submitForm();
                return;
            }
            case 55: {
                // Mode 2 remembers the menu to return to from the argument.
                this.returnMenuId = command >> 10;
                this.openTextInput(2);
                return;
            }
            case 56: {
                int target = command >> 10;
                // An argument of 0 means no target, stored as -1.
                this.messageTarget = target != 0 ? target : -1;
                ResourceUtil.setText(184, "");
                this.openMenu(49);
                return;
            }
            case 57: {
                // What the entered text does depends on screenMode: 3 puts it in the form's first
                // field and submits the form, 0 goes back to screen 47 and puts it in that field,
                // 2 runs command 50, and 1 sends a chat, a tell or a private message chosen by
                // actionState.
                this.toggleFlag = false;
                this.isTextDirty = false;
                if (this.screenMode == 3) {
                    this.setFieldValue(0, ResourceUtil.getText(163));
                    this.handleCommand(45);
                    return;
                }
                if (this.screenMode == 0) {
                    this.openMenu(47);
                    this.setFieldValue(0, ResourceUtil.getText(163));
                    return;
                }
                if (this.screenMode == 2) {
                    this.handleCommand(50);
                    return;
                }
                if (this.screenMode == 1) {
                    String s;
                    if ((s = ResourceUtil.getText(163)) != null && s.length() > 0) {
                        int target = this.actionState != 1 ? this.messageTarget : -1;
                        GameHost host;
                        if ((host = GameHost.getInstance()) != null) {
                            if (this.actionState == 1) {
                                host.getLobby().sendChat(s);
                            } else if (this.actionState == 2) {
                                host.getLobby().sendTell(target, s);
                            } else {
                                host.getLobby().sendPrivateMessage(this.getBuddyList().getName(target), s);
                            }
                            ResourceUtil.setText(163, "");
                        }
                    }
                    return;
                }
                break;
            }
            // Cancel returns to the screen that opened the text input: menu 47 for modes 0 and 3,
            // returnMenuId for mode 2, menu 49 for mode 1.
            case 58:
                if (this.screenMode != 0 && this.screenMode != 3) {
                    if (this.screenMode == 2) {
                        this.openMenu(this.returnMenuId);
                        return;
                    }
                    if (this.screenMode == 1) {
                        this.openMenu(49);
                        return;
                    }
                    break;
                }
                this.openMenu(47);
                return;
            case 59:
                this.openTextInput(1);
                return;
            case 60:
                // After a side menu action the table menu is reopened and state 14 restored;
                // otherwise menu 34 opens.
                if (this.actionState != 0) {
                    this.openMenu(43);
                    if (this.getState() != 14) {
                        this.setScreenState(14);
                        return;
                    }
                    break;
                }
                this.openMenu(34);
                return;
            case 61:
                this.openMenu(50);
                return;
            case 62:
                // Runs the command stored on the focused item, which must exist.
                this.handleCommand(this.getFocusedItem().getCommand());
                return;
            default:
                super.handleCommand(command);
                break;
        }
    }

    public final void onShow() {
        super.onShow();
        // Returning to any screen but 49 marks needsRefresh.
        if (this.currentMenu() != 49) {
            this.needsRefresh = true;
        }
    }

    /**
     * Draws the chat log inside tile 125 just below node 18, with an 8-pixel inner margin.
     */
    public final void paintTitleBar(Canvas out) {
        Rect titleRect = this.getMenuRoot().findById(18).getRect();
        UiNode body = this.getMenuRoot().findById(58);
        int top = titleRect.bottom + body.getMarginY();
        int height = Assets.getHeight(125);
        int width = Assets.getWidth(125);
        int x = (this.getViewRect().getWidth() - width) / 2;
        int y = top + (height - height) / 2;
        out.drawTile(125, x, y);
        out.saveClip();
        out.setClip(x + 8, y + 8, width - 16, height - 16);
        this.drawChatLog(out, x, y, width, height, 8, 8, -256, -1, 1);
        out.restoreClip();
    }

    private int slideDistance() {
        // Slide distance is the view width plus 20, in 1/1024 pixels: a 240-pixel view gives 260
        // << 10 = 266240.
        return this.getViewRect().getWidth() + 20 << 10;
    }

    /**
     * Records the direction and the image leaving, then starts the slide at full distance after
     * the base class moves focus.
     */
    protected final void onPageChanged(int direction, int count) {
        this.scrollUp = direction > 0;
        this.scrollLastIndex = this.getFocusIndex();
        super.onPageChanged(direction, count);
        this.scrollVelocity = this.slideDistance();
    }

    /**
     * Draws the table selection page: the compact table and theme image between nodes 18 and 20, a
     * tier image by tabIndex, twelve looping animations of image 4 and the hint.
     */
    public final void paintRow(Canvas out, UiNode node) {
        if (node == null) {
            return;
        }
        int width = this.getViewRect().getWidth();
        int centerX = width >> 1;
        int top = node.getParent().findById(18).getRect().bottom;
        int areaHeight = node.getParent().findById(20).getRect().top - top;
        out.saveClip();
        out.setClip(0, top, width, areaHeight);
        this.drawTable(out, true);
        out.drawImage(GameScreen.getTableValue(this.tabIndex), centerX, top + (areaHeight >> 4), 17);
        out.restoreClip();
        int height = this.getViewRect().getHeight();
        // Tabs 0 and 1 show image 157, 2 and 3 image 158, 4 and 5 image 159, 6 image 160.
        out.drawImage(this.tabIndex < 2 ? 157 : this.tabIndex < 4 ? 158 : this.tabIndex < 6 ? 159 : 160, centerX,
                this.contentY + (height - this.contentY >> 1) - ResourceUtil.lineHeight(out.getFont()), 3);
        int ticks = this.tickCount();
        for (int i = 0; i < 12; i++) {
            int base = i << 2;
            if (this.animTimers[base] > 0) {
                // An animation's start tick is taken on its first draw.
                if (this.animTimers[base + 2] == 0) {
                    this.animTimers[base + 2] = ticks;
                }
                int frame = (ticks - this.animTimers[base + 2]) / this.animTimers[base + 3];
                int frames = Assets.getFrameCount(4);
                // Frames play forward then backward: with 4 frames, steps 0 to 3 show frames 0 to
                // 3 and steps 4 to 7 show 3 to 0, then the slot goes idle.
                if (frame < frames << 1) {
                    if (frame > frames - 1) {
                        frame = (frames << 1) - 1 - frame;
                    }
                    out.drawFrame(4, this.animTimers[base], this.animTimers[base + 1], frame);
                } else {
                    this.animTimers[base] = 0;
                    this.animTimers[base + 2] = 0;
                }
            } else {
                // An idle slot picks a random place inside the table area, so it plays again from
                // the next call.
                this.animTimers[base] = MathUtil.random(width - Assets.frameWidth(4));
                this.animTimers[base + 1] = MathUtil.randomRange(this.contentY,
                        top + areaHeight - Assets.frameHeight(4));
            }
        }
        if (this.scrollAmount > 0 || this.hintTargetHeight > 0) {
            this.drawHint(out);
        }
    }

    /**
     * Draws the selected page image sliding in with the previous one sliding out, side arrows and
     * the caption or tournament lines; it also decays scrollVelocity each time it runs.
     */
    public final void paintRowOverlay(Canvas out, UiNode node) {
        if (node != null && node.getChildCount() > 0) {
            int count = node.getChildCount();
            if (node != null && count > 0) {
                boolean hasLevel;
                int level = (hasLevel = this.session.getTournament().hasLevel()) ? this.session.getTournament().getLevel() : -1;
                int width = this.getViewRect().getWidth();
                int right = width;
                int textWidth = width - 4;
                int top = node.getParent().findById(18).getRect().bottom;
                int areaHeight = node.getParent().findById(20).getRect().top - top;
                if (this.scrollVelocity != 0 && this.scrollVelocity > 0) {
                    int step;
                    // The slide shrinks by a quarter each call but at least 2048, two pixels, so
                    // it always ends.
                    if ((step = this.scrollVelocity >> 2) < 2048) {
                        step = 2048;
                    }
                    this.scrollVelocity -= step;
                    if (this.scrollVelocity < 0) {
                        this.scrollVelocity = 0;
                    }
                }
                int centerX = width >> 1;
                int index;
                ListItem item;
                if ((index = this.getFocusIndex()) > -1 && index < count && node != null
                        && (item = (ListItem) node.getChild(index)) != null) {
                    String value = item.getValue();
                    int labelHeight = Assets.getHeight(152);
                    int image = GameScreen.getTableValue(index);
                    int previousImage = GameScreen.getTableValue(this.scrollLastIndex);
                    int imageHeight;
                    int blockHeight = (imageHeight = Assets.getHeight(image)) + 6 + labelHeight;
                    int imageY;
                    int labelY = (imageY = top + (areaHeight - blockHeight >> 1)) + blockHeight - labelHeight;
                    if (!hasLevel && !GameScreen.isDemoMode()) {
                        int arrowY = imageY + (imageHeight >> 1);
                        int arrowWidth = Assets.getWidth(10);
                        // Arrows use their end images at the first and last page; they are hidden
                        // with a tournament level or in demo mode.
                        out.drawImage(index == 0 ? 23 : 10, 0 + (arrowWidth >> 1), arrowY, 3);
                        out.drawImage(index == count - 1 ? 89 : 123, right - (arrowWidth >> 1), arrowY, 3);
                    }
                    int distance = this.slideDistance();
                    // When scrolling up the new image starts a full distance to the right and the
                    // previous one starts centred, and they move together until the new one is
                    // centred.
                    int offset = this.scrollUp ? this.scrollVelocity >> 10 : -(this.scrollVelocity >> 10);
                    out.drawImage(previousImage, centerX - (this.scrollUp ? distance - this.scrollVelocity >> 10
                            : -(distance - this.scrollVelocity) >> 10), imageY, 17);
                    out.drawImage(image, centerX + offset, imageY, 17);
                    out.drawImage(152, centerX, labelY, 17);
                    if (!hasLevel) {
                        ResourceUtil.setText(182, value);
                        GameScreen.drawScrollingText(3, out, 182, node.getFontId(), centerX, labelY + (labelHeight >> 1), 3,
                                textWidth, true);
                        return;
                    }
                    // With a tournament level three lines are centred in the label: text 149, the
                    // level's name from table 188 and the item's value.
                    int lineHeight = ResourceUtil.lineHeight(out.getFont()) + 2;
                    int textY = labelY + (labelHeight - (lineHeight * 3 - 2)) / 2;
                    ResourceUtil.setText(182, ResourceUtil.getText(149));
                    GameScreen.drawScrollingText(3, out, 182, node.getFontId(), centerX, textY, 17, textWidth, true);
                    ResourceUtil.setText(182, ResourceUtil.getText(Assets.getCell(188, level, 0)));
                    GameScreen.drawScrollingText(3, out, 182, node.getFontId(), centerX, textY + lineHeight, 17, textWidth, true);
                    ResourceUtil.setText(182, value);
                    GameScreen.drawScrollingText(3, out, 182, node.getFontId(), centerX, textY + (lineHeight << 1), 17,
                            textWidth, true);
                }
            }
        }
    }

    /**
     * Four entries normally, two in a tournament and one while choosing a seat, which overrides
     * the others.
     */
    private int menuEntryCount() {
        boolean tournament = this.session.isTournament();
        boolean spectator = this.isTurnPending();
        boolean choosingSeat = this.turnState.isSpectating();
        int count = 4;
        if (spectator) {
            count = 4;
        }
        if (tournament) {
            count = 2;
        }
        if (choosingSeat) {
            count = 1;
        }
        return count;
    }

    /**
     * Sets up text 162 as the prompt and text 163 as the editable text for a mode, with its length
     * limit: 20 for mode 2, 15 for mode 1, 12 for modes 0 and 3.
     */
    private void openTextInput(int screenMode) {
        this.screenMode = screenMode;
        if (this.screenMode != 0 && this.screenMode != 3) {
            if (this.screenMode == 2) {
                this.modeTimeout = 20;
                // Mode 2 starts from the value of node 54 and pushes screen 48 over the current
                // menu.
                ListItem field = (ListItem) this.getMenuRoot().findById(54);
                String s = "";
                if (field != null && field.getValue() != null) {
                    s = field.getValue();
                }
                ResourceUtil.setText(162, ResourceUtil.getText(219));
                ResourceUtil.setText(163, s);
                this.pushMenu(48);
                return;
            }
            // Mode 1 opens no screen here; its callers are already on or going to screen 49.
            if (this.screenMode == 1) {
                this.modeTimeout = 15;
                ResourceUtil.setText(162, ResourceUtil.getText(219));
                ResourceUtil.setText(163, "");
            }
            return;
        }
        this.modeTimeout = 12;
        // Modes 0 and 3 read the lobby form: its title (text 373 in mode 3) and the first field's
        // default value.
        Hashtable form = this.session.getLobby().getForm();
        String title = (String) form.get("form_title");
        if (this.screenMode == 3) {
            title = ResourceUtil.getText(373);
        }
        Vector fields = (Vector) form.get("form_fields");
        Hashtable field = (Hashtable) fields.elementAt(0);
        String value;
        if ((value = (String) field.get("$default")) == null) {
            value = "";
        }
        ResourceUtil.setText(162, title);
        ResourceUtil.setText(163, value);
        this.openMenu(48);
    }

    public final void onServerEvent(GameEvent event) {
        // Event type 31 cancels a deferred onRecordsLoaded.
        if (event.getType() == 31) {
            this.recordsLoadDeferred = false;
        }
        super.onServerEvent(event);
    }

    protected final void setTurnPhase(int phase) {
        // Leaving phase 0 while idle hint 205 shows slides it away; any other change offers the
        // idle hint, which appears only for phase 0.
        if (this.turnState.getPhase() == 0 && phase != 0 && this.hintTextId == 205) {
            this.hintTargetHeight = 0;
        } else {
            this.showIdleHint(phase);
        }
        super.setTurnPhase(phase);
    }

    /**
     * Moves scrollX a third of the way to scrollTarget, at least one pixel: from 0 toward 30 it
     * goes 10, 16, 20 and so on until it arrives.
     */
    private void updateScroll() {
        // Scrolling is held while the host is connecting.
        if (this.session == null || !this.session.isReconnecting()) {
            int current = this.scrollX;
            int target = this.scrollTarget;
            if (current != target) {
                int step;
                if ((step = (target - current) / 3) != 0) {
                    current += step;
                } else {
                    current += target > current ? 1 : -1;
                }
            }
            this.scrollX = current;
        }
    }

    // Moves value a fraction (1 / 2^shift) of the way to target, in 1/256 steps, rounded toward
    // the target so that it arrives from either side
    private static int approach(int value, int target, int shift) {
        int scaled = value << 8;
        int scaledTarget = target << 8;
        int dif;
        if (scaled != scaledTarget && (dif = scaledTarget - scaled >> shift) != 0) {
            scaled += dif;
        }

        // The 255 rounds up when rising: 99 toward 100 with shift 2 gives 25344 + 64 + 255 =
        // 25663, which is 100, and 1 toward 0 gives 192, which is 0.
        return scaled + (scaled < scaledTarget ? 255 : 0) >> 8;
    }

    /**
     * Ends an animation: a type 3 animation clears that seat's hole cards, the shared offsets 16
     * to 19 are zeroed, and a deferred record load runs.
     */
    public final void onKeyTimerCleared(int seat, int type) {
        this.pressTime = 0L;
        Creature player;
        if (type == 3 && (player = Creature.getAtSeat(seat)) != null) {
            player.setHoleCard(0, (byte) 0);
            player.setHoleCard(1, (byte) 0);
        }

        this.offsetBuffer[19] = 0;
        this.offsetBuffer[18] = 0;
        this.offsetBuffer[17] = 0;
        this.offsetBuffer[16] = 0;
        // An onRecordsLoaded that was put off while an animation ran (see onRecordsLoaded) is run now.
        if (this.recordsLoadDeferred) {
            this.onRecordsLoaded();
        }
    }

    /**
     * Finishes any running animation at round end so its end effects run.
     */
    public final void onRoundEnd() {
        if (this.hasPendingSelect()) {
            this.clearKeyTimer(this.lastKeyCode, this.pendingSelect);
        }
    }

    public final void startKeyTimer(int seat, int type, long amount, long turnTime) {
        // A new animation first ends the running one, so its onKeyTimerCleared work is not lost.
        if (this.pendingSelect != 0) {
            this.clearKeyTimer(this.lastKeyCode, this.pendingSelect);
        }

        super.startKeyTimer(seat, type, amount, turnTime);
    }

    /**
     * Starts an animation: clears shared offsets, plays its cue, scrolls to the seat for types 3
     * to 8, saves the moving amount for chip types and the local cards for type 3.
     */
    public final void onKeyTimerStarted(int seat, int type) {
        this.pressTime = this.currentTime();
        this.playActionCue(type, seat);
        this.offsetBuffer[18] = 0;
        this.offsetBuffer[19] = 0;
        this.offsetBuffer[17] = 0;
        this.offsetBuffer[16] = 0;
        if (type == 3 || type == 4
                || type == 5 || type == 6
                || type == 7 || type == 8) {
            this.holdStartTime = System.currentTimeMillis();
            this.showSeat(seat);
        }

        if (type != 1 && type != 2 && type != 5 && type != 6 && type != 7) {
            if (type == 3 && Creature.getLocal() != null
                    && seat == Creature.getLocal().getSeat()
                    && Creature.getLocal().getHoleCards() != null) {
                byte[] holeCards = Creature.getLocal().getHoleCards();
                // Both cards are masked to 0..255 so a negative byte does not spread into the high
                // bits.
                this.foldedCards = ((holeCards[0] & 0xff) << 8) + (holeCards[1] & 0xff);
            }
            return;
        }
        // Chip types 1, 2, 5, 6 and 7 store lastKeyTime as the amount flying to the pot.
        this.lastAmount = this.lastKeyTime;
    }

    /**
     * Advances the running animation by pendingSelect type and ends it through clearKeyTimer when
     * done.
     */
    public final void updateAnimation() {
        long now = this.currentTime();
        switch (this.pendingSelect) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7: {
                int startX = this.betX(this.lastKeyCode);
                int startY = this.betY(this.lastKeyCode);
                int targetX = potX();
                int targetY = potY();
                int x = startX + this.offsetBuffer[18];
                int y;
                // Chip types move the bet stack toward the pot with lerpValue and end once both
                // coordinates arrive.
                if ((y = startY + this.offsetBuffer[19]) == targetY && x == targetX) {
                    this.clearKeyTimer(this.lastKeyCode, this.pendingSelect);
                    return;
                }

                if (y != targetY) {
                    this.offsetBuffer[19] = GameScreen.lerpValue(y, targetY, 300) - startY;
                }

                if (x != targetX) {
                    this.offsetBuffer[18] = GameScreen.lerpValue(x, targetX, 300) - startX;
                }
                break;
            }
            case 3: {
                // Type 3 sends the seat's cards to the bottom centre below the screen; x follows y
                // in proportion so they travel in a straight line, ending when y arrives.
                int targetX = this.getViewRect().getWidth() - gapSize() >> 1;
                int targetY = this.getScreenHeight() + 10;
                int cardX = this.slotCardX(this.lastKeyCode, false);
                int cardY = this.slotCardY(this.lastKeyCode, false);
                int x = cardX + this.offsetBuffer[16];
                int y;
                if ((y = cardY + this.offsetBuffer[17]) == targetY) {
                    this.clearKeyTimer(this.lastKeyCode, this.pendingSelect);
                    break;
                }

                if (y != targetY) {
                    this.offsetBuffer[17] = GameScreen.lerpValue(y, targetY, 300) - cardY;
                }

                if (x != targetX) {
                    this.offsetBuffer[16] = this.offsetBuffer[17] * (targetX - cardX) / (targetY - cardY);
                }
                return;
            }
            case 4:
                // Type 4 only waits 2000 from its start.
                if (now - this.pressTime >= 2000L) {
                    this.clearKeyTimer(this.lastKeyCode, this.pendingSelect);
                    return;
                }
                break;
            case 8: {
                boolean lastCardDealt = true;
                int deckX = this.tableX + (Assets.getWidth(78) - Assets.getWidth(7) >> 1);
                int deckY = this.getScreenHeight() + Assets.getHeight(7);
                // Type 8 deals in seat order starting after the dealer: with dealer 7 the order is
                // 0, 1, ... 7.
                int first = (this.turnState.getDealerSeat() + 1) % 8;

                for (int step = 0; step < 8; ++step) {
                    int seat = (step + first) % 8;
                    // A seat's card leaves step * 200 after cooldownStart, so cards leave 200
                    // apart.
                    if ((this.pendingBits & 1 << seat) != 0 && (this.doneBits & 1 << seat) == 0
                            && this.currentTime() - this.cooldownStart >= step * 200) {
                        this.doneBits |= 1 << seat;
                        this.pendingBits &= ~(1 << seat);
                    }

                    if ((this.doneBits & 1 << seat) != 0) {
                        boolean lastCard;
                        // The round just flown is the last one if every card in flight this call
                        // had one card left to deal.
                        if (!(lastCard = Creature.getAtSeat(seat) != null && Creature.getAtSeat(seat).getCardsToDeal() == 1)) {
                            lastCardDealt = false;
                        }

                        int offsetX = this.offsetBuffer[seat << 1];
                        int offsetY = this.offsetBuffer[(seat << 1) + 1];
                        // Targets are relative to scrollX so the flight path stays fixed while the
                        // table scrolls; a seat's last card aims at the raised position.
                        int targetX = this.slotCardX(seat, lastCard) - this.scrollX;
                        int targetY = this.slotCardY(seat, lastCard);
                        int y = deckY + offsetY;
                        int dx = targetX - deckX;
                        int dy = targetY - deckY;
                        if (y == targetY && offsetX == dx) {
                            this.doneBits &= ~(1 << seat);
                        } else if (y != targetY) {
                            int newY = GameScreen.lerpValue(y, targetY, 300) - deckY;
                            this.offsetBuffer[(seat << 1) + 1] = newY;
                            // x is scaled from y in proportion to keep a straight line from the
                            // deck.
                            this.offsetBuffer[seat << 1] = newY * dx / dy;
                        } else {
                            this.offsetBuffer[seat << 1] = dx;
                            this.offsetBuffer[(seat << 1) + 1] = dy;
                        }
                    }
                }

                // When all cards have landed, either dealing ends, which marks dealing done and
                // clears every remaining count, or the next round starts with one card fewer to
                // deal and new launch times.
                if (this.doneBits == 0) {
                    if (lastCardDealt) {
                        this.clearKeyTimer(this.lastKeyCode, this.pendingSelect);
                        this.isBannerShown = true;

                        for (int step = 0; step < 8; ++step) {
                            Creature player;
                            if ((player = Creature.getAtSeat((first + step) % 8)) != null
                                    && player.isSeated() && player.getCardsToDeal() > 0) {
                                player.setCardsToDeal(0);
                            }
                        }
                        break;
                    }

                    for (int step = 0; step < 8; ++step) {
                        int seat = (first + step) % 8;
                        Creature player;
                        if ((player = Creature.getAtSeat(seat)) != null
                                && player.isSeated() && player.getCardsToDeal() > 0) {
                            player.setCardsToDeal(player.getCardsToDeal() - 1);
                            this.pendingBits |= 1 << seat;
                        }

                        this.offsetBuffer[seat << 1] = 0;
                        this.offsetBuffer[(seat << 1) + 1] = 0;
                    }

                    this.cooldownStart = this.currentTime();
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Sets up a deal: seats with cards to deal are marked, and a type 8 animation starts from the
     * first of them; with none, dealing is marked done.
     */
    protected final void onTableUpdate(int ox) {
        for (int i = 0; i < 8; ++i) {
            this.offsetBuffer[i << 1] = 0;
            this.offsetBuffer[(i << 1) + 1] = 0;
            this.doneBits = 0;
            this.pendingBits = 0;
        }

        int firstSeat = -1;
        for (int i = 0; i < 8; i++) {
            Creature player;
            if ((player = Creature.getAtSeat(i)) != null && player.isSeated() && player.getCardsToDeal() > 0) {
                this.pendingBits |= 1 << i;
                if (firstSeat < 0) {
                    firstSeat = i;
                }
            }
        }

        if (this.pendingBits > 0) {
            this.isBannerShown = false;
            this.startKeyTimer(firstSeat < 0 ? 0 : firstSeat, 8, 0L, 0L);
            return;
        }
        this.isBannerShown = true;
    }

    /**
     * Types 1, 2, 5, 6 and 7 move a bet stack to the pot.
     */
    private boolean isChipAnimation() {
        int type;
        if ((type = this.pendingSelect) != 1 && type != 2 && type != 5 && type != 6 && type != 7) {
            return false;
        }
        return true;
    }

    /**
     * Bet stacks sit just right of the card pair.
     */
    private int betX(int seat) {
        return this.scrollX + this.slotCenterX[seat] + gapSize() + 1;
    }

    private int betY(int index) {
        // Bet stacks rest at the bottom of the card pair.
        return this.contentY + slotOffsetsY[index] + Assets.getHeight(7);
    }

    /**
     * Actions and table input apply only on menu 43.
     */
    protected final boolean canShowActions() {
        if (this.currentMenu() == 43) return true;

        return false;
    }

    /**
     * Leaving from the table in state 14 opens menu 13 before the base class leaves.
     */
    public final void leaveScreen() {
        if (this.getState() == 14 && this.currentMenu() == 43) {
            this.openMenu(13);
        }

        super.leaveScreen();
    }
}
