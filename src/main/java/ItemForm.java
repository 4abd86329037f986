/**
 * A form or page as the canvas shows it: its size and the layer of its items.
 */
public final class ItemForm {

    int width;
    int height;
    /**
     * Each form gets a layer of its own.
     */
    Layer body = new Layer();

    ItemForm(int width, int height) {
        this.width = width;
        this.height = height;
    }

    final void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the bottom of the lowest item plus one line spacing.
     */
    final int contentHeight() {
        // Null slots are skipped, and an empty form gives just the line spacing.
        int bottom = 0;
        for (int i = 0; i < body.items.size(); i++) {
            FormItem item = (FormItem) body.items.elementAt(i);
            if (item != null) {
                bottom = Math.max(bottom, item.y + item.height);
            }
        }
        return bottom + Fonts.lineSpacing;
    }

    /**
     * Ends the layout: the form grows to hold its lowest item.
     */
    final void close() {
        // close never shrinks a form; e.g. a height of 300 with items reaching 180 stays 300.
        height = Math.max(height, contentHeight());
    }
}
