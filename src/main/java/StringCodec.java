/*
 * Pairs static UTF-8 conversion of item text with measuring and drawing in one font. The row
 * height adds Fonts.lineSpacing, read once at construction, to the font height, and text sits half
 * of that spacing below the row's top.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Turns text into the UTF-8 bytes that items keep, and draws text in a font with a row height that
 * leaves one line spacing around it.
 */
public final class StringCodec {

    private final Font font;
    private final int leading;

    StringCodec(Font font) {
        this.font = font;
        this.leading = Fonts.lineSpacing;
    }

    static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If the runtime lacks UTF-8, the platform's default charset is used instead.
            return text.getBytes();
        }
    }

    static String decode(byte[] data) {
        // A null array reads as empty text.
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    final int getHeight() {
        return font.getHeight() + leading;
    }

    /**
     * The gap between the top of a row and the top of its text.
     */
    final int getTopOffset() {
        // Half the leading, rounded down: a leading of 5 gives an offset of 2.
        return leading >> 1;
    }

    final int charWidth(char c) {
        return font.charWidth(c);
    }

    final int charsWidth(char[] chars, int length) {
        return font.charsWidth(chars, 0, length);
    }

    final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Draws text with its top left corner at x, y.
     */
    final void drawString(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
