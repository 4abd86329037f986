/**
 * One option of a page's choice while the canvas lists them; state 1 marks the highlighted one.
 */
public final class ChoiceEntry {

    int state = 0;
    private final ChoiceItem item;
    private final int index;

    ChoiceEntry(ChoiceItem item, int index) {
        this.item = item;
        this.index = index;
    }

    final String getLabel() {
        // The label is read from the item's options on each call, so index must still be in range
        // when the options change.
        return (String) item.options.elementAt(index);
    }

    /**
     * Selects the option on its item and ends the list.
     */
    final void apply() {
        item.selectedIndex = index;
        // The 4 matches the input type that Display2.choose opened the list's TextInput with.
        THJava.closeInput(4);
    }
}
