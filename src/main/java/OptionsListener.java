/**
 * Receives the events of a form's items: state 0 when an item is activated, 1 to apply and close
 * the form, 2 to close it without applying.
 */
public interface OptionsListener {

    /**
     * FormItem.activate calls this with the activated item and state 0.
     */
    void handleEvent(FormItem item, int state);
}
