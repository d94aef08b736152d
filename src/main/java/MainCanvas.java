import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing with MIDP system fonts in 10 font slots: 0 body text, 3 menu items, 4 numbers,
 * 6 HUD labels, 7 timer, 8/9 titles (8 is drawn over 9).
 */
abstract class MainCanvas extends Device {

    /** The default colour of each slot. */
    static int[] slotDefaults = {
            0x2B2532, 0x2B2532, 0x2B2532, 0x2B2532, 0x6A2C91,
            0x2B2532, 0x3A6EA5, 0xD9531E, 0xE8A33D, 0x2B2532
    };
    /** Colour of a highlighted slot drawn in its default colour. */
    private static final int HIGHLIGHT = 0xC0392B;
    /** Slot 0 variant -1 in its default colour: WordPuzzle's word letters, on its dark field. */
    private static final int LIGHT = 0xF2EAE2;
    /** Height of the current slot's font; never 0. */
    static int lineHeight = 12;
    /** Built fonts: slot * 2 + 1 for the highlighted variant. */
    private static Font[] fonts = new Font[20];
    private static boolean[] locked = new boolean[10];
    private static Font font;
    private static int color;

    /** Typewriter text: the text, how many characters show, milliseconds not yet used. */
    private static String typed = "";
    private static int revealed;
    private static long typeTime;
    private static boolean busy;

    /** The last word wrap: text, width and font it was made for, and its lines. */
    private static String wrapText;
    private static int wrapWidth, wrapCount;
    private static Font wrapFont;
    private static int[] lineStart = new int[16], lineEnd = new int[16];

    private static boolean highlighted(int index, int variant) {
        return variant == 1 || (index == 3 && variant == -1);
    }

    private static Font slotFont(int index, boolean highlight) {
        int key = index * 2 + (highlight ? 1 : 0);
        if (fonts[key] == null) {
            boolean small = index < 4 || index == 5;
            int style = index == 4 || index >= 7 || highlight ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            fonts[key] = Font.getFont(Font.FACE_PROPORTIONAL, style, small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        }
        return fonts[key];
    }

    /** Makes slot index the current font; value -2 is the slot's default colour. */
    static void setSlot(int index, int variant, int value) {
        boolean highlight = highlighted(index, variant);
        font = slotFont(index, highlight);
        if (value == -2) {
            value = slotDefaults[index];
        }
        color = highlight && value == slotDefaults[index] ? HIGHLIGHT : value;
        if (index == 0 && variant == -1 && value == slotDefaults[0]) {
            color = LIGHT;
        }
        lineHeight = Math.max(1, font.getHeight());
    }

    private static Font font() {
        if (font == null) {
            setSlot(0, 0, -2);
        }
        return font;
    }

    static void loadFont(int slot, int variant) {
        slotFont(slot, highlighted(slot, variant));
    }

    static void unloadFont(int slot, int variant) {
        if (!locked[slot]) {
            fonts[slot * 2 + (highlighted(slot, variant) ? 1 : 0)] = null;
        }
    }

    static void lockSlot(int slot) {
        locked[slot] = true;
    }

    static void unlockSlot(int slot) {
        locked[slot] = false;
    }

    static byte[] encodeText(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    private static String decode(byte[] b, int from, int to) {
        char[] c = new char[Math.max(0, to - from + 1)];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (b[from + i] & 0xFF);
        }
        return new String(c);
    }

    /** Width of glyphs from..to (inclusive) in the current font. */
    static int textWidth(byte[] glyphs, int from, int to) {
        return from > to ? 0 : font().stringWidth(decode(glyphs, from, to));
    }

    static int measureWidth(byte[] glyphs) {
        return textWidth(glyphs, 0, glyphs.length - 1);
    }

    static int textWidth(int textId) {
        return font().stringWidth(getText(textId));
    }

    /** Number of lines of that text wrapped to width. */
    static int fitCount(int textId, int width) {
        return wrap(getText(textId), width);
    }

    /** Draws s; anchor may hold VCENTER, 0 means TOP|LEFT. */
    static void drawString(Graphics g, String s, int x, int y, int anchor) {
        Font f = font();
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= f.getHeight() / 2;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(f);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    static void drawTextRange(Graphics g, byte[] glyphs, int x, int y, int from, int to, int anchor) {
        drawString(g, decode(glyphs, from, to), x, y, anchor);
    }

    static void drawTextId(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, getText(id), x, y, anchor);
    }

    static void drawByteText(Graphics g, byte[] glyphs, int x, int y, int anchor) {
        drawTextRange(g, glyphs, x, y, 0, glyphs.length - 1, anchor);
    }

    static void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        drawString(g, String.valueOf(n), x, y, anchor);
    }

    /**
     * Word-wraps s to width w in the current font into lineStart/lineEnd (end exclusive) and
     * returns the line count. A '\n' forces a break; a word wider than w is cut.
     */
    private static int wrap(String s, int w) {
        Font f = font();
        if (f == wrapFont && w == wrapWidth && s.equals(wrapText)) {
            return wrapCount;
        }
        int n = 0, start = 0, len = s.length();
        while (start < len) {
            int i = start, space = -1, width = 0, next;
            while (i < len && s.charAt(i) != '\n') {
                width += f.charWidth(s.charAt(i));
                if (width > w && i > start) {
                    break;
                }
                if (s.charAt(i) == ' ') {
                    space = i;
                }
                i++;
            }
            if (i < len && s.charAt(i) == '\n') {
                next = i + 1;
            } else if (i < len && (s.charAt(i) == ' ' || space > start)) {
                next = i = s.charAt(i) == ' ' ? i : space;
                while (next < len && s.charAt(next) == ' ') {
                    next++;
                }
            } else {
                next = i;
            }
            if (n == lineStart.length) {
                int[] a = new int[n * 2], b = new int[n * 2];
                System.arraycopy(lineStart, 0, a, 0, n);
                System.arraycopy(lineEnd, 0, b, 0, n);
                lineStart = a;
                lineEnd = b;
            }
            lineStart[n] = start;
            lineEnd[n++] = i;
            start = next;
        }
        wrapText = s;
        wrapWidth = w;
        wrapFont = f;
        return wrapCount = n;
    }

    /** Draws the first shown characters of s wrapped into the box; true when the last line shows. */
    private static boolean drawLines(Graphics g, String s, int shown, int x, int y, int w, int h, int scrollLine, int anchor) {
        int n = wrap(s, w);
        int rows = h / lineHeight;
        int align = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        if (align == Graphics.HCENTER) {
            x += w / 2;
        } else if (align == Graphics.RIGHT) {
            x += w;
        } else {
            align = Graphics.LEFT;
        }
        for (int i = Math.max(0, scrollLine); i < n && i < scrollLine + rows && lineStart[i] < shown; i++) {
            drawString(g, s.substring(lineStart[i], Math.min(lineEnd[i], shown)), x, y + (i - scrollLine) * lineHeight, Graphics.TOP | align);
        }
        return scrollLine + rows >= n;
    }

    /** Draws text textId wrapped to w, from line scrollLine, h / lineHeight rows. */
    static boolean drawTextBox(Graphics g, int textId, int x, int y, int w, int h, int scrollLine, int anchor) {
        String s = getText(textId);
        return drawLines(g, s, s.length(), x, y, w, h, scrollLine, anchor);
    }

    /** drawTextBox for the text given to prepareText, showing only its revealed part. */
    static boolean drawWrappedText(Graphics g, int x, int y, int w, int h, int scrollLine, int anchor) {
        return drawLines(g, typed, revealed, x, y, w, h, scrollLine, anchor);
    }

    /** Starts revealing text textId; busy until updateText has returned true. */
    static void prepareText(int textId) {
        typed = getText(textId);
        revealed = 0;
        typeTime = 0;
        busy = true;
    }

    /** Reveals about one character per 20 ms; true once all is shown. */
    static boolean updateText(long dt) {
        typeTime += dt;
        revealed = (int) Math.min(typed.length(), revealed + typeTime / 20);
        typeTime %= 20;
        if (revealed >= typed.length()) {
            busy = false;
            return true;
        }
        return false;
    }

    static boolean isTextBusy() {
        return busy;
    }

    static void finishText() {
        revealed = typed.length();
    }
}
