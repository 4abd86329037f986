/*
 * Static state that the canvas, forms and store share: the current page, the shown form, the view
 * saved around an open form, and per-session arrays indexed by THJava.currentIndex. getFont keeps
 * one StringCodec per font kind and boldness, and Fonts.reset clears that cache.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * What the sessions show: the current page, the form on the canvas and the saved view around an
 * open form, with the per-session state words.
 */
public final class FormState {

    static Page current;
    static ItemForm currentForm;
    /** The store of bookmarks, folders, kept pages and history, under both of its names. */
    static EntryStore session;
    static EntryStore store;
    /** Draws into the canvas's buffer. */
    static Graphics graphics;
    static Font titleFont;
    /** Split mode (0 or 2); while a form is open on a page it holds the page's scroll. */
    static byte splitMode = 0;
    /** Two bits per session, as Connection sets them: 1 connected, 2 the last connection failed. */
    static int flagBits = 0;
    /** The scroll and the focus point of the view that a form covers, restored on close. */
    static int originX;
    static int originY;
    static int viewWidth;
    static int viewHeight;
    /** Per session: the pointer state (1 pressed, 2 dragging) and whether the start page is stale. */
    static int[] states = new int[1];
    static boolean[] dirtyArr = new boolean[1];
    static StringCodec[] codecs = new StringCodec[6];

    /**
     * Returns the renderer of Fonts.get(kind), or of the bold font when bold is set.
     */
    static StringCodec getFont(int kind, boolean bold) {
        // The slot is 2*kind, plus 1 when bold; e.g. kind 2 bold is slot 5, the last of the six.
        int k = (kind << 1) + (bold ? 1 : 0);
        if (codecs[k] == null) {
            // A bold slot always renders with Fonts.get(1), so every kind asked in bold draws with
            // the same font but keeps its own slot.
            codecs[k] = new StringCodec(Fonts.get(bold ? 1 : kind));
        }
        return codecs[k];
    }

    /**
     * The height that the items of the shown form need.
     */
    static int getFormHeight() {
        return currentForm.contentHeight();
    }

    static void setState(int state, boolean dirty) {
        // Writes both values for the session in use only.
        states[THJava.currentIndex] = state;
        dirtyArr[THJava.currentIndex] = dirty;
    }
}
