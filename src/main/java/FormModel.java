/**
 * The form that an OptionsScreen builds, with the view it covers and the page data it edits.
 */
public final class FormModel {

    /** The form being built. */
    ItemForm root;
    /** The form that was shown before, shown again on close. */
    ItemForm form;
    /** The view's connections, handed back to the canvas on close. */
    Connection primary;
    Connection secondary;
    Page data;

    /**
     * Saves the view and takes the data of OptionsScreen.mode: the focused start page entry or the
     * current page for a bookmark, the current page for modes 2 and 3, an empty name for folders.
     */
    FormModel(int width, int height) {
        // This runs before the new form replaces FormState.currentForm, since it keeps the shown
        // form to bring back on close.
        Display2 d = THJava.instance.getCanvas();
        root = new ItemForm(width, height);
        form = FormState.currentForm;
        primary = Display2.savedPrimary;
        secondary = Display2.savedSecondary;
        // The canvas's scroll and cursor go into FormState so that closing the form can restore
        // the view.
        FormState.originX = d.scrollX;
        FormState.originY = d.scrollBase;
        FormState.viewWidth = d.cursorX;
        FormState.viewHeight = d.cursorY - d.scrollPad;
        // The folder choice starts empty, so the form begins with no folder unless it sets one.
        Lists.selectedValue = "";
        int mode = OptionsScreen.mode;
        if (mode == 4 || mode == 5) {
            data = new Page("", null);
        } else if (mode == 1 && TextInputItem.current != null && TextInputItem.current.kind != 5) {
            data = new Page(TextInputItem.current.value, TextInputItem.current.hint);
        } else if (mode != 0) {
            data = FormState.current != null ? FormState.current.copy() : new Page(null, null);
        }
    }

    final Layer layer() {
        // Returns null only if root is null, which the constructor never leaves.
        return root == null ? null : root.body;
    }

    final ItemForm form() {
        return root;
    }

    final void add(FormItem item) {
        root.body.items.addElement(item);
    }
}
