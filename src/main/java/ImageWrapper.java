/*
 * Wraps an Image, draws it with its top-left corner at the given point, and reports its size for
 * layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The picture of an ImageItem.
 */
public final class ImageWrapper {

    private final Image image;

    ImageWrapper(Image image) {
        this.image = image;
    }

    final int getWidth() {
        return image.getWidth();
    }

    final int getHeight() {
        return image.getHeight();
    }

    final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
