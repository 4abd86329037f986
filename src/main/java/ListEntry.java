/**
 * A saved entry: a bookmark (kind 0), a folder (kind 1), a bookmark that cannot be overwritten
 * (kind 2), a kept page or an address of the history. Search engines are entries too, with the id
 * that searches send and the label that the dialog shows.
 */
public class ListEntry extends ListValue {

    /**
     * Set only for search engines, from the number in /engines.txt.
     */
    int id;
    int kind;
    /** The name. */
    String value;
    /** The folder. A folder holds its own name here. */
    String title;
    String address;

    ListEntry(String value, String title, String address, int kind) {
        // The label starts as the name with key 0; Lists.load later replaces the label for
        // engines.
        super(0, value);
        this.value = value;
        this.title = title;
        this.address = address;
        this.kind = kind;
    }
}
