/**
 * One option of a list that a dialog offers: the label shown and the key that names it.
 */
public class ListValue {

    /**
     * EntryStore shows an engine's label on the start page.
     */
    String label;
    int key;

    ListValue(int key, String label) {
        this.key = key;
        this.label = label;
    }
}
