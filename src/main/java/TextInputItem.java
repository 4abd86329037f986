/*
 * A single-line text item that is measured by its font, cut to fit with an ellipsis, and painted
 * either as plain text or, for the header, as a filled bar. On the start page it also opens
 * bookmarks: activate sends a request for hint's address and opens FormState.current. init must
 * run before prepare, measure, setMaxLength or paint, since it sets the font they use.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A line of text: a label of a form, the header, or a row of the start page, where value is the
 * entry's name, key its folder, kind its kind and hint its address.
 */
public final class TextInputItem extends FormItem {

    /** The focused row of the start page. */
    static TextInputItem current = null;
    String value;
    String key;
    String hint;
    /** The kind of the entry that the row shows, 5 on a row that shows none. */
    int kind = 5;
    private final boolean bold;
    private final boolean indent;
    private int color = -1;

    TextInputItem(int x, int y, int width, int height, byte[] data, Layer layer, String key, String value, String hint, boolean bold, boolean indent) {
        super(x, y, width, height, layer, true);
        // A given value is used as is; otherwise the bytes are decoded as UTF-8, and null data
        // gives empty text.
        this.value = value != null ? value : StringCodec.decode(data);
        this.key = key;
        this.hint = hint;
        this.bold = bold;
        this.indent = indent;
    }

    /**
     * Greys the label out: its row cannot be changed.
     */
    final void resetType() {
        color = 8421504;
    }

    final void init() {
        font = Fonts.get(bold ? 1 : 0);
    }

    /**
     * Takes the width of the text.
     */
    final void prepare() {
        // An indented row reserves 12 pixels left of the text; setMaxLength and paint use the same
        // offset.
        width = font.stringWidth(value) + (indent ? 12 : 0);
    }

    /**
     * Cuts the text to max pixels, ending it in "...".
     */
    final void setMaxLength(int max) {
        if (width > max) {
            // The 12-pixel indent is taken off the space available for the text, and the width is
            // set to max afterwards.
            value = TextUtil.truncate(value, max - (indent ? 12 : 0), font, font.stringWidth("..."));
            width = max;
        }
    }

    final int measure() {
        // Two pixels over the font height leave room for the one-pixel offset that paint draws the
        // text at.
        height = font.getHeight() + 2;
        return height;
    }

    /**
     * While Display2.rowHeight is set, as for the header, the row is drawn as a bar of that height.
     */
    final void paint(Graphics g) {
        if (Display2.rowHeight > 0) {
            g.setColor(3238597);
            g.fillRect(x, y, width, Display2.rowHeight);
            g.setColor(16777215);
        } else {
            g.setColor(color >= 0 ? color : textColor());
        }
        g.setFont(font);
        g.drawString(value, x + (indent ? 12 : 0) + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A bookmark row opens its address.
     */
    final void activate() {
        // Only a row with no listener and an address sends the request.
        if (listener == null && hint != null) {
            THJava.send(THJava.currentIndex, DebugLog.requestFor(hint), 0);
            THJava.instance.openPage(FormState.current);
        }
        super.activate();
    }
}
