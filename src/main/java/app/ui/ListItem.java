/*
 * Draws and sizes one list row whose look is chosen by its type: a title with up to three value
 * lines, a text field with a caret, a selector with arrows, page labels, screen fills and wrapped
 * text. measure must run before paint for a type 8 row, since it caches the fitted-line ids and
 * the widths that paint reads and that destroy frees. Both methods share the scratch text slots
 * 181, 182 and 185 through ResourceUtil, so a slot's text lasts only until the next setText on it.
 * setContent and setValue only store strings, and nothing cached changes until measure runs again.
 */
package app.ui;

import app.page.Page;
import text.ResourceUtil;
import widget.UiNode;
import core.Engine;
import core.Command;
import core.Assets;
import core.Rect;
import core.graphics.Canvas;
import core.math.MathUtil;

/**
 * The behaviour of each row is picked by the inherited type field in both measure and paint, so a
 * type must be handled the same way in both switches.
 */
public final class ListItem extends UiNode {
    /**
     * Title of a type 8 row; it is copied into slot 181 before being measured, fitted or scrolled.
     */
    private String title;
    /**
     * For type 8, split into lines at each two-character backslash-n separator; types 14 and 15
     * draw it whole as one label.
     */
    private String value;
    /**
     * Selects image 181 instead of image 16 as the value area of a type 8 row, in both measure and
     * paint.
     */
    private boolean wide;
    private int firstLineId = -1;
    private int secondLineId = -1;
    private int thirdLineId = -1;
    /**
     * Width the title may use before it scrolls, set in measure from the screen and icon widths;
     * destroy sets it back to 0.
     */
    private int iconMaxWidth = 0;
    /**
     * Width each value line may use, set in measure and passed to the scrolling draw in paint.
     */
    private int lineMaxWidth = 0;

    /**
     * Index tables for the selector rows in paint; the slot 1, 2 and 3 rows use getSelectRow,
     * getSelectCol and getSelectPage, and type 17 uses getMenuCursor.
     */
    private static final int[] slotIconIds = {232, 233, 234};
    private static final int[] bonusIconIds = {236, 237, 238, 239, 240};
    private static final int[] rankIconIds = {244, 245, 246, 247};
    public static final int[] modeIconIds = {389, 391, 390};

    /**
     * Returns a new ListItem whose own fields start at their defaults, with the cached line ids at
     * -1.
     */
    protected final UiNode createCopy() {
        return new ListItem();
    }

    // Lines in the value are separated by a literal backslash-n sequence.
    private boolean hasMultipleLines() {
        // Because the test is > 0, a separator at index 0 does not count. For example, "a\\nb"
        // gives true, while "\\nb" and a null value give false.
        if (this.value != null && this.value.indexOf("\\n") > 0) {
            return true;
        }

        return false;
    }

    /**
     * Each case either finishes the row itself and returns, or breaks so that the base paint also
     * runs, as case 4 and the default do.
     */
    protected final void paint(Canvas canvas, int x, int y, boolean selected, boolean focused) {
        switch (this.type) {
            case 1:
                if (this.getKind() == 8 || this.getKind() == 10 || this.getKind() == 11) {
                    // Kinds 8, 10 and 11 are shifted right by the padding before the base paint
                    // draws them.
                    x += this.padding;
                    if (GameScreen.getInstance().isMenuOpen()) {
                    }
                }

                super.paint(canvas, x, y, selected, focused);
                return;
            case 4:
                // Because && binds tighter than ||, this is fillType 3, or fillType 1 together
                // with that exact fillColor. The fill covers the bounds, and the base paint then
                // draws on top of it.
                if (this.fillType == 3 || this.fillType == 1 && this.fillColor == -3373056) {
                    int oldColor = canvas.setColor(this.fillColor);
                    canvas.fillRect(this.bounds.left, this.bounds.top, this.bounds.right - this.bounds.left, this.bounds.bottom - this.bounds.top);
                    canvas.setColor(oldColor);
                }
                break;
            case 5:
            // Types 5, 6 and 7 draw nothing, and they also skip the base paint.
            case 6:
                return;
            case 7:
                return;
            case 8: {
                boolean isFocused = false;
                UiNode focusedNode;
                // When this row has focus, every string is drawn through the scrolling path at
                // full length instead of as its shortened cached form.
                if ((focusedNode = GameScreen.getInstance().getFocusedItem()) != null && focusedNode.equals(this)) {
                    isFocused = true;
                }

                int lineHeight = ResourceUtil.lineHeight(this.getFontId());
                // The width of 'W' serves as the inner margin on both sides of the title and of
                // the value lines.
                int charWidth = ResourceUtil.getCharWidth('W', this.getFontId());
                boolean multiLine = this.hasMultipleLines();
                int valueIconId = 16;
                if (this.wide) {
                    valueIconId = 181;
                }

                canvas.drawTile(this.getIconId(), this.bounds.left, this.bounds.top);
                canvas.drawImage(valueIconId, this.bounds.right, this.bounds.bottom, 40);
                int titleX = this.bounds.left + charWidth;
                // The title is centred vertically on the icon; for example, an icon 30 high puts
                // titleY at top + 15.
                int titleY = this.bounds.top + (Assets.getHeight(this.getIconId()) >> 1);
                // The focused item, or one with no cached shortened title, draws through
                // drawScrollingText with the full title; otherwise the fitted title from measure is
                // drawn.
                if (isFocused || this.fittedTextId <= -1) {
                    ResourceUtil.setText(181, this.title);
                    GameScreen.drawScrollingText(3, canvas, 181, this.getFontId(), titleX, titleY, 6, this.iconMaxWidth, true);
                } else {
                    canvas.drawText(this.fittedTextId, titleX, titleY, 6);
                }

                // The lines start one margin inside the value image, and y begins at the image's
                // vertical centre.
                int lineX = this.bounds.right - Assets.getWidth(valueIconId) + charWidth;
                int lineY = this.bounds.bottom - (Assets.getHeight(valueIconId) >> 1);
                if (multiLine) {
                    // With more than one line, the first line moves up a full line height. For
                    // example, an image 40 high with lineHeight 12 puts the lines at bottom - 32
                    // and bottom - 20.
                    lineY -= lineHeight;
                }

                int start = 0;
                int lineIndex = 0;

                // This splits exactly as measure does, so lineIndex 0, 1 and 2 match the cached
                // ids. From the fourth line on, lineTextId keeps thirdLineId.
                for (int lineTextId = this.firstLineId; start < this.value.length(); ++lineIndex) {
                    int end;
                    if ((end = this.value.indexOf("\\n", start)) < 0) {
                        end = this.value.length();
                    }

                    if (lineIndex == 1) {
                        lineTextId = this.secondLineId;
                    } else if (lineIndex == 2) {
                        lineTextId = this.thirdLineId;
                    }

                    if (!isFocused && lineTextId > -1) {
                        canvas.drawText(lineTextId, lineX, lineY, 6);
                    } else {
                        // The raw line goes into slot 182 and scrolls within lineMaxWidth, so a
                        // focused row shows the whole text.
                        ResourceUtil.setText(182, this.value.substring(start, end));
                        GameScreen.drawScrollingText(3, canvas, 182, this.getFontId(), lineX, lineY, 6, this.lineMaxWidth, true);
                    }

                    lineY += lineHeight;
                    // Adding 2 skips both separator characters. For "ab\\ncd" (length 6), the
                    // lines are "ab" (start then 4) and "cd" (start then 8), and the loop ends. An
                    // empty value draws no lines.
                    start = end + 2;
                }

                return;
            }
            case 9:
                // Types 9 and 10 hand all drawing to the screen; measure gives them zero size.
                GameScreen.getInstance().paintRowOverlay(canvas, this);
                return;
            case 10:
                GameScreen.getInstance().paintRow(canvas, this);
                return;
            case 11: {
                Rect rect = this.getRect();
                int textId;
                // With no text id, type 11 draws nothing at all, not even the cursor.
                if ((textId = this.getTextId()) >= 0) {
                    int align = this.getTextAlign();
                    int font = this.getFontId();
                    int oldFont = canvas.getFont();
                    canvas.setFont(font);
                    String text = ResourceUtil.getText(textId);
                    text.length();
                    int measuredId = textId;
                    // The field may use the width of image 28 less 32 pixels; only text wider than
                    // that is shortened.
                    int maxTextWidth = Assets.getWidth(28) - 32;
                    boolean truncated = false;
                    int caret = GameScreen.getInstance().getCaret();
                    // caretIndex is the caret's position in the text actually drawn, and it is
                    // shifted when characters are cut from the front.
                    int caretIndex = caret;
                    if (ResourceUtil.textWidth(textId, font) > maxTextWidth) {
                        // Text is too wide: shorten it around the caret and mark the cut with "..."
                        truncated = true;
                        ResourceUtil.setText(185, "...");
                        int ellipsisWidth = ResourceUtil.textWidth(185, font);
                        ResourceUtil.setText(185, text);
                        // Truncation happens in slot 185: measure "..." first, then load the full
                        // text into 185 so the trimming below measures the untruncated string.
                        int headWidth = ResourceUtil.getRangeWidth(185, 0, caret, font);
                        int tailWidth = ResourceUtil.getSuffixWidth(185, caret > 1 ? caret - 1 : 0, font);
                        int available = maxTextWidth - ellipsisWidth;
                        boolean headTooWide = headWidth >= maxTextWidth;
                        boolean tailTooWide = tailWidth >= maxTextWidth;
                        // With maxTextWidth 100 and an ellipsis 10 wide, available is 90. If the
                        // caret is at the end and headWidth is 150, only trimHead is set, so the
                        // front is cut and the caret stays visible. If both flags or neither are
                        // set, neither branch runs and slot 185 keeps the full text.
                        boolean trimHead = headTooWide || tailTooWide && headWidth >= available;
                        boolean trimTail = tailTooWide || headTooWide && tailWidth >= available;
                        int currentWidth = ResourceUtil.getSuffixWidth(185, 0, font);
                        if (trimTail && !trimHead) {
                            int count = 0;
                            // The loop leaves count one past the number of characters whose removal
                            // from the end first brought the width to available or below, so the
                            // substring keeps all but count - 1 of them.
                            for (; currentWidth > available; currentWidth = ResourceUtil.getRangeWidth(185, 0, text.length() - count++, font)) {
                            }

                            ResourceUtil.setText(185, (new StringBuffer()).append(ResourceUtil.getText(185).substring(0, text.length() - count + 1)).append("...").toString());
                        } else if (!trimTail && trimHead) {
                            int count = 0;
                            // This loop ends with count one past the characters whose removal
                            // first brought the width to available or below, and substring(count)
                            // drops count characters.
                            for (; currentWidth > available; currentWidth = ResourceUtil.getSuffixWidth(185, count++, font)) {
                            }

                            ResourceUtil.setText(185, (new StringBuffer()).append("...").append(ResourceUtil.getText(185).substring(count)).toString());
                            // The caret moves left by the characters dropped and right by the
                            // three-character "..." prefix. For example, caret 20 with count 8
                            // gives 15.
                            caretIndex = caretIndex - count + 3;
                        }

                        text = ResourceUtil.getText(185);
                        // From here on, text and measuredId refer to the shortened copy in slot
                        // 185.
                        measuredId = 185;
                    }

                    boolean canSkip = GameScreen.getInstance().canSkip();
                    boolean showCursor = !GameScreen.getInstance().canRetry();
                    int lineHeight = ResourceUtil.lineHeight(font);
                    // Because - binds before >>, this is the rect's vertical centre, lifted by
                    // half of extraHeight, or y minus half a line, whichever is lower on screen.
                    // For example, top 100, height 40, lineHeight 12 and extraHeight 4 give 112;
                    // with y = 110 the other choice is 104, so 112 is used.
                    int cursorY = Math.max(rect.top + (rect.getHeight() - lineHeight >> 1) - (this.extraHeight >> 1), y - (lineHeight >> 1));
                    int textRight = rect.right - this.padding;
                    if (truncated) {
                        // Shortened text is centred, so its right edge is the centre plus half its
                        // width. For example, left 0, right 200 and width 90 give 145.
                        textRight = rect.left + (rect.right - rect.left + ResourceUtil.textWidth(185, font) >> 1);
                    }

                    int cursorX = 0;
                    int cursorWidth = 2;
                    if (text != null && text.length() > 0) {
                        // Measures from the caret to the end of the text and subtracts that from
                        // the right edge, so the caret lies left of the trailing part. It measures
                        // measuredId, the shortened text when truncated, to which caretIndex was
                        // shifted.
                        int caretX = textRight - ResourceUtil.getRangeWidth(measuredId, caretIndex, text.length() - caretIndex, canvas.getFont());
                        if (canSkip) {
                            if (showCursor) {
                                if (caretIndex > 0) {
                                    // The cursor takes the width of the character before the
                                    // caret, then sits 1 pixel left of caretX so that it covers
                                    // that character.
                                    cursorWidth = ResourceUtil.getCharWidth(text.charAt(caretIndex - 1), font);
                                } else {
                                    cursorWidth = 2;
                                }

                                cursorX = caretX - cursorWidth - 1;
                            }
                        } else {
                            cursorX = caretX;
                        }
                    } else {
                        // With empty text, the cursor sits at the rect's left edge with the
                        // default width of 2.
                        cursorX = rect.left;
                    }

                    if (showCursor) {
                        canvas.saveClip();
                        // The clip keeps the cursor inside its own column and within the parent's
                        // scrolled view, at most as tall as image 28.
                        canvas.setClip(cursorX, this.getParent().getRect().top + this.getParent().getScrollY(), cursorWidth, Assets.getHeight(28));
                        canvas.setColor(8947848);
                        canvas.fillRect(cursorX, cursorY, cursorWidth, Math.min(lineHeight + this.extraHeight, Assets.getHeight(28)));
                        canvas.restoreClip();
                    }

                    // The label is drawn after the cursor, so glyphs appear on top of the cursor
                    // block.
                    GameScreen.drawLabel(canvas, text, x, y, align);
                    canvas.setFont(oldFont);
                }

                return;
            }
            case 12: {
                Page page = currentPage();
                String label = "";
                // The page index comes from the parent's command; a null page leaves the label
                // empty.
                int index = Command.paramOf(this.getParent().getCommand());
                if (page != null) {
                    label = page.getLabel(index);
                }

                ResourceUtil.setText(181, label);
                int font = this.getFontId();
                int oldFont = canvas.getFont();
                canvas.setFont(font);
                canvas.drawText(181, x, y, 20);
                canvas.setFont(oldFont);
                if (page != null && page.getCount(index) >= 1) {
                    // When the page has at least one entry at this index, image 47 is drawn flush
                    // with the screen's right edge.
                    canvas.drawImage(47, GameScreen.getInstance().getScreenWidth() - Assets.getWidth(47), y, 20);
                }

                return;
            }
            case 13:
                GameScreen.getInstance().paintTitleBar(canvas);
                return;
            case 14: {
                int align = this.getTextAlign();
                int font = this.getFontId();
                int oldFont = canvas.getFont();
                canvas.setFont(font);
                GameScreen.drawLabel(canvas, this.value, x, y, align);
                canvas.setFont(oldFont);
                return;
            }
            case 15: {
                int align = this.getTextAlign();
                int font = this.getFontId();
                int oldFont = canvas.getFont();
                canvas.setFont(font);
                int bottom = this.getParent().findChild(47).getRect().bottom;
                // Centres one line between the bottom of the parent's child 47 and y. For example,
                // bottom 50, y 90 and lineHeight 12 give 64.
                int textY = bottom + (y - bottom - ResourceUtil.lineHeight(font) >> 1);
                GameScreen.drawLabel(canvas, this.value, x, textY, align);
                canvas.setFont(oldFont);
                return;
            }
            case 16:
            case 17: {
                int charWidth = ResourceUtil.getCharWidth('W', this.getFontId());
                int slot = this.getIndex();
                // With fewer than four siblings, indices 0 to 2 map to slots 1 to 3, so the slot 0
                // depth row is left out.
                if (this.getParent() != null && this.getParent().getChildCount() < 4) {
                    ++slot;
                }

                int valueId = -1;
                int labelId = -1;
                if (this.type == 17) {
                    valueId = modeIconIds[GameScreen.getInstance().getMenuCursor()];
                    labelId = 393;
                } else if (slot == 1) {
                    valueId = slotIconIds[GameScreen.getInstance().getSelectRow()];
                    labelId = 231;
                } else if (slot == 2) {
                    valueId = bonusIconIds[GameScreen.getInstance().getSelectCol()];
                    labelId = 235;
                } else if (slot == 3) {
                    valueId = rankIconIds[GameScreen.getInstance().getSelectPage()];
                    labelId = 243;
                } else if (slot == 0) {
                    // Slot 0 shows the depth value itself instead of an id from a table.
                    valueId = GameScreen.getInstance().getSelectDepth();
                    labelId = 288;
                }

                canvas.drawTile(this.getIconId(), this.bounds.left, this.bounds.top);
                int valueHeight = Assets.getHeight(16);
                int valueWidth = Assets.getWidth(16);
                canvas.drawImage(16, this.bounds.right, this.bounds.bottom, 40);
                int labelX = this.bounds.left + charWidth;
                int labelY = this.bounds.top + (Assets.getHeight(this.getIconId()) >> 1);
                // The label scrolls within the icon width less a margin on each side.
                GameScreen.drawScrollingText(5, canvas, labelId, this.getFontId(), labelX, labelY, 6, Assets.getWidth(this.getIconId()) - (charWidth << 1), true);
                int valueLeft = this.bounds.right - valueWidth;
                int valueRight = Math.min(GameScreen.getInstance().getViewRect().getWidth(), this.bounds.right);
                // The value is centred between the left edge of image 16 and the row's right edge,
                // capped at the view width. For example, right 240, valueWidth 100 and a view 220
                // wide give a left of 140, a right of 220 and a centre of 180.
                int valueX = valueLeft + (valueRight - valueLeft >> 1);
                int valueY = this.bounds.bottom - (valueHeight >> 1);
                if (slot == 0) {
                    // Slot 0 shows the raw depth number as text; the other slots draw the text
                    // valueId names through slot 182.
                    GameScreen.drawLabel(canvas, (new StringBuffer()).append("").append(valueId).toString(), valueX, valueY, 3);
                } else {
                    ResourceUtil.copyText(182, valueId);
                    canvas.drawText(182, valueX, valueY, 3);
                }

                // When the icon is image 28, images 10 and 123 are drawn as the arrows; otherwise
                // images 23 and 89 are used. The arrow x positions always come from the widths of
                // images 10 and 123.
                boolean large = this.getIconId() == 28;
                int leftArrowX = valueLeft + 2 + (Assets.getWidth(10) >> 1);
                int rightArrowX = valueRight - 2 - (Assets.getWidth(123) >> 1);
                canvas.drawImage(large ? 10 : 23, leftArrowX, valueY, 3);
                canvas.drawImage(large ? 123 : 89, rightArrowX, valueY, 3);
                return;
            }
            case 18:
                Overlay.draw(canvas);
                return;
            case 20:
                return;
            case 21: {
                // Fills the whole screen with a solid colour before drawing image 102 at the
                // bounds origin, which measure sets to 0, 0.
                int oldColor = canvas.setColor(-16706784);
                canvas.fillRect(0, 0, GameScreen.getInstance().getScreenWidth(), GameScreen.getInstance().getScreenHeight());
                canvas.setColor(oldColor);
                canvas.drawImage(102, this.bounds.left, this.bounds.top, 3);
                return;
            }
            case 22: {
                y += 6;
                int textId;
                if ((textId = this.getTextId()) >= 0) {
                    int tickHeight = Assets.getHeight(137);
                    int boundsHeight = this.bounds.getHeight();
                    canvas.saveClip();
                    int clipX = this.bounds.left - 2;
                    int clipWidth = this.bounds.getWidth() + 4;
                    // The clip spans the bounds height above the shifted y, with 2 extra pixels on
                    // each side. Tiles of image 137 are stacked down through it, and the last tile
                    // is cut by the clip.
                    int clipY = y - boundsHeight - 2;
                    int clipHeight = this.bounds.getHeight() + 4;
                    int clipBottom = clipY + clipHeight;
                    canvas.setClip(clipX, clipY, clipWidth, clipHeight);

                    for (int rowY = clipY; rowY < clipBottom; rowY += tickHeight) {
                        drawProgressTick(canvas, 137, x, rowY, 17);
                    }

                    canvas.restoreClip();
                    int font = this.getFontId();
                    int oldFont = canvas.getFont();
                    canvas.setFont(font);
                    // Uses the wrapping that measure stored for this text.
                    canvas.drawWrapped(textId, this.wrappedText, x, y, this.getTextAlign());
                    canvas.setFont(oldFont);
                }

                return;
            }
            case 23: {
                int font = this.getFontId();
                int oldFont = canvas.getFont();
                canvas.setFont(font);
                canvas.drawText(this.getTextId(), x, y, 20);
                canvas.setFont(oldFont);
                return;
            }
            default:
                break;
        }

        super.paint(canvas, x, y, selected, focused);
    }

    /**
     * Draws image 137 at (x, y) with anchor 17.
     */
    private static void drawProgressTick(Canvas canvas, int imageId, int x, int y, int anchor) {
        canvas.drawImage(137, x, y, 17);
    }

    public final void destroy() {
        // Only type 8 holds line ids from fitText, so only it frees them and clears both widths
        // before the base destroy.
        if (this.type == 8) {
            ResourceUtil.removeText(this.firstLineId);
            ResourceUtil.removeText(this.secondLineId);
            ResourceUtil.removeText(this.thirdLineId);
            this.iconMaxWidth = 0;
            this.lineMaxWidth = 0;
        }

        super.destroy();
    }

    private static Page currentPage() {
        return GameScreen.getInstance().getCurrentPage();
    }

    /**
     * Sets the bounds for each type. When the guard for type 11, 14 or 22 fails, break leaves the
     * bounds unchanged and the base measure does not run.
     */
    protected final void measure(Rect area) {
        int width = area.getWidth();

        switch (this.type) {
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8: {
                int valueHeight = Assets.getHeight(16);
                int valueWidth = Assets.getWidth(16);
                if (this.wide) {
                    valueHeight = Assets.getHeight(181);
                    valueWidth = Assets.getWidth(181);
                }

                int itemWidth = Assets.getWidth(this.getIconId());
                // A type 8 row is the icon's width, and its height is the icon's height plus the
                // value image's height.
                int itemHeight = Assets.getHeight(this.getIconId()) + valueHeight;
                this.bounds.right = itemWidth;
                this.bounds.bottom = itemHeight;
                int charWidth = ResourceUtil.getCharWidth('W', this.fontId);
                ResourceUtil.setText(181, this.title);
                int titleX = this.bounds.left + charWidth;
                // The title may use the rest of the screen from its start, capped at the icon
                // width less two margins. For example, screen 240 with left 0 and charWidth 8
                // gives 232, and an icon 200 wide lowers this to 184.
                this.iconMaxWidth = GameScreen.getInstance().getScreenWidth() - titleX;
                if (this.getIconId() >= 0) {
                    this.iconMaxWidth = Math.min(this.iconMaxWidth, Assets.getWidth(this.getIconId()) - (charWidth << 1));
                }

                int fittedId;
                // fitText returns 181 when nothing changes; only a different id is cached, so
                // fittedTextId stays unset for titles that fit.
                if (ResourceUtil.textWidth(181, this.getFontId()) > this.iconMaxWidth && (fittedId = ResourceUtil.fitText(181, this.iconMaxWidth, this.fontId)) != 181) {
                    this.fittedTextId = fittedId;
                }

                int valueX = this.bounds.right + (this.getBorderWidth() << 1) - valueWidth + charWidth;
                // The value lines get the screen space right of the value area or the value image
                // width less two margins, whichever is smaller.
                this.lineMaxWidth = Math.min(GameScreen.getInstance().getScreenWidth() - valueX, valueWidth - (charWidth << 1));
                int start = 0;
                // All three ids are reset first, so a line that now fits falls back to the
                // scrolling path instead of keeping an old shortened id.
                this.firstLineId = this.secondLineId = this.thirdLineId = -1;

                for (int lineIndex = 0; start < this.value.length(); ++lineIndex) {
                    int end;
                    if ((end = this.value.indexOf("\\n", start)) < 0) {
                        end = this.value.length();
                    }

                    ResourceUtil.setText(182, this.value.substring(start, end));
                    int lineId;
                    // fitText returning 182 means the line fits. From the third line on, every
                    // shortened line lands in thirdLineId, so the last one wins.
                    if ((lineId = ResourceUtil.fitText(182, this.lineMaxWidth, this.fontId)) != 182) {
                        if (lineIndex == 0) {
                            this.firstLineId = lineId;
                        } else if (lineIndex == 1) {
                            this.secondLineId = lineId;
                        } else {
                            this.thirdLineId = lineId;
                        }
                    }

                    start = end + 2;
                }

                return;
            }
            case 9:
                this.bounds.right = 0;
                this.bounds.bottom = 0;
                return;
            case 10:
                this.bounds.right = 0;
                this.bounds.bottom = 0;
                return;
            case 11:
                if (this.textId >= 0) {
                    // The width is the text width capped at the area width less 16, and the height
                    // comes from wrappedText as it stands.
                    this.bounds.right = Math.min(ResourceUtil.textWidth(this.textId, this.fontId), width - 16);
                    this.bounds.bottom = ResourceUtil.wrappedHeight(this.wrappedText, this.fontId);
                    return;
                }
                break;
            case 12: {
                Page page = GameScreen.getInstance().getCurrentPage();
                String label = "";
                // The index is the command's parameter (command >> 10); paint decodes it from the
                // parent's command with Command.paramOf, so the two must agree.
                int index = this.getCommand() >> 10;
                if (page != null) {
                    label = page.getLabel(index);
                }

                ResourceUtil.setText(181, label);
                // Wraps the label to the full area width, then sizes the bounds from that
                // wrapping.
                this.wrappedText = ResourceUtil.wrapText(181, this.fontId, width);
                this.bounds.right = Math.min(ResourceUtil.textWidth(181, this.fontId), width);
                this.bounds.bottom = ResourceUtil.wrappedHeight(this.wrappedText, this.fontId);
                return;
            }
            case 13:
                this.bounds.right = Assets.getWidth(this.getIconId());
                this.bounds.bottom = Assets.getHeight(this.getIconId());
                return;
            case 14:
                if (this.value != null) {
                    this.bounds.right = width;
                    this.bounds.bottom = ResourceUtil.wrappedHeight(this.wrappedText, this.fontId);
                    return;
                }
                break;
            case 15:
                this.bounds.right = Assets.getWidth(101);
                this.bounds.bottom = Assets.getHeight(101);
                return;
            case 16:
            case 17:
                // The right edge is offset from left here, while the bottom is the icon height
                // plus the height of image 16.
                this.bounds.right = this.bounds.left + Assets.getWidth(this.getIconId());
                this.bounds.bottom = Assets.getHeight(this.getIconId()) + Assets.getHeight(16);
                return;
            case 18:
                // Covers the full screen from the origin.
                this.bounds.top = 0;
                this.bounds.left = 0;
                this.bounds.right = GameScreen.getInstance().getScreenWidth();
                this.bounds.bottom = GameScreen.getInstance().getScreenHeight();
                return;
            case 20:
                return;
            case 21:
                // Only the origin is reset; the size is left as it was.
                this.bounds.left = 0;
                this.bounds.top = 0;
                return;
            case 22:
                if (this.textId >= 0) {
                    // A positive maxWidth overrides the area width, and the padding is removed
                    // from both sides. For example, width 240 with padding 10 wraps at 220.
                    int availableWidth = this.maxWidth > 0 ? this.maxWidth : width;
                    int lineWidth = availableWidth - 2 * this.padding;
                    this.wrappedText = ResourceUtil.wrapText(this.textId, this.fontId, lineWidth);
                    this.bounds.right = Math.min(ResourceUtil.getWrappedWidth(this.textId, this.wrappedText, this.fontId), lineWidth);
                    this.bounds.bottom = ResourceUtil.wrappedHeight(this.wrappedText, this.fontId);
                    return;
                }
                break;
            case 23:
                this.bounds.left = 0;
                this.bounds.right = width;
                this.bounds.bottom = ResourceUtil.wrappedHeight(this.wrappedText, this.fontId);
                return;
            default:
                super.measure(area);
                break;
        }
    }

    /**
     * Only stores the strings; the fitted ids and widths stay as they were until measure runs
     * again.
     */
    public final void setContent(String title, String value, boolean wide) {
        this.title = title;
        this.value = value;
        this.wide = wide;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    protected final void paintHighlight(Canvas canvas, boolean selected, boolean focused) {
        int color = canvas.getColor();
        // The angle steps 30 per tick modulo 1024. Since + binds before << and << before |, the
        // sine term shifts 185 up or down before it becomes the top byte, and the lower 24 bits
        // are all set. The previous colour is restored after the base highlight draws.
        canvas.setColor(185 + (MathUtil.sin(30 * Engine.getInstance().tickCount() % 1024) * 70 >> 10) << 24 | 0xffffff);
        super.paintHighlight(canvas, selected, focused);
        canvas.setColor(color);
    }
}
