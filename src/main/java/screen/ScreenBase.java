package screen;

import java.util.Vector;

import app.page.Page;
import core.Assets;
import core.Command;
import core.Rect;
import core.Screen;
import core.graphics.Canvas;
import online.GameHost;
import sound.mmapi.Sound;
import text.ResourceUtil;
import widget.UiNode;

// The menu framework: menus built from layout data, focus and commands, timers, settings kept in
// record 0, languages and sound cues. The game's hooks are called from here.
public abstract class ScreenBase extends Screen {
    // The layout record: cell 0 names the menu table, cells 3 and 4 the size of a list row.
    private static final int LAYOUT_TABLE = 189;
    // Frames a menu takes to slide in.
    private static final int TRANSITION_FRAMES = 4;

    public static boolean introShown;

    protected Rect viewRect;
    protected int layoutTable;
    protected String[] storePrefixes = new String[1];

    private boolean started;
    private boolean integrity;
    /**
     * Index 1 is sound on (0 mutes), 2 is intro shown, 3 is the chosen language (negative means
     * none yet) and 4 is read as the language at start.
     */
    private final int[] settings = {0, 1, 0, -1, 0, 0, 0, 0};
    private int language;
    private final long[] timers = new long[4];
    /**
     * -2 marks "not set here, use the menu table". It cannot be -1, which pushMenu stores when
     * there was no menu before.
     */
    private final int[] parents = new int[128];
    private int menuId = -1;
    private int previousMenu = -1;
    private UiNode root;
    private UiNode focused;
    private int transition;
    private int loadingTick = -1;
    private Sound sound;
    private int cuesToPlay;
    private int cuesToStop;
    private int backgroundId;
    private int frameId;
    private int borderId;

    protected ScreenBase() {
        for (int i = 0; i < parents.length; i++) {
            parents[i] = -2;
        }
    }

    // ---- start and frame ---------------------------------------------------------------------

    private void init() {
        // Language 0 is loaded before the stored choice is known, then replaced once settings are
        // read.
        ResourceUtil.loadLanguage(0);
        loadSettings();
        int[] stored = Assets.loadRecord(0);
        if (stored != null) {
            // A shorter record keeps the remaining defaults; extra stored values are ignored.
            System.arraycopy(stored, 0, settings, 0, Math.min(stored.length, settings.length));
        }
        introShown = settings[2] > 0;
        // A negative stored language falls back to 0.
        language = Math.max(0, settings[4]);
        ResourceUtil.loadLanguage(language);
        integrity = verifyIntegrity();
        startGame();
    }

    protected final void step() {
        // Init runs on the first frame, not in the constructor, so the subclass is fully built
        // when its hooks run. render paints nothing until then.
        if (!started) {
            started = true;
            init();
        }
        if (transition > 0) {
            transition--;
        }
        if (root != null) {
            // Conditions are checked again every frame because settings and state can change them.
            updateVisibility(root);
            if (root.isDirty()) {
                layoutMenu();
            }
        }
        updateGame();
        onTick();
        playCues();
        if (sound != null) {
            sound.tick();
        }
    }

    protected final void render(Canvas c) {
        if (started) {
            paintScreen(c);
        }
    }

    protected boolean verifyIntegrity() {
        return true;
    }

    protected void loadSettings() {
    }

    protected void startGame() {
    }

    public void updateGame() {
    }

    public void onTick() {
    }

    public abstract void updatePlay();

    // The list data of the screen: the buddy list.
    public final Page getCurrentPage() {
        GameHost host = GameHost.getInstance();
        return host == null ? null : host.getBuddyList();
    }

    public abstract int getCaret();

    // Sets the layout table and the view rectangle.
    protected final void loadLayout() {
        layoutTable = LAYOUT_TABLE;
        viewRect = new Rect(0, 0, getScreenWidth(), getScreenHeight());
    }

    public final void setBackgroundId(int id) {
        backgroundId = id;
    }

    public final void setFrameId(int id) {
        frameId = id;
    }

    public final void setBorderId(int id) {
        borderId = id;
    }

    // ---- menus -------------------------------------------------------------------------------

    private int menuTable() {
        return Assets.layoutValue(layoutTable, 0);
    }

    public final int currentMenu() {
        return menuId;
    }

    public final int lastMenu() {
        return previousMenu;
    }

    public final UiNode getMenuRoot() {
        return root;
    }

    public final UiNode getFocusedItem() {
        return focused;
    }

    public final int parentMenuOf(int id) {
        if (id < 0 || id >= parents.length) {
            return -1;
        }
        // An override set through setParentMenu wins over column 0 of the menu table.
        return parents[id] != -2 ? parents[id] : Assets.getCell(menuTable(), id, 0);
    }

    public final void setParentMenu(int id, int parent) {
        // id must be 0 to 127.
        parents[id] = parent;
    }

    // Opens a menu on top of the current one: back returns to it. A menu pushed again over
    // itself keeps its parent.
    public final void pushMenu(int id) {
        // Pushing a menu over itself would make it its own parent, and back would loop on it.
        if (id != menuId) {
            setParentMenu(id, menuId);
        }
        openMenu(id);
    }

    // Replaces the current menu with menu id, built from /ui/<id>.txt.
    public final void openMenu(int id) {
        if (root != null) {
            root.destroy();
        }
        // The menu being left becomes lastMenu.
        previousMenu = menuId;
        menuId = id;
        // layoutMenu then gives the focus to the first focusable node.
        focused = null;
        root = createListItem();
        root.load("/ui/" + id + ".txt");
        transition = TRANSITION_FRAMES;
        populateMenu(root, id);
        populateOptions(root, id, Assets.getCell(menuTable(), id, 5));
        layoutMenu();
        // Bit 1 of column 2 marks a menu that counts as the intro. Setting 2 is saved only the
        // first time.
        if ((Assets.getCell(menuTable(), id, 2) & 1) != 0 && !introShown) {
            introShown = true;
            putSetting(2, 1);
        }
        onMenuOpened(id);
        onTransition(Assets.getCell(menuTable(), id, 1), id);
    }

    private void updateVisibility(UiNode node) {
        if (node.getCondition() != 0) {
            node.setVisible(checkCondition(node.getCondition()));
        }
        if (node.getEnableCondition() != 0) {
            node.setEnabled(checkCondition(node.getEnableCondition()) ? 1 : 0);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            updateVisibility(node.getChild(i));
        }
    }

    // Lays the current menu out again, keeping the focus on a focusable node.
    public final void layoutMenu() {
        if (root == null) {
            return;
        }
        updateVisibility(root);
        root.layout(0, 0, getScreenWidth(), getScreenHeight());
        Vector nodes = new Vector();
        root.collectFocusable(nodes);
        // When the focused node is hidden or gone after layout, the focus goes back to the first
        // focusable node.
        if (focused == null || !nodes.contains(focused)) {
            root.focus(0, this);
        } else {
            scrollToFocus();
        }
    }

    // Adds a row to the list of a container; returns the next position.
    public final int addRow(UiNode container, UiNode row, int pos) {
        findTarget(container, container).insertChild(row, pos);
        return pos + 1;
    }

    public final void changeFocus(UiNode node) {
        if (node != null) {
            mapIconFwd(node);
        }
    }

    private void scrollToFocus() {
        for (UiNode p = focused == null ? null : focused.getParent(); p != null; p = p.getParent()) {
            if (p.isScrolling()) {
                p.scrollTo(focused);
            }
        }
    }

    private void moveFocus(int step) {
        Vector nodes = new Vector();
        root.collectFocusable(nodes);
        // With no focus indexOf gives -1, so down asks for index 0.
        root.focus(nodes.indexOf(focused) + step, this);
    }

    public final void highlightNode(Canvas c, UiNode node) {
        paintNodeHighlight(c, node);
    }

    public final int getBarHeight() {
        UiNode bar = root == null ? null : findContentArea(root);
        return bar == null ? 0 : bar.getRect().getHeight();
    }

    // The generic menu step: soft keys, moving the focus, and activating the focused item. A key
    // that runs a command is used up by it.
    public void updateMenu() {
        if (root == null) {
            return;
        }
        // Keys pressed while a menu slides in go only to onIdleKey.
        if (transition > 0) {
            onIdleKey();
            return;
        }
        handleSoftKeys();
        if (isUpPressed()) {
            moveFocus(-1);
        } else if (isDownPressed()) {
            moveFocus(1);
        } else if (isFirePressed() && focused != null && focused.isEnabled()) {
            // Keys are cleared before the command runs, so a menu it opens does not see the same
            // press.
            clearKeys();
            selectItem(focused);
        }
    }

    // Runs the command of the soft-key label of the pressed side, kind 10 left or 11 right.
    protected void handleSoftKeys() {
        UiNode bar = findContentArea(root);
        UiNode key = bar == null ? null : isKeyPressed(KEY_SOFT_LEFT) ? bar.findChild(10)
                : isKeyPressed(KEY_SOFT_RIGHT) ? bar.findChild(11) : null;
        // Command 0 means the label runs nothing.
        if (key != null && key.isVisible() && key.isEnabled() && key.getCommand() != 0) {
            clearKeys();
            handleCommand(key.getCommand());
        }
    }

    protected void onIdleKey() {
    }

    public final void skipAnimation() {
        transition = 0;
    }

    public final boolean isMenuOpen() {
        return transition > 0;
    }

    // The keys of this frame are taken by the busy dialog.
    public final void updateBusy() {
        clearKeys();
    }

    public final void updateLoading() {
        Assets.loadStep(8);
        loadingTick = tickCount();
    }

    // A frame of the text entry screens outside the table.
    public final void closeTextInput() {
        updatePlay();
    }

    protected void selectItem(UiNode item) {
        handleCommand(item.getCommand());
    }

    public void handleCommand(int cmd) {
        int param = Command.paramOf(cmd);
        switch (Command.typeOf(cmd)) {
            case 8:
                handleCommand(10);
                break;
            case 10:
                // Param 0 or less quits instead of changing the state.
                if (param > 0) {
                    setScreenState(param);
                } else {
                    quit();
                }
                break;
            case 14:
                putSetting(1, param);
                if (sound != null) {
                    sound.setMute(param == 0);
                }
                break;
            case 15:
                setLanguage(param);
                ResourceUtil.loadLanguage(param);
                putSetting(3, param);
                reloadTexts();
                break;
            case 16:
                openMenu(param);
                break;
            case 17:
                pushMenu(param);
                break;
            case 18: {
                // A menu without a parent (negative) stays open.
                int parent = parentMenuOf(menuId);
                if (parent >= 0) {
                    openMenu(parent);
                }
                break;
            }
            case 22:
                if (root != null) {
                    root.markDirty();
                }
                break;
            default:
                break;
        }
    }

    public abstract void setScreenState(int state);

    // 4: the resources passed the integrity check; 5: no language has been chosen yet.
    public boolean checkCondition(int id) {
        if (id == 4) {
            return integrity;
        }
        if (id == 5) {
            return settings[3] < 0;
        }
        return true;
    }

    protected void reloadTexts() {
        if (root != null) {
            root.markDirty();
        }
    }

    // ---- hooks of the game -------------------------------------------------------------------

    protected abstract UiNode createListItem();

    protected abstract UiNode findContentArea(UiNode node);

    protected abstract UiNode findTarget(UiNode context, UiNode parent);

    protected void populateMenu(UiNode container, int menu) {
    }

    protected void populateOptions(UiNode container, int listType, int optionType) {
    }

    protected void onMenuOpened(int menu) {
    }

    protected void onTransition(int type, int id) {
    }

    // Gives the node the focus; the node that had it loses it.
    protected void mapIconFwd(UiNode node) {
        if (node == null || node == focused) {
            return;
        }
        UiNode old = focused;
        focused = node;
        if (old != null) {
            mapIconBack(old);
        }
        scrollToFocus();
    }

    protected void mapIconBack(UiNode node) {
        if (node == focused) {
            focused = null;
        }
    }

    protected void paintNodeHighlight(Canvas c, UiNode node) {
    }

    protected void paintProgressBar(Canvas c) {
    }

    public void leaveScreen() {
    }

    public void onFocusChange(boolean focused) {
        if (!focused) {
            leaveScreen();
            // The sound is paused when focus is lost; nothing here resumes it when focus returns.
            if (sound != null) {
                sound.pause();
            }
        }
    }

    // Paints the current menu, sliding in while it opens, and the loading bar while loading.
    public void paintScreen(Canvas c) {
        if (root != null) {
            if (root.isDirty()) {
                layoutMenu();
            }
            // The slide goes from a quarter of the width to 0. At width 240: transition 4 gives
            // 60, 3 gives 45, down to 0.
            int dx = transition * getScreenWidth() / (TRANSITION_FRAMES * 4);
            c.translate(dx, 0);
            root.draw(c, this, focused);
            c.translate(-dx, 0);
        }
        // The bar is painted only in a frame where updateLoading ran.
        if (loadingTick == tickCount()) {
            paintProgressBar(c);
        }
    }

    protected void destroy() {
        onCleanup();
    }

    protected void onCleanup() {
        if (sound != null) {
            sound.releaseChannels();
            // Cleared so a later loadSounds builds a new player.
            sound = null;
        }
    }

    // ---- timers, settings, records, language -------------------------------------------------

    public final void startTimer(int slot, int ms) {
        // Timers hold an absolute deadline. slot must be 0 to 3.
        timers[slot] = currentTime() + ms;
    }

    public final boolean isTimerDone(int slot) {
        // A timer never started has a deadline of 0 and counts as done.
        return currentTime() >= timers[slot];
    }

    public final int getSetting(int key) {
        return settings[key];
    }

    public final void putSetting(int key, int value) {
        settings[key] = value;
        // Every change writes the whole settings record at once.
        saveRecord(0, settings);
    }

    public static void saveRecord(int slot, int[] data) {
        Assets.saveRecord(slot, data);
    }

    public final void setLanguage(int id) {
        language = id;
    }

    public final int getLanguage() {
        return language;
    }

    // ---- sound -------------------------------------------------------------------------------

    // Loads the sound channels of a sound table.
    public final void loadSounds(int id) {
        if (sound == null) {
            sound = new Sound();
        }
        sound.loadChannels(id);
        // Muting follows setting 1, so a new sound table keeps the player's choice.
        sound.setMute(settings[1] == 0);
    }

    // Asks for cue n; at the end of the frame it starts, unless it is playing already.
    public void playCue(int cue) {
        // cue must be 0 to 31, one bit each.
        cuesToPlay |= 1 << cue;
        cuesToStop &= ~(1 << cue);
    }

    // Asks for cue n to stop at the end of the frame; a later ask to play it in the frame wins.
    public final void stopCue(int cue) {
        cuesToStop |= 1 << cue;
        cuesToPlay &= ~(1 << cue);
    }

    private void playCues() {
        for (int i = 0; sound != null && i < 32; i++) {
            if ((cuesToStop & 1 << i) != 0) {
                sound.stop(i);
            }
            // A cue already playing is not restarted.
            if ((cuesToPlay & 1 << i) != 0 && !sound.isPlaying(i)) {
                sound.play(i);
            }
        }
        // Requests last one frame; anything asked after this waits for the next frame.
        cuesToStop = 0;
        cuesToPlay = 0;
    }
}
