/*
 * A choice box that paints its selected option, shortened to fit, beside a down arrow. activate
 * steps to the next option and then lets FormItem react. The canvas lists the options instead when
 * the item has no listener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A choice among options. In a form, fire selects the next option; on a page the canvas opens the
 * list of choices.
 */
public final class ChoiceItem extends FormItem {

    Vector options = new Vector();
    int selectedIndex;
    byte kind;

    ChoiceItem(int x, int y, int width, int height, byte[] name, short selected, Layer layer, boolean enabled) {
        super(x, y, width, height, layer, enabled);
        this.selectedIndex = selected;
    }

    final int measure() {
        // The height only grows, to the font height plus 2, and never shrinks below what was
        // given.
        height = Math.max(height, font.getHeight() + 2);
        return height;
    }

    final void paint(Graphics g) {
        drawBox(g);
        // An index out of range draws no text, only the box and the arrow.
        if (selectedIndex >= 0 && selectedIndex < options.size()) {
            g.setFont(font);
            // 14 pixels are kept free for the 9-pixel arrow, which is placed at width - 10.
            g.drawString(TextUtil.truncate((String) options.elementAt(selectedIndex), width - 14, font, -1), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        Arrows.draw(g, x + width - 10, y + (height - 9) / 2, 6);
    }

    final void activate() {
        if (options.size() > 0) {
            // The index wraps around: with three options, index 2 steps to 0. An empty list leaves
            // the index as it is.
            selectedIndex = (selectedIndex + 1) % options.size();
        }
        super.activate();
    }
}
