/**
 * A page of a session, and the page data that a form edits: its name, its address (label), its
 * picture and its size in bytes (extra).
 */
public final class Page {

    String name;
    String label;
    String imageUrl;
    int extra;
    /** 0 requested, 2 when the request could not be sent. */
    int loadState = 0;
    Page previousPage;
    /** What the canvas shows of the page until the server renders it. */
    ItemForm form;

    Page(String name, String label) {
        this.name = name;
        this.label = label;
    }

    final String getUrl() {
        return label;
    }

    /**
     * Returns a copy for a form to edit, so that closing the form without applying leaves the page.
     */
    final Page copy() {
        // Only the name, address, picture and size are copied; loadState, previousPage and form
        // start fresh.
        Page p = new Page(name, label);
        p.imageUrl = imageUrl;
        p.extra = extra;
        return p;
    }

    /**
     * Returns a bookmark of the page in the folder that the bookmark form chose.
     */
    final ListEntry toEntry() {
        // The bookmark is kind 0, and its folder is whatever Lists.selectedValue holds at the time
        // of the call.
        return new ListEntry(name, Lists.selectedValue, label, 0);
    }

    /**
     * Builds the page's form: its name and address.
     */
    final void build() {
        Display2 d = THJava.instance.getCanvas();
        // The form is as wide as the canvas and at least as tall as its list area.
        form = new ItemForm(d.width, d.getListHeight());
        int y = ScreenMetrics.top;
        String[] rows = {name, label};
        for (int i = 0; i < rows.length; i++) {
            // A null name or address is left out, and the next row moves up into its place.
            if (rows[i] != null) {
                // The name row (index 0) is bold; rows are indented 4 pixels and limited to the
                // width less 8.
                TextInputItem row = new TextInputItem(4, y, 0, 0, null, form.body, "", rows[i], null, i == 0, false);
                row.init();
                row.prepare();
                row.setMaxLength(d.width - 8);
                // y grows by each measured height, so the rows stack with no gap.
                y += row.measure();
                form.body.items.addElement(row);
            }
        }
        form.close();
    }

    /**
     * Shows the page again after a choice list covered it.
     */
    final void restore() {
        // The page form goes back on the canvas only when the start page is not the one shown.
        if ((Flags.flags[THJava.currentIndex] & 1) == 0) {
            FormState.currentForm = form;
        }
        THJava.instance.getCanvas().dirty = true;
        THJava.refresh();
    }
}
