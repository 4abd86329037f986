/*
 * Holds a form's items in a Vector that FormModel, Page and EntryStore fill in layout order.
 */
import java.util.Vector;

/**
 * The items of a form or page, in the order the canvas walks them. A slot may hold null.
 */
public final class Layer {

    Vector items = new Vector();
}
