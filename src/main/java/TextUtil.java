/*
 * Static helpers: the clock and sleep, kilobyte formatting, line-break replacement, and measuring
 * text with either a Font or a StringCodec. truncate and wrap share one width helper, which
 * prefers the codec, then the font, then Fonts.get(0). The string form of wrap joins the lines of
 * the Vector form with tabs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text measuring, wrapping and formatting, and the clock.
 */
public final class TextUtil {

    static long now() {
        return System.currentTimeMillis();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The time of a kept page, in seconds since 1970.
     */
    static String stamp() {
        return Long.toString(now() / 1000);
    }

    /**
     * Shows a byte count in kilobytes with the given number of decimals. For example, 1536 bytes
     * with 1 decimal give "1.5".
     */
    static String format(int bytes, int decimals) {
        int scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        // Multiplying before dividing keeps the decimals: 1536 bytes with 1 decimal give 15360 /
        // 1024 = 15.
        long scaled = (long) bytes * scale / 1024;
        // Adding scale before dropping the first digit keeps leading zeros: 1075 bytes with 2
        // decimals give 104, then 104 % 100 + 100 = 104, whose digits "04" give "1.04".
        String fraction = Long.toString(scaled % scale + scale).substring(1);
        return (scaled / scale) + (decimals > 0 ? "." + fraction : "");
    }

    /**
     * Replaces each line break, CR LF, LF or CR, by the given character.
     */
    static StringBuffer replaceLineBreaks(String text, char c) {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A CR followed by LF is skipped, so the pair gives one replacement: "a\r\nb" with '|'
            // gives "a|b".
            if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                continue;
            }
            out.append(ch == '\r' || ch == '\n' ? c : ch);
        }
        return out;
    }

    static String truncate(String text, int width, StringCodec codec, int reserve) {
        return cut(text, width, null, codec, reserve);
    }

    static String truncate(String text, int width, Font font, int reserve) {
        return cut(text, width, font, null, reserve);
    }

    /**
     * Cuts text to width. With a positive reserve, the width of "...", the cut text ends in "...".
     */
    private static String cut(String text, int width, Font font, StringCodec codec, int reserve) {
        if (width(text, font, codec) <= width) {
            return text;
        }
        // Characters are dropped from the end until the rest fits in width minus the reserve; a
        // negative reserve counts as zero, and a reserve of 0 cuts without "...".
        int limit = width - Math.max(reserve, 0);
        int end = text.length();
        while (end > 0 && width(text.substring(0, end), font, codec) > limit) {
            end--;
        }
        return text.substring(0, end) + (reserve > 0 ? "..." : "");
    }

    /**
     * Wraps text at width and returns it with a tab at each break. A break at a space replaces the
     * space, so the text keeps its length; a word wider than the line is broken with a tab between.
     */
    static String wrap(String text, int width, StringCodec codec) {
        Vector lines = wrap(text, width, null, codec);
        StringBuffer out = new StringBuffer(text.length() + 8);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                out.append('\t');
            }
            out.append((String) lines.elementAt(i));
        }
        return out.toString();
    }

    /**
     * Wraps text into lines no wider than width, breaking at line breaks and tabs, else at the last
     * space that fits. codec, when given, measures instead of font.
     */
    static Vector wrap(String text, int width, Font font, StringCodec codec) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        // The loop runs one past the end with a pretend newline, so the last line is always added.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            // Newlines and tabs end a line outright, so a tab in the input acts as a line break,
            // and the tab-joined output of wrap breaks at the same places when wrapped again.
            if (c == '\n' || c == '\t') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            lineWidth += width(String.valueOf(c), font, codec);
            // i > start keeps at least one character on each line, so a character wider than width
            // still moves the loop forward.
            if (lineWidth > width && i > start) {
                // The break falls at the last space on this line, or else just before the current
                // character, and the new line is measured again from its start through i. With
                // 10-pixel characters and width 30, "ab cd" overflows at 'c' and gives "ab" and
                // "cd".
                int end = space > start ? space : i;
                lines.addElement(text.substring(start, end));
                start = space > start ? space + 1 : i;
                space = -1;
                lineWidth = width(text.substring(start, i + 1), font, codec);
            }
        }
        return lines;
    }

    private static int width(String text, Font font, StringCodec codec) {
        if (codec != null) {
            return codec.stringWidth(text);
        }
        return (font != null ? font : Fonts.get(0)).stringWidth(text);
    }
}
