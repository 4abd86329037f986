/*
 * Builds an implicit List with one option preselected and a Back command; selecting an item
 * reaches Prompt.commandAction as List.SELECT_COMMAND, which stores the chosen index in choice and
 * dispatches commandId.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * A list of options; choosing one hands its index to the command id's handler.
 */
public final class SelectDialog extends Prompt {

    private final List list;

    SelectDialog(String[] options, String title, int selected, int commandId, int index) {
        list = new List(title, List.IMPLICIT, options, null);
        if (selected >= 0 && selected < options.length) {
            list.setSelectedIndex(selected, true);
        }
        list.addCommand(new Command(Strings.get(310), Command.BACK, 1));
        this.commandId = commandId;
        this.index = index;
    }

    final void open() {
        show(list);
    }
}
