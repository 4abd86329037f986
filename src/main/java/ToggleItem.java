/*
 * A check box drawn as a square as tall as the height given to the constructor, with a two-line
 * tick when checked and its label to the right. activate flips checked and sets pressed before the
 * FormItem handling, and getName decodes the name bytes as UTF-8.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A check box and its label. Each activation flips it and sets pressed.
 */
public final class ToggleItem extends FormItem {

    boolean checked;
    boolean pressed = false;
    private final byte[] name;
    private final String label;
    private final int box;

    ToggleItem(int x, int y, int width, int height, byte[] name, boolean checked, Layer layer, boolean enabled, String label, byte actionType) {
        super(x, y, width, height, layer, enabled);
        this.name = name;
        this.checked = checked;
        this.label = label;
        this.actionType = actionType;
        this.box = height;
        // The width covers the box, a 6-pixel gap and the label, which is where paint draws the
        // label.
        this.width = box + 6 + font.stringWidth(label);
    }

    final String getName() {
        return StringCodec.decode(name);
    }

    final int measure() {
        // The row is as tall as the box or the font, whichever is taller.
        height = Math.max(box, font.getHeight());
        return height;
    }

    final void paint(Graphics g) {
        g.setColor(textColor());
        g.drawRect(x, y, box - 1, box - 1);
        if (checked) {
            g.drawLine(x + 3, y + box / 2, x + box / 2 - 1, y + box - 4);
            g.drawLine(x + box / 2 - 1, y + box - 4, x + box - 4, y + 3);
        }
        g.setFont(font);
        g.drawString(label, x + box + 6, y, Graphics.TOP | Graphics.LEFT);
    }

    final void activate() {
        checked = !checked;
        pressed = true;
        super.activate();
    }
}
