/*
 * Draws a labelled button. The fill and label colours switch on whether actionType is 1, and the
 * label bytes are decoded again on every paint and centred in the box.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A button.
 */
public final class ActionItem extends FormItem {

    private final byte[] label;

    ActionItem(int x, int y, int width, int height, byte[] label, Layer layer, int style) {
        super(x, y, width, height, layer, true);
        this.label = label;
    }

    final String getLabel() {
        return StringCodec.decode(label);
    }

    final void paint(Graphics g) {
        g.setColor(actionType == 1 ? 14737632 : 15790320);
        g.fillRect(x, y, width, height);
        g.setColor(textColor());
        g.drawRect(x, y, width, height);
        g.setColor(actionType == 1 ? textColor() : 8421504);
        g.setFont(font);
        // The label's top sits half the spare height below y. A box 20 high with a font 12 high
        // puts the text at y + 4.
        g.drawString(getLabel(), x + width / 2, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
