/*
 * Holds a field's bytes, its input type and the lines sent around it. measure sizes the box from
 * the row count and the font from FormState.getFont, and paint draws the decoded value clipped
 * inside the border. buildAction turns the value into a protocol line. The canvas sets the static
 * current and currentForm before a TextInput edits the field.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A text field: the address (input type 0) and search (6) fields of the start page, a name or
 * address row of a form (3), and a page's fields: text (4), password (5), several lines (7). The
 * canvas edits it with a TextInput of its input type.
 */
public final class AddressItem extends FormItem {

    /** The field being edited, and the form it is on. */
    static AddressItem current = null;
    static ItemForm currentForm = null;
    byte[] value;
    int inputType;
    /** The page action that submits the field, 0 for none. */
    int actionId;
    /** On a form, whether the row holds the address rather than the name. */
    boolean secondary = false;
    StringCodec customFont;
    /** The lines that the page sends before and after the field's text. */
    String prefix = "";
    String suffix = "";
    private final int rows;

    AddressItem(int x, int y, int width, int height, int inputType, int actionId, byte[] value, Layer layer, boolean enabled, int rows, int style, int index) {
        super(x, y, width, height, layer, enabled);
        this.inputType = inputType;
        this.actionId = actionId;
        this.value = value;
        // A row count below one still gets one row, so measure never yields a box only 4 high.
        this.rows = Math.max(rows, 1);
        font = Fonts.get(2);
        customFont = FormState.getFont(2, false);
        // The height passed to the constructor is replaced here by the height worked out from rows
        // and the font.
        measure();
    }

    final String getPrefix() {
        return prefix;
    }

    final String getSuffix() {
        return suffix;
    }

    /**
     * Returns the line that submits the item's text with an action, or "" while the page has not
     * enabled the action.
     */
    final String buildAction(int id, AddressItem item) {
        if (!Preferences.isActionEnabled(id + "")) {
            return "";
        }
        String text = StringCodec.decode(item.value);
        // The length field is the decoded text's character count in hex, and the id is in hex too:
        // id 26 and the value "hello" give "<ta,1a,5,hello>". The prefix comes from the item
        // passed in, not from this field.
        return item.getPrefix() + "<ta," + Integer.toHexString(id) + "," + Integer.toHexString(text.length()) + "," + text + ">\r\n";
    }

    /**
     * Shows the changed value.
     */
    final void update() {
        THJava.instance.getCanvas().dirty = true;
        THJava.refresh();
    }

    /**
     * Returns the stars that stand for n characters of a password.
     */
    static String mask(int n) {
        StringBuffer stars = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            stars.append('*');
        }
        return stars.toString();
    }

    /**
     * Draws text a line for each line break or tab, from y + pad.
     */
    static void drawLines(StringCodec codec, Graphics g, int x, int y, int pad, String text) {
        int top = y + pad;
        int start = 0;
        // The loop runs up to text.length() inclusive so the piece after the last break is drawn.
        // "a\tb" draws "a" and then "b" one line lower, and empty text draws one empty line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\t' || text.charAt(i) == '\n') {
                codec.drawString(g, text.substring(start, i), x + 3, top + codec.getTopOffset());
                top += codec.getHeight();
                start = i + 1;
            }
        }
    }

    final int measure() {
        // Three rows of a 12-pixel font make a box 40 high; the 4 pixels leave room for the border
        // and the 2-pixel top gap that paint uses.
        height = rows * customFont.getHeight() + 4;
        return height;
    }

    final void paint(Graphics g) {
        drawBox(g);
        String text = StringCodec.decode(value);
        // The clip is saved so that it can be restored at the end. clipRect only narrows it to the
        // inside of the border, so long text cannot spill over neighbouring items.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x + 1, y + 1, width - 2, height - 2);
        if (inputType == 7) {
            drawLines(customFont, g, x, y + 2, 0, text);
        } else {
            // A password draws one star per character, so its length stays visible but its content
            // does not.
            customFont.drawString(g, inputType == 5 ? mask(text.length()) : text, x + 3, y + 2 + customFont.getTopOffset());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
