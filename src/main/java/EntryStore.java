/*
 * Loads the bookmarks, folder names, kept pages and history from one record, reading four sections
 * in a fixed order, and save writes them back in that same order. load must run first: it sets
 * instance, which flush and setResult use, and it points FormState.session and FormState.store at
 * the same object. setResult changes the lists and raises listChanged or modified. flush then
 * saves once and, when bookmarks or folders changed, rebuilds the start page's ItemForm, showing
 * it if the start page is up.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The saved bookmarks and folders, the kept pages and the history, in the record store "entries",
 * and the start page that shows them.
 */
public final class EntryStore {

    /**
     * The one store, set by load; flush and setResult reach the lists through it.
     */
    static EntryStore instance;
    /** The name of the bookmark that result 2 changed, which result 0 must not add again. */
    static String lastEdit = "";
    /**
     * Raised by setResult when a bookmark is added or edited; flush saves, rebuilds the start page
     * and clears it.
     */
    static boolean listChanged = false;
    /**
     * Like listChanged, it makes flush save and rebuild the start page, and flush clears it.
     */
    static boolean ruleChanged = false;

    /** Bookmarks (kinds 0 and 2) and folders (kind 1). */
    Vector entries = new Vector();
    /** The folder names in the order the start page shows them. */
    Vector names = new Vector();
    /** The kept pages. */
    Vector others = new Vector();
    /**
     * The history, stored after the kept pages.
     */
    Vector visited = new Vector();
    /** Set when the kept pages or the history changed since they were stored. */
    boolean modified = false;
    /** The start page: 0 icon, 1 title, 2 current page, 3 and 4 the address field, 5 and 6 the search field, then the folders and bookmarks. */
    Layer page;
    /**
     * The ItemForm that buildPage makes; its body is page, and flush puts it on the canvas when
     * the start page is shown.
     */
    ItemForm form;

    /**
     * A fresh store starts with four empty lists, so a missing record leaves them all empty; if
     * reading fails partway, the lists read so far are kept and the rest stay empty, and the store
     * is still installed and its page built.
     */
    static void load() {
        EntryStore s = new EntryStore();
        DataInputStream in = Preferences.read("entries");
        try {
            if (in != null) {
                s.entries = readList(in);
                // The folder names are a count followed by that many UTF strings, the layout save
                // writes.
                for (int n = in.readInt(); n > 0; n--) {
                    s.names.addElement(in.readUTF());
                }
                s.others = readList(in);
                s.visited = readList(in);
            }
        } catch (IOException e) {
        }
        // Both FormState fields name this same object, so a change made through either is seen by
        // the other.
        instance = s;
        FormState.session = s;
        FormState.store = s;
        s.buildPage();
    }

    /**
     * Writes the four sections in the order load reads them, so changing one order needs the same
     * change in the other; a failed write is dropped without a sign.
     */
    final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeList(out, entries);
            out.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                out.writeUTF((String) names.elementAt(i));
            }
            writeList(out, others);
            writeList(out, visited);
            Preferences.write("entries", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Each entry is its kind, then its name, folder and address; null strings go out as "", so
     * after a round trip they come back as "", which same treats as equal to null.
     */
    private static void writeList(DataOutputStream out, Vector list) throws IOException {
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            ListEntry e = (ListEntry) list.elementAt(i);
            out.writeInt(e.kind);
            out.writeUTF(e.value == null ? "" : e.value);
            out.writeUTF(e.title == null ? "" : e.title);
            out.writeUTF(e.address == null ? "" : e.address);
        }
    }

    private static Vector readList(DataInputStream in) throws IOException {
        Vector list = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
            int kind = in.readInt();
            // Java evaluates the arguments left to right, so the three readUTF calls yield name,
            // folder and address in the order writeList wrote them.
            list.addElement(new ListEntry(in.readUTF(), in.readUTF(), in.readUTF(), kind));
        }
        return list;
    }

    /**
     * Stores what changed and, when the bookmarks or folders changed, builds the start page again.
     */
    static void flush() {
        EntryStore s = instance;
        // A change to kept pages or history alone is saved, but the start page is not rebuilt.
        boolean rebuild = listChanged || ruleChanged || Lists.dirtyFlag;
        if (rebuild || s.modified) {
            s.save();
        }
        if (rebuild) {
            s.buildPage();
            // Bit 1 of the session's flag word means the start page is shown; only then does the
            // new form replace the one on the canvas.
            if ((Flags.flags[THJava.currentIndex] & 1) != 0) {
                FormState.currentForm = s.form;
            }
        }
        // The flags are cleared even when save failed, so the next flush does not retry the write.
        listChanged = false;
        ruleChanged = false;
        Lists.dirtyFlag = false;
        s.modified = false;
    }

    /**
     * Returns the entry with this name in this folder, "" and null being the same.
     */
    static ListEntry find(Vector list, String name, String folder) {
        // The first match wins; with name "a" and folder null, an entry whose value is "a" and
        // whose title is "" matches.
        for (int i = 0; i < list.size(); i++) {
            ListEntry e = (ListEntry) list.elementAt(i);
            if (same(e.value, name) && same(e.title, folder)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the entry of this kind with this address, with or without www. or a closing slash.
     */
    static ListEntry find(String address, Vector list, int kind) {
        for (int i = 0; i < list.size(); i++) {
            ListEntry e = (ListEntry) list.elementAt(i);
            // setResult uses kind 0 with the kept pages to find the page to rename.
            if (e.kind == kind && TextInput.sameUrl(address, e.address)) {
                return e;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /**
     * Applies the open form's page data: 2 writes it into the bookmark being edited, 0 adds it as
     * a new bookmark unless 2 just stored it, 3 adds it as a bookmark, 5 keeps it as a page and 4
     * renames the kept page with its address.
     */
    static void setResult(int code) {
        EntryStore s = instance;
        // The page data the open form edited; the store takes the form's values only through this
        // method.
        Page data = OptionsScreen.current.model.data;
        switch (code) {
            case 2:
                lastEdit = "";
                TextInputItem row = TextInputItem.current;
                // Only a start page row opened in mode 1 that is neither a folder (kind 1) nor
                // kind 5 is looked up, by its value and its key.
                ListEntry e = row == null || row.kind == 1 || row.kind == 5 || OptionsScreen.mode != 1 ? null : find(s.entries, row.value, row.key);
                if (e != null) {
                    e.value = data.name;
                    e.address = data.label;
                    // The folder comes from the form's choice, so an edit can move the bookmark to
                    // another folder.
                    e.title = Lists.selectedValue;
                    // Remembering the new name makes the next result 0 skip adding the same page
                    // again.
                    lastEdit = e.value;
                    listChanged = true;
                }
                break;
            case 0:
                // A non-empty lastEdit means result 2 already stored this page; it is used up
                // once, so a later result 0 adds normally.
                if (!"".equals(lastEdit)) {
                    lastEdit = "";
                    break;
                }
                // a new bookmark, as result 3
            case 3:
                // No check is made for a bookmark with the same name or address, so adding the
                // same page twice gives two entries.
                s.entries.addElement(data.toEntry());
                listChanged = true;
                break;
            case 4:
                find(data.label, s.others, 0).value = data.name;
                s.modified = true;
                break;
            case 5:
                // The kept pages reach the record store only at the next flush, through modified.
                s.others.addElement(data.toEntry());
                s.modified = true;
                break;
        }
    }

    /**
     * Builds the start page for the canvas's width.
     */
    final void buildPage() {
        // Items are added to page in the fixed order that the page field's comment lists, so code
        // that reads them by index depends on this order.
        Display2 d = THJava.instance.getCanvas();
        int width = d.width;
        form = new ItemForm(width, d.getListHeight());
        page = form.body;
        int y = ScreenMetrics.top;
        ImageItem icon = new ImageItem(4, y, new ImageWrapper(d.iconImage), page);
        page.items.addElement(icon);
        // The title sits right of the icon at the same y, so the taller of the two sets where the
        // next line starts.
        TextInputItem title = row(icon.width + 8, y, THJava.instance.getAppProperty("MIDlet-Name"), null, null, true, false);
        y += Math.max(icon.height, title.height) + Fonts.lineSpacing;
        // The current page's address, or an empty row when no page is open.
        y += row(4, y, FormState.current != null ? FormState.current.getUrl() : "", null, null, false, false).height;
        y += row(4, y, Strings.get(178), null, null, false, false).height;
        // Input type 0 makes the address field; the phone's editor opens that type as a URL field.
        y += field(y, 0) + Fonts.lineSpacing;
        boolean engines = Lists.entries.size() > 0;
        // With no engines, the row shows string 115 instead of an engine label and no search field
        // follows.
        String engine = engines ? ((ListEntry) Lists.entries.elementAt(Lists.selected)).label : Strings.get(115);
        y += row(4, y, engine, null, null, false, false).height;
        if (engines) {
            y += field(y, 6);
        } else {
            // The null keeps the search field's slot taken, so later items keep their indexes;
            // contentHeight skips null slots.
            page.items.addElement(null);
        }
        y += Fonts.lineSpacing * 2;
        // The loop runs one past the last folder: passes 0 to n-1 add a folder row and its
        // bookmarks, and pass n adds the bookmarks whose folder is no known name; e.g. names {"A"}
        // with bookmarks in "A" and "" gives A, its bookmark indented, then the "" one unindented.
        for (int i = 0; i <= names.size(); i++) {
            String folder = i < names.size() ? (String) names.elementAt(i) : "";
            if (i < names.size()) {
                y += entryRow(y, folder, folder, null, 1, false);
            }
            for (int j = 0; j < entries.size(); j++) {
                ListEntry e = (ListEntry) entries.elementAt(j);
                String t = e.title == null ? "" : e.title;
                boolean loose = i == names.size() && !names.contains(t);
                // Entries of kind 1 are never listed here, because the names vector drives the
                // folder rows.
                if (e.kind != 1 && (loose || i < names.size() && t.equals(folder))) {
                    y += entryRow(y, e.value, t, e.address, e.kind, !loose);
                }
            }
        }
        // Grows the form to hold everything laid out, so the canvas can scroll to the last row.
        form.close();
    }

    /**
     * Each row is set up by init, prepare, setMaxLength and measure in this order; the width limit
     * leaves 4 pixels at the right edge, and callers add the returned item's height to y.
     */
    private TextInputItem row(int x, int y, String text, String key, String hint, boolean bold, boolean indent) {
        TextInputItem t = new TextInputItem(x, y, 0, 0, null, page, key, text, hint, bold, indent);
        t.init();
        t.prepare();
        t.setMaxLength(form.width - x - 4);
        t.measure();
        page.items.addElement(t);
        return t;
    }

    private int entryRow(int y, String name, String folder, String address, int kind, boolean indent) {
        // Folder rows (kind 1) are bold and the address goes in as the hint, which FormModel later
        // takes as the bookmark's address.
        TextInputItem t = row(4, y, name, folder, address, kind == 1, indent);
        t.kind = kind;
        // actionType 1 makes the row react to fire or a tap.
        t.actionType = 1;
        return t.height;
    }

    private int field(int y, int inputType) {
        // The field spans the form width less 4 pixels on each side and belongs to the session in
        // use.
        AddressItem a = new AddressItem(4, y, form.width - 8, 0, inputType, 0, StringCodec.encode(""), page, true, 0, 0, THJava.currentIndex);
        a.actionType = 1;
        page.items.addElement(a);
        return a.height;
    }
}
