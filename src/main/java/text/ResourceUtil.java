/*
 * Keeps display strings in slots by id and a cache of fonts, and measures and wraps those strings
 * for drawing. loadLanguage fills the slots below DYNAMIC_BASE from a language file and keeps each
 * string as both the current text and a template that setValue and setValues refill. addText hands
 * out slots from DYNAMIC_BASE up for generated strings, and removeText frees them again. The
 * measuring methods look up a text by id and a font by id, so a text must be in its slot before it
 * is measured. wrapText returns the line table that getWrappedWidth and wrappedHeight read.
 */
package text;

import javax.microedition.lcdui.Font;

import core.Assets;
import core.Engine;
import core.math.MathUtil;

// Text slots by id, and fonts by id. A language file /text/<lang>.txt holds lines "id=text";
// "\n" in a text stands for a line break, {0} and {1} mark the places a template fills.
public final class ResourceUtil {
    // Ids from here up are handed out by addText and fitText.
    private static final int DYNAMIC_BASE = 1000;

    /**
     * Slots below DYNAMIC_BASE belong to the language file; the 64 above it start the dynamic
     * range, and addText doubles the array when they run out.
     */
    private static String[] texts = new String[DYNAMIC_BASE + 64];
    /**
     * One template per language slot, so a filled text can be refilled from its pattern any number
     * of times.
     */
    private static String[] templates = new String[DYNAMIC_BASE];
    /**
     * -1 means no language is loaded yet, so the first call with any non-negative lang reads its
     * file.
     */
    private static int language = -1;
    /**
     * Filled lazily by getFont; each id's font is built once and then reused.
     */
    private static final Font[] fonts = new Font[8];

    private ResourceUtil() {
    }

    public static void loadLanguage(int lang) {
        // Asking again for the current language does nothing, so texts set or filled since it was
        // loaded stay in place.
        if (lang == language) {
            return;
        }
        byte[] bytes = Assets.read("/text/" + lang + ".txt");
        // A missing or undecodable file leaves the previous language and all its texts untouched,
        // because language is set only after decoding succeeds.
        if (bytes == null) {
            return;
        }
        String data;
        try {
            data = new String(bytes, "UTF-8");
        } catch (Exception e) {
            return;
        }
        language = lang;
        // Only language slots are cleared; dynamic slots from addText keep their texts across a
        // language change.
        for (int i = 0; i < DYNAMIC_BASE; i++) {
            texts[i] = null;
            templates[i] = null;
        }
        String[] lines = Assets.split(data, "\n");
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            int eq = line.indexOf('=');
            // Lines with no '=' or with '=' first, and lines starting with '#', are skipped.
            if (eq <= 0 || line.startsWith("#")) {
                continue;
            }
            // Keys must be numbers from 0 to DYNAMIC_BASE - 1; any other key makes parseInt or the
            // array store throw.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            String text = unescape(line.substring(eq + 1));
            // Both arrays get the same string; setValues later overwrites texts[id] but always
            // reads templates[id].
            templates[id] = text;
            texts[id] = text;
        }
    }

    private static String unescape(String s) {
        // Drops a carriage return left at the end by CRLF files; a backslash not followed by 'n'
        // is copied as it is.
        if (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static String getText(int id) {
        // Out-of-range ids give null instead of throwing, just as freed or never-set slots do.
        return id < 0 || id >= texts.length ? null : texts[id];
    }

    public static void setText(int id, String s) {
        if (id >= 0 && id < texts.length) {
            texts[id] = s;
        }
    }

    // Fills the template of the slot; the template itself is kept for the next fill.
    public static void setValue(int id, String arg) {
        setValues(id, arg, null);
    }

    public static void setValues(int id, String a, String b) {
        // Only language slots have templates, so dynamic ids are ignored here.
        if (id < 0 || id >= DYNAMIC_BASE) {
            return;
        }
        // A slot with no template is filled as if its template were "{0}", so setValue(id, "5")
        // makes the text just "5".
        String t = templates[id] == null ? "{0}" : templates[id];
        // Example: template "Lv {0}/{1}" with a "3" and b "9" gives "Lv 3/9"; with b null the
        // "{1}" stays in the text.
        texts[id] = replace(replace(t, "{0}", a), "{1}", b);
    }

    private static String replace(String s, String key, String value) {
        // Only the first occurrence of key is replaced, and a null value leaves s unchanged.
        int at = s.indexOf(key);
        if (at < 0 || value == null) {
            return s;
        }
        return s.substring(0, at) + value + s.substring(at + key.length());
    }

    public static void copyText(int dstId, int srcId) {
        // A null source text clears the destination slot.
        setText(dstId, getText(srcId));
    }

    public static int addText(String s) {
        int id = DYNAMIC_BASE;
        // Takes the first free dynamic slot, so ids freed by removeText are reused before the
        // array grows.
        while (id < texts.length && texts[id] != null) {
            id++;
        }
        // When every slot is taken, id equals the old length, which is the first new index of the
        // doubled array, e.g. 1064 after growing to 2128.
        if (id == texts.length) {
            String[] grown = new String[texts.length * 2];
            System.arraycopy(texts, 0, grown, 0, texts.length);
            texts = grown;
        }
        // A null string is stored as "" so the slot still counts as taken.
        texts[id] = s == null ? "" : s;
        return id;
    }

    // Frees a slot handed out by addText or fitText; other ids are left alone.
    public static void removeText(int id) {
        if (id >= DYNAMIC_BASE && id < texts.length) {
            texts[id] = null;
        }
    }

    // ---- fonts -------------------------------------------------------------------------------

    public static Font getFont(int id) {
        if (id < 0 || id >= fonts.length) {
            // Out-of-range ids fall back to font 0.
            id = 0;
        }
        if (fonts[id] == null) {
            // Ids 1 and 6 are small, 2 and 3 large, the rest medium; 3, 5 and 6 are bold, so id 3
            // is large bold and id 6 small bold.
            int size = id == 1 || id == 6 ? Font.SIZE_SMALL : id == 2 || id == 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            int style = id == 3 || id == 5 || id == 6 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        }
        return fonts[id];
    }

    public static int lineHeight(int font) {
        return getFont(font).getHeight();
    }

    public static int getCharWidth(char c, int font) {
        return getFont(font).charWidth(c);
    }

    public static int textWidth(int textId, int font) {
        String s = getText(textId);
        return s == null ? 0 : getFont(font).stringWidth(s);
    }

    // Width of the text from start, length characters long.
    public static int getRangeWidth(int textId, int start, int length, int font) {
        String s = getText(textId);
        if (s == null) {
            return 0;
        }
        // Start and length are clamped to the text, e.g. start 8 and length 10 on a 10-character
        // text measure 2 characters.
        start = MathUtil.clamp(start, 0, s.length());
        length = MathUtil.clamp(length, 0, s.length() - start);
        return getFont(font).substringWidth(s, start, length);
    }

    // Width of the text from index from to its end.
    public static int getSuffixWidth(int textId, int from, int font) {
        String s = getText(textId);
        // A from past the end gives a negative length, which getRangeWidth clamps to zero.
        return s == null ? 0 : getRangeWidth(textId, from, s.length() - from, font);
    }

    // Breaks the text into lines no wider than maxWidth: [lines, start0, length0, start1, ...].
    public static short[] wrapText(int textId, int font, int maxWidth) {
        String s = getText(textId);
        if (s == null) {
            // No text gives null, which wrappedHeight counts as one line and getWrappedWidth
            // measures unwrapped.
            return null;
        }
        Font f = getFont(font);
        if (Engine.getInstance() != null) {
            // no line is wider than the screen
            maxWidth = Math.min(maxWidth, Engine.getInstance().getWidth());
        }
        // Room for s.length() + 1 lines; the table is trimmed to the real count at the end.
        short[] out = new short[1 + 2 * (s.length() + 1)];
        int lines = 0;
        int start = 0;
        int len = s.length();
        // A do loop, so an empty text still yields one line of length zero.
        do {
            int end = start;
            int lastBreak = -1;
            // Grows the line one character at a time until a newline, the end, or a character that
            // would exceed maxWidth; the first character is always taken (end > start), so each
            // line advances even when one character alone is too wide.
            while (end < len && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    lastBreak = end;
                }
                if (f.substringWidth(s, start, end + 1 - start) > maxWidth && end > start) {
                    break;
                }
                end++;
            }
            int next;
            // A width cut with a space after the line's start ends at that space and skips it: for
            // "ab cd" with room for four characters the cut comes at 'd', so the lines are "ab"
            // and "cd". Otherwise the cut stays mid-word, or a newline is consumed.
            if (end < len && s.charAt(end) != '\n' && lastBreak > start) {
                end = lastBreak;
                next = lastBreak + 1;
            } else {
                next = end < len && s.charAt(end) == '\n' ? end + 1 : end;
            }
            out[1 + 2 * lines] = (short) start;
            out[2 + 2 * lines] = (short) (end - start);
            lines++;
            start = next;
        } while (start < len);
        out[0] = (short) lines;
        short[] wrap = new short[1 + 2 * lines];
        System.arraycopy(out, 0, wrap, 0, wrap.length);
        return wrap;
    }

    public static int wrappedHeight(short[] wrap, int font) {
        // Line count times the font's line height; a null table counts as one line.
        return (wrap == null ? 1 : wrap[0]) * lineHeight(font);
    }

    public static int getWrappedWidth(int textId, short[] wrap, int font) {
        if (wrap == null) {
            return textWidth(textId, font);
        }
        int max = 0;
        // Widest wrapped line, each measured from its stored start and length.
        for (int i = 0; i < wrap[0]; i++) {
            max = Math.max(max, getRangeWidth(textId, wrap[1 + 2 * i], wrap[2 + 2 * i], font));
        }
        return max;
    }

    // The same id when the text fits, else a new slot with the text shortened to fit, ending "...".
    public static int fitText(int textId, int maxWidth, int font) {
        String s = getText(textId);
        Font f = getFont(font);
        // A new slot comes from addText and stays taken until removeText frees it.
        if (s == null || f.stringWidth(s) <= maxWidth) {
            return textId;
        }
        int n = s.length();
        // Drops characters from the end until the prefix plus "..." fits; if even "..." alone is
        // too wide, n reaches 0 and the result is just "...".
        while (n > 0 && f.substringWidth(s, 0, n) + f.stringWidth("...") > maxWidth) {
            n--;
        }
        return addText(s.substring(0, n) + "...");
    }
}
