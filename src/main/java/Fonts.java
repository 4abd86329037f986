/*
 * Keeps three fonts that are made lazily from Preferences.fontSize. reset drops them and derives
 * the line spacing, line height and page top from the new plain font.
 */
import javax.microedition.lcdui.Font;

/**
 * The fonts of forms and pages in the size that Preferences.fontSize chooses: 1 to 3 small, medium
 * and large, 4 to 6 the same in bold, 7 monospace.
 */
public final class Fonts {

    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_MEDIUM};

    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int lineSpacing = 2;
    static int screenHeight = 0;
    private static Font[] fonts = new Font[3];
    private static boolean busy = false;

    /**
     * kind 0 is the text of forms and pages, 1 the same in bold, 2 the text of input fields.
     */
    static Font get(int kind) {
        if (fonts[kind] == null) {
            // fontSize is clamped to 1..7 and made 0-based, so 0 maps to small and 9 to monospace;
            // e.g. fontSize 5 gives index 4, bold medium.
            int size = Math.max(1, Math.min(7, Preferences.fontSize)) - 1;
            // Indexes 3 to 5 are bold for every kind, kind 1 is bold at any size, and index 6 is
            // monospace.
            int style = size >= 3 && size <= 5 || kind == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            fonts[kind] = Font.getFont(size == 6 ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM, style, SIZES[size]);
        }
        return fonts[kind];
    }

    static boolean isBusy() {
        return busy;
    }

    /**
     * Drops the fonts, so that get serves them in the size of Preferences.fontSize, and sets the
     * sizes that depend on them.
     */
    static void reset() {
        // busy stays true while the fonts are being rebuilt, and isBusy reports it.
        busy = true;
        fonts = new Font[3];
        // The renderers hold fonts too, so they are dropped along with them.
        FormState.codecs = new StringCodec[6];
        // E.g. a 12-pixel font gives a spacing of 3, a line height of 15 and a top of 6.
        lineSpacing = get(0).getHeight() / 6 + 1;
        ScreenMetrics.lineHeight = get(0).getHeight() + lineSpacing;
        ScreenMetrics.top = lineSpacing * 2;
        FormState.titleFont = get(1);
        busy = false;
    }
}
