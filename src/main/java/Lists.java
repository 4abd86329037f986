/*
 * load clears both lists and fills them again from the two resources, read through Strings.read.
 * Each line is split at its first '=', with the part before it parsed as an int and the rest kept
 * as the label.
 */
import java.util.Vector;

/**
 * The option lists of the settings, read from resources: the search engines (/engines.txt, "id=label"
 * lines) and the string tables (/languages.txt, "key=label" lines).
 */
public final class Lists {

    /** The search engines, ListEntry objects with their id. */
    static Vector entries = new Vector();
    /** The string tables, ListValue objects keyed by Strings.defaultKey values. */
    static Vector secondaryOptions = new Vector();
    /** The index in entries of the engine that searches use. */
    static int selected = 0;
    /** The folder chosen in the bookmark form, "" for none. */
    static String selectedValue = "";
    /** Set when the folders changed, so that the start page is built again. */
    static boolean dirtyFlag = false;

    static void load() {
        entries.removeAllElements();
        secondaryOptions.removeAllElements();
        Vector lines = Strings.read("/engines.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // Engines use only id and label; the name, folder and address stay null.
            ListEntry e = new ListEntry(null, null, null, 0);
            // Each line must hold a whole number before an '='; otherwise substring or parseInt
            // throws and load stops partway.
            e.id = Integer.parseInt(line.substring(0, eq));
            // Only the first '=' splits a line, so a label may contain '='.
            e.label = line.substring(eq + 1);
            entries.addElement(e);
        }
        lines = Strings.read("/languages.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            secondaryOptions.addElement(new ListValue(Integer.parseInt(line.substring(0, eq)), line.substring(eq + 1)));
        }
    }
}
