/*
 * Base of every item laid out on a Layer: it holds the item's box, font and enabled state, leaves
 * painting to subclasses and reports activation to its OptionsListener with state 0.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An item of a form or page: its box in form coordinates, whether it reacts (actionType 1) and the
 * listener that its activation calls.
 */
public abstract class FormItem {

    int x;
    int y;
    int width;
    int height;
    byte actionType = 0;
    OptionsListener listener;
    /**
     * The font is taken when the item is made, so items made before Fonts.reset keep the old font.
     */
    Font font = Fonts.get(0);
    Layer layer;
    boolean enabled;

    FormItem(int x, int y, int width, int height, Layer layer, boolean enabled) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layer = layer;
        this.enabled = enabled;
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    /**
     * Returns the height that the layout gives the item.
     */
    int measure() {
        return height;
    }

    /**
     * Draws the item at its place in form coordinates.
     */
    abstract void paint(Graphics g);

    /**
     * Fire or a tap on the item: the subclasses make their own change first, then the listener is
     * told.
     */
    void activate() {
        // With no listener, activation does nothing beyond the subclass's own change.
        if (listener != null) {
            listener.handleEvent(this, 0);
        }
    }

    /**
     * Draws the field box of the item in the theme's colours.
     */
    final void drawBox(Graphics g) {
        // Theme 1 fills the box dark and the other themes light; the border uses the text colour,
        // so a disabled item gets a grey border.
        g.setColor(Preferences.theme == 1 ? 4210752 : 16777215);
        g.fillRect(x, y, width, height);
        g.setColor(textColor());
        // drawRect covers one pixel more in each direction than fillRect with the same size.
        g.drawRect(x, y, width, height);
    }

    /**
     * The colour of text in the theme in use, grey on a disabled item.
     */
    final int textColor() {
        return !enabled ? 8421504 : Preferences.theme == 1 ? 16777215 : 0;
    }
}
