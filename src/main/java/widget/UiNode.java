/*
 * Builds a tree of menu nodes from indented attribute files, lays it out and paints it. definition
 * parses a file once into rows of attribute values plus a depth and caches them by path. load
 * applies the first row to this node and creates the other nodes through createCopy, attaching
 * each by depth. Changes to text, margins, visibility or children mark the root dirty; layout
 * clears the flag, measures each node, sizes children along a row, column or overlay, and then
 * moves them into place. draw paints the placed tree, clipping and shifting scrolling containers,
 * while focus walks the tree in order to hand a focusable node to a ScreenBase.
 */
package widget;

import java.util.Hashtable;
import java.util.Vector;

import core.Assets;
import core.Command;
import core.Rect;
import core.graphics.Canvas;
import core.math.MathUtil;
import screen.ScreenBase;
import text.ResourceUtil;

// A node of a menu tree. Menus and row templates are text files under /ui: one node a line,
// indented two spaces a level, each line a list of key=value attributes (see KEYS).
public class UiNode {
    /**
     * A key's index here is also its column in a parsed row and its slot in apply's field array,
     * so all three must keep the same order; a row has one more column, which holds the depth.
     */
    private static final String[] KEYS = {"id", "kind", "type", "style", "text", "icon", "font", "cmd", "cond",
            "ena", "fill", "color", "align", "mx", "my", "border", "w", "h", "layout", "scroll", "focus", "hide", "x",
            "y", "anchor", "max"};
    /**
     * Marks a key the line did not set, so apply leaves that field as it was; a value equal to it
     * cannot be given.
     */
    private static final int UNSET = Integer.MIN_VALUE;
    // The keys that the columns of a style row set, in column order.
    private static final int[] STYLE_KEYS = {2, 1, 5, 6, 10, 11, 12, 13, 14, 16, 17, 20};
    /**
     * Asset table that style rows are read from when a definition line sets style=.
     */
    private static final int STYLE_TABLE = 196;
    /**
     * Parsed files by path, shared by all nodes and never emptied, so each file is read and parsed
     * once.
     */
    private static final Hashtable definitions = new Hashtable();

    protected int type;
    protected int padding;
    /**
     * Non-zero makes paint fill the bounds with fillColor.
     */
    protected int fillType;
    // The fill colour, or the text colour of a node without a fill.
    protected int fillColor = -1;
    protected Rect bounds = new Rect();
    /**
     * A text slot freed by destroy; -1 when there is none.
     */
    protected int fittedTextId = -1;
    /**
     * Set by layout to the node's final height minus the height of its own content.
     */
    protected int extraHeight;
    /**
     * Line table from ResourceUtil.wrapText, rebuilt on each layout.
     */
    protected short[] wrappedText;
    protected int textId = -1;
    protected int fontId;
    /**
     * When positive, text wraps to this width instead of the node's own width.
     */
    protected int maxWidth;

    private int id = -1;
    private int kind;
    private int layout;
    private int icon = -1;
    private int align;
    private int marginY;
    private int border;
    private int command;
    private int width;
    private int height;
    private int condition;
    private int enableCondition;
    private boolean enabled = true;
    private boolean visible = true;
    /**
     * -1 means focusable only with a command of its own, 1 always, 0 never (see isFocusable).
     */
    private int focusable = -1;
    private boolean hideChildren;
    private boolean scrolling;
    private int offsetX;
    private int offsetY;
    /**
     * Placement inside an overlay parent (layout 2); 0 means the child's text alignment is used.
     */
    private int anchor;
    private int scrollY;
    private int focusIndex;
    /**
     * Starts true so a new tree needs a layout; markDirty sets it on the root only.
     */
    private boolean dirty = true;
    private UiNode parent;
    /**
     * Position among the parent's children, kept current by insertChild.
     */
    private int index;
    private final Vector children = new Vector();

    public UiNode() {
    }

    /**
     * Subclasses override this so load builds child nodes of their own class.
     */
    protected UiNode createCopy() {
        return new UiNode();
    }

    // ---- tree --------------------------------------------------------------------------------

    public void addChild(UiNode child) {
        insertChild(child, children.size());
    }

    public final void insertChild(UiNode child, int pos) {
        // Positions out of range are clamped, so -1 inserts first and any large value appends.
        pos = MathUtil.clamp(pos, 0, children.size());
        children.insertElementAt(child, pos);
        child.parent = this;
        // Renumbers from pos on, since every child after the insertion point moved up one place.
        for (int i = pos; i < children.size(); i++) {
            getChild(i).index = i;
        }
        markDirty();
    }

    public final void markDirty() {
        UiNode n = this;
        // Walks to the root; the flag is set there and not on this node.
        while (n.parent != null) {
            n = n.parent;
        }
        n.dirty = true;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public UiNode getChild(int i) {
        return i < 0 || i >= children.size() ? null : (UiNode) children.elementAt(i);
    }

    public int getChildCount() {
        return children.size();
    }

    public UiNode getParent() {
        return parent;
    }

    public int getIndex() {
        return index;
    }

    public UiNode findById(int nodeId) {
        // Depth-first, so when ids repeat the first match in tree order wins.
        if (id == nodeId) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            UiNode found = getChild(i).findById(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public UiNode findByType(int nodeId, int filter) {
        return findById(nodeId);
    }

    // The first node of the subtree painted with the given type.
    public UiNode findByType(int paintType) {
        if (type == paintType) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            UiNode found = getChild(i).findByType(paintType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The first direct child of the given kind.
    public UiNode findChild(int childKind) {
        for (int i = 0; i < children.size(); i++) {
            if (getChild(i).kind == childKind) {
                return getChild(i);
            }
        }
        return null;
    }

    // ---- definitions -------------------------------------------------------------------------

    private static int[][] definition(String path) {
        // Cached rows are returned as they are and shared by every node loaded from this path.
        int[][] defs = (int[][]) definitions.get(path);
        if (defs != null) {
            return defs;
        }
        byte[] data = Assets.read(path);
        if (data == null) {
            // A missing layout file throws, unlike a missing language file in ResourceUtil.
            throw new RuntimeException("no layout " + path);
        }
        Vector lines = new Vector();
        String[] text = Assets.split(new String(data), "\n");
        for (int n = 0; n < text.length; n++) {
            String line = text[n];
            // A '#' anywhere starts a comment that runs to the end of the line.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            int depth = 0;
            // Two leading spaces make one level, so an odd count rounds down: three spaces are
            // depth 1.
            while (depth < line.length() && line.charAt(depth) == ' ') {
                depth++;
            }
            if (line.trim().length() == 0) {
                continue;
            }
            int[] def = new int[KEYS.length + 1];
            for (int k = 0; k < KEYS.length; k++) {
                def[k] = UNSET;
            }
            def[KEYS.length] = depth / 2;
            // Splitting on carriage returns too strips the ending of CRLF files.
            String[] tokens = Assets.split(line.substring(depth), " \r");
            for (int t = 0; t < tokens.length; t++) {
                String token = tokens[t];
                int eq = token.indexOf('=');
                int key = -1;
                // Keys must match exactly; a token with no '=' or with '=' first, or an unknown
                // key, fails the whole file with its path, its line index counted from 0, and the
                // token.
                for (int k = 0; eq > 0 && k < KEYS.length; k++) {
                    if (KEYS[k].equals(token.substring(0, eq))) {
                        key = k;
                    }
                }
                if (key < 0) {
                    throw new RuntimeException(path + ":" + n + ": " + token);
                }
                String value = token.substring(eq + 1);
                int colon = value.indexOf(':');
                // A value "a:b" is packed by Command.make from its two numbers; any other value is
                // one number.
                def[key] = colon > 0 ? Command.make(Assets.parseInt(value.substring(0, colon)),
                        Assets.parseInt(value.substring(colon + 1))) : Assets.parseInt(value);
            }
            lines.addElement(def);
        }
        defs = new int[lines.size()][];
        lines.copyInto(defs);
        definitions.put(path, defs);
        return defs;
    }

    // Makes this node the first node of the definition file, and creates the others under it.
    public final void load(String path) {
        int[][] defs = definition(path);
        // The first row is applied to this node itself, so the caller's object becomes the root of
        // the loaded tree.
        apply(defs[0]);
        UiNode[] stack = new UiNode[16];
        // stack[d] holds the latest node at depth d, and each row attaches to the latest node one
        // level up: rows at depths 0, 1, 2, 1 make the third a child of the second and the fourth
        // a second child of the first. Depths must stay below 16.
        stack[defs[0][KEYS.length]] = this;
        for (int i = 1; i < defs.length; i++) {
            int depth = defs[i][KEYS.length];
            UiNode node = createCopy();
            node.apply(defs[i]);
            stack[depth - 1].addChild(node);
            stack[depth] = node;
        }
    }

    private void apply(int[] def) {
        // The style is applied first, so keys on the same line override what the style row gives.
        if (def[3] != UNSET) {
            setStyle(STYLE_TABLE, def[3]);
        }
        // Starts from the current values in KEYS order; slot 3, the style, is a placeholder that
        // is not written back.
        int[] fields = {id, kind, type, 0, textId, icon, fontId, command, condition, enableCondition, fillType,
                fillColor, align, padding, marginY, border, width, height, layout, scrolling ? 1 : 0,
                focusable, hideChildren ? 1 : 0, offsetX, offsetY, anchor, maxWidth};
        for (int k = 0; k < KEYS.length; k++) {
            // Only keys set in the row overwrite; UNSET keeps the current value.
            if (def[k] != UNSET) {
                fields[k] = def[k];
            }
        }
        id = fields[0];
        kind = fields[1];
        type = fields[2];
        textId = fields[4];
        icon = fields[5];
        fontId = fields[6];
        command = fields[7];
        condition = fields[8];
        enableCondition = fields[9];
        fillType = fields[10];
        fillColor = fields[11];
        align = fields[12];
        padding = fields[13];
        marginY = fields[14];
        border = fields[15];
        width = fields[16];
        height = fields[17];
        layout = fields[18];
        // Flags are stored as numbers, and any non-zero value reads as true.
        scrolling = fields[19] != 0;
        focusable = fields[20];
        hideChildren = fields[21] != 0;
        offsetX = fields[22];
        offsetY = fields[23];
        anchor = fields[24];
        maxWidth = fields[25];
    }

    // Makes this node a row of the given width and height from row template t.
    public void build(int w, int h, int templateId) {
        // Size is set after loading, so the caller's w and h win over any w= and h= in the
        // template.
        load("/ui/t" + templateId + ".txt");
        width = w;
        height = h;
    }

    // Takes type, kind, icon, font, fill, colour, align, margins, size and focus from a style row.
    public void setStyle(int table, int row) {
        // A full row of UNSET, so apply changes only the keys the style columns set.
        int[] def = new int[KEYS.length + 1];
        for (int k = 0; k < def.length; k++) {
            def[k] = UNSET;
        }
        for (int c = 0; c < STYLE_KEYS.length; c++) {
            // Column c of the style row fills key STYLE_KEYS[c]; e.g. column 0 sets type and
            // column 4 sets fill.
            def[STYLE_KEYS[c]] = Assets.getCell(table, row, c);
        }
        apply(def);
    }

    // ---- content and appearance --------------------------------------------------------------

    public void setTextId(int id) {
        textId = id;
        markDirty();
    }

    public int getTextId() {
        return textId;
    }

    public void setIcon(int imageId) {
        icon = imageId;
    }

    public int getIconId() {
        return icon;
    }

    public int getFontId() {
        return fontId;
    }

    public int getTextAlign() {
        // 0 inherits the parent's alignment, and a root with 0 uses 20. Bit 1 centres
        // horizontally, 8 aligns right, 2 centres vertically and 32 aligns bottom.
        if (align == 0 && parent != null) {
            return parent.getTextAlign();
        }
        return align == 0 ? 20 : align;
    }

    public void setAlign(int anchor) {
        align = anchor;
    }

    public void setColor(int argb) {
        fillColor = argb;
    }

    public void setMargins(int x, int y) {
        padding = x;
        marginY = y;
        markDirty();
    }

    public int getMarginX() {
        return padding;
    }

    public int getMarginY() {
        return marginY;
    }

    public int getBorderWidth() {
        return border;
    }

    public void setEnabled(int state) {
        enabled = state != 0;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public void setFocusable(boolean f) {
        focusable = f ? 1 : 0;
    }

    // Focusable when marked so, or when it has a command of its own.
    public final boolean isFocusable() {
        // focusable 0 excludes the node even with a command, and an inherited parent command does
        // not count; hidden or disabled nodes are never focusable.
        return visible && enabled && (focusable == 1 || focusable != 0 && command != 0);
    }

    public void setCommand(int cmd) {
        command = cmd;
    }

    // The node's command, or its parent's when it has none.
    public int getCommand() {
        // Climbs the ancestors until one has a non-zero command, giving 0 if none has.
        return command != 0 || parent == null ? command : parent.getCommand();
    }

    public int getKind() {
        return kind;
    }

    public int getLayout() {
        return layout;
    }

    public final int getCondition() {
        return condition;
    }

    public final int getEnableCondition() {
        return enableCondition;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean v) {
        // Only a real change marks the tree dirty, so repeating the same value causes no relayout.
        if (v != visible) {
            visible = v;
            markDirty();
        }
    }

    // ---- focus -------------------------------------------------------------------------------

    // Collects the focusable nodes of the subtree in tree order.
    public final void collectFocusable(Vector out) {
        // A hidden node keeps its whole subtree out of focus, but a disabled node's children are
        // still collected.
        if (!visible) {
            return;
        }
        if (isFocusable()) {
            out.addElement(this);
        }
        for (int i = 0; i < children.size(); i++) {
            getChild(i).collectFocusable(out);
        }
    }

    // Focuses focusable node number index of this tree, clamped to those there are.
    public void focus(int index, ScreenBase screen) {
        Vector nodes = new Vector();
        collectFocusable(nodes);
        // With nothing focusable, the screen is told to clear its focus and focusIndex keeps its
        // old value.
        if (nodes.size() == 0) {
            screen.changeFocus(null);
            return;
        }
        // E.g. index 7 with three focusable nodes focuses the third and stores 2.
        focusIndex = MathUtil.clamp(index, 0, nodes.size() - 1);
        screen.changeFocus((UiNode) nodes.elementAt(focusIndex));
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    // ---- geometry ----------------------------------------------------------------------------

    public Rect getRect() {
        return bounds;
    }

    public Rect getClipRect() {
        return bounds;
    }

    public int getScrollX() {
        return 0;
    }

    public int getScrollY() {
        return scrollY;
    }

    public final boolean isScrolling() {
        return scrolling;
    }

    // Scrolls this container so that the node lies inside it.
    public final void scrollTo(UiNode node) {
        Rect r = node.bounds;
        // Both tests shift the node's unscrolled bounds by scrollY; the bottom is fixed first and
        // the top second, so a node taller than this container ends up aligned to its top.
        if (r.bottom + scrollY > bounds.bottom) {
            scrollY = bounds.bottom - r.bottom;
        }
        if (r.top + scrollY < bounds.top) {
            scrollY = bounds.top - r.top;
        }
    }

    private void move(int dx, int dy) {
        // Shifts the node and every descendant by the same amount; layout places children relative
        // to (0, 0) and moves them with this.
        bounds.set(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy);
        for (int i = 0; i < children.size(); i++) {
            getChild(i).move(dx, dy);
        }
    }

    // Sizes the subtree and places it at (x, y) inside availW x availH.
    public final void layout(int x, int y, int availW, int availH) {
        // Clears only this node's flag; markDirty sets the root's.
        dirty = false;
        // A positive width is fixed; otherwise the node takes all the width offered.
        int w = width > 0 ? width : availW;
        // Text wraps inside the horizontal padding, e.g. width 100 and padding 4 wrap at 92.
        int textW = (maxWidth > 0 ? maxWidth : w) - 2 * padding;
        wrappedText = textId >= 0 ? ResourceUtil.wrapText(textId, fontId, textW) : null;
        bounds.set(0, 0, 0, 0);
        // measure sets bounds to the size of the node's own icon and text, before its children
        // count.
        measure(new Rect(0, 0, w, availH));
        int contentW = bounds.getWidth();
        int contentH = bounds.getHeight();
        int innerW = w - 2 * padding;
        int innerH = (height > 0 ? height : availH) - 2 * marginY;
        int usedW = 0;
        int usedH = 0;
        int fill = 0;
        // Pass 0 lays out fixed children and counts the fillers; pass 1 splits what is left
        // equally among the fillers. A child fills when its width is negative in a row (layout 1)
        // or its height is negative in a column; overlays (layout 2) have no fillers. E.g. a
        // column with 100 inner height, fixed children of 30 and 20 and two fillers gives each
        // filler 25.
        for (int pass = 0; pass < 2; pass++) {
            int room = layout == 1 ? innerW - usedW : innerH - usedH;
            for (int i = 0; i < children.size(); i++) {
                UiNode c = getChild(i);
                if (!c.visible) {
                    continue;
                }
                boolean fills = layout == 1 ? c.width < 0 : layout != 2 && c.height < 0;
                if (pass == 0 && fills) {
                    fill++;
                    continue;
                }
                if (pass == 1 && !fills) {
                    continue;
                }
                // Fixed children in a row get the width still unused, in other layouts the whole
                // inner height; fillers get the remaining room divided by their count, never below
                // zero.
                int share = pass == 1 ? Math.max(0, room / fill) : layout == 1 ? innerW - usedW : innerH;
                if (layout == 1) {
                    c.layout(0, 0, share, innerH);
                } else {
                    // A fixed child of a scrolling column gets a height budget of 4096, so it is
                    // not squeezed to the visible area.
                    c.layout(0, 0, innerW, scrolling && !fills ? 4096 : share);
                }
                // Rows add widths and keep the tallest height, overlays keep the largest of both,
                // and columns add heights and keep the widest width.
                if (layout == 1) {
                    usedW += c.bounds.getWidth();
                    usedH = Math.max(usedH, c.bounds.getHeight());
                } else if (layout == 2) {
                    usedW = Math.max(usedW, c.bounds.getWidth());
                    usedH = Math.max(usedH, c.bounds.getHeight());
                } else {
                    usedW = Math.max(usedW, c.bounds.getWidth());
                    usedH += c.bounds.getHeight();
                }
            }
        }
        // Width is fixed if positive, all that is available if negative or when the node has
        // children, and otherwise the content width plus padding, capped at availW.
        int finalW = width > 0 ? width : width < 0 || children.size() > 0
                ? availW : Math.min(availW, Math.max(contentW, 0) + 2 * padding);
        // Height is fixed if positive and all that is available if negative; otherwise it is the
        // larger of the node's own content and its children's total, plus vertical margins. A
        // scrolling node ignores its children, so it does not grow with them.
        int finalH = height > 0 ? height : height < 0 ? availH
                : Math.max(contentH, scrolling ? 0 : usedH) + 2 * marginY;
        bounds.set(0, 0, finalW, finalH);
        extraHeight = finalH - contentH;
        // Only the two low alignment bits matter here: bit 1 centres children across a column and
        // bit 2 centres them down a row.
        int centre = getTextAlign() & 3;
        int cx = padding;
        int cy = marginY;
        for (int i = 0; i < children.size(); i++) {
            UiNode c = getChild(i);
            if (!c.visible) {
                continue;
            }
            int cw = c.bounds.getWidth();
            int ch = c.bounds.getHeight();
            if (layout == 2) {
                int a = c.anchor == 0 ? c.getTextAlign() : c.anchor;
                // Overlay children go by their anchor, or their alignment when the anchor is 0,
                // then shift by their x= and y=; e.g. anchor bit 8 in a 100-wide node with padding
                // 4 puts a 30-wide child at x 66.
                int px = (a & 1) != 0 ? (finalW - cw) / 2 : (a & 8) != 0 ? finalW - padding - cw : padding;
                int py = (a & 2) != 0 ? (finalH - ch) / 2 : (a & 32) != 0 ? finalH - marginY - ch : marginY;
                c.move(px + c.offsetX, py + c.offsetY);
            } else if (layout == 1) {
                // Row children sit side by side from the left padding, each centred vertically in
                // the inner height when bit 2 is set.
                c.move(cx, marginY + ((centre & 2) != 0 ? (innerH - ch) / 2 : 0));
                cx += cw;
            } else {
                int room = finalW - 2 * padding - cw;
                // Column children stack downwards, each centred, right-aligned (bit 8) or left at
                // the padding within the width it leaves free.
                c.move(padding + ((centre & 1) != 0 ? room / 2 : (getTextAlign() & 8) != 0 ? room : 0), cy);
                cy += ch;
            }
        }
        // Children sit relative to this node's origin until this last move shifts the whole
        // subtree to (x, y).
        move(x, y);
    }

    // ---- painting ----------------------------------------------------------------------------

    // Paints the subtree; the focused node gets its highlight first and the screen's overlay after.
    public final void draw(Canvas c, ScreenBase screen, UiNode focused) {
        if (!visible) {
            return;
        }
        boolean isFocused = this == focused;
        if (isFocused) {
            // The highlight is painted in translucent white under the node's own paint, and the
            // previous colour is restored afterwards.
            int old = c.setColor(0x40FFFFFF);
            paintHighlight(c, true, true);
            c.setColor(old);
        }
        int a = getTextAlign();
        // The text anchor follows the alignment bits: the centre, the right edge less padding or
        // the left edge plus padding, and vertically the same with marginY.
        int x = (a & 1) != 0 ? (bounds.left + bounds.right) / 2 : (a & 8) != 0 ? bounds.right - padding
                : bounds.left + padding;
        int y = (a & 2) != 0 ? (bounds.top + bounds.bottom) / 2 : (a & 32) != 0 ? bounds.bottom - marginY
                : bounds.top + marginY;
        // The focus flag is passed both as selected and as focused.
        paint(c, x, y, isFocused, isFocused);
        if (!hideChildren) {
            if (scrolling) {
                // Scrolling containers clip children to their bounds and shift them by scrollY;
                // the shift is undone before the clip is restored, so later siblings draw
                // unshifted.
                c.saveClip();
                c.clipRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
                c.translate(0, scrollY);
            }
            for (int i = 0; i < children.size(); i++) {
                getChild(i).draw(c, screen, focused);
            }
            if (scrolling) {
                c.translate(0, -scrollY);
                c.restoreClip();
            }
        }
        if (isFocused) {
            // The screen's overlay is drawn after the subtree, so it lies on top of the children.
            screen.highlightNode(c, this);
        }
    }

    protected void paint(Canvas c, int x, int y, boolean selected, boolean focused) {
        if (fillType != 0) {
            int old = c.setColor(fillColor);
            c.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            c.setColor(old);
        }
        if (icon >= 0) {
            c.drawImage(icon, bounds.left, bounds.top, 20);
        }
        if (textId >= 0) {
            // Disabled text is grey; without a fill, fillColor is the text colour, and on a fill
            // the text uses -1.
            int oldColor = c.setColor(!enabled ? 0xFF808080 : fillType == 0 ? fillColor : -1);
            int oldFont = c.getFont();
            c.setFont(fontId);
            c.drawWrapped(textId, wrappedText, x, y, getTextAlign());
            c.setFont(oldFont);
            c.setColor(oldColor);
        }
        if (border > 0) {
            // Width and height less one, so the outline stays inside the bounds.
            c.drawRect(bounds.left, bounds.top, bounds.getWidth() - 1, bounds.getHeight() - 1);
        }
    }

    protected void measure(Rect area) {
        int w = 0;
        int h = 0;
        if (icon >= 0) {
            w = Assets.getWidth(icon);
            h = Assets.getHeight(icon);
        }
        if (textId >= 0) {
            // The text width is capped at the area's width; the icon width is not.
            w = Math.max(w, Math.min(ResourceUtil.getWrappedWidth(textId, wrappedText, fontId), area.getWidth()));
            h = Math.max(h, ResourceUtil.wrappedHeight(wrappedText, fontId));
        }
        // Only right and bottom are set; layout has reset bounds to zero before calling this, so
        // they act as width and height.
        bounds.right = w;
        bounds.bottom = h;
    }

    // Highlights the node in the canvas's current colour.
    protected void paintHighlight(Canvas c, boolean selected, boolean focused) {
        // Fills with whatever colour the canvas has when called; draw sets its translucent white
        // first.
        c.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    }

    // Frees the node's fitted text and its subtree.
    public void destroy() {
        // removeText does nothing for -1 or for ids below the dynamic range, so a node with no
        // fitted text is unaffected.
        ResourceUtil.removeText(fittedTextId);
        fittedTextId = -1;
        for (int i = 0; i < children.size(); i++) {
            getChild(i).destroy();
        }
        // Only the parent link is cleared; the children stay in this node's list.
        parent = null;
    }
}
