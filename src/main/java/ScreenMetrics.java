/**
 * Sizes the forms lay out with. Fonts.reset sets them from the font in use.
 */
public final class ScreenMetrics {

    /** The y where a form's first row starts. */
    static int top = 4;
    /** The height of one row of text. */
    static int lineHeight = 16;
}
