/*
 * Places an ImageWrapper at a point on a Layer, taking the item's size from the picture. load
 * fetches a picture through the Generic Connection Framework.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture on a form.
 */
public final class ImageItem extends FormItem {

    private final ImageWrapper image;

    ImageItem(int x, int y, ImageWrapper image, Layer layer) {
        // The box is as big as the picture when the item is made.
        super(x, y, image.getWidth(), image.getHeight(), layer, true);
        this.image = image;
    }

    /**
     * Fetches a picture, or returns null when it cannot be had.
     */
    static Image load(String url) {
        try {
            InputStream in = Connector.openInputStream(url);
            try {
                return Image.createImage(in);
            } finally {
                // The stream is closed even when decoding fails; any failure, in opening or
                // decoding, gives null.
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    final void paint(Graphics g) {
        image.draw(g, x, y);
    }
}
