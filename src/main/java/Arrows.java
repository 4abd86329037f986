/*
 * Draws a small arrow button as a filled square, a one-pixel frame and a triangle; ChoiceItem uses
 * it beside its text.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The arrow buttons at the ends of a scroll bar.
 */
public final class Arrows {

    /**
     * Draws a 9 by 9 button at x, y with an arrow: direction 5 points up, 6 down.
     */
    static void draw(Graphics g, int x, int y, int direction) {
        g.setColor(13684944);
        g.fillRect(x, y, 9, 9);
        g.setColor(0);
        g.drawRect(x, y, 8, 8);
        // Only direction 5 points up; any other value draws the downward arrow. The upward apex is
        // at x + 4, y + 2, and the downward one at x + 4, y + 7.
        if (direction == 5) {
            g.fillTriangle(x + 4, y + 2, x + 1, y + 6, x + 7, y + 6);
        } else {
            g.fillTriangle(x + 1, y + 3, x + 7, y + 3, x + 4, y + 7);
        }
    }
}
