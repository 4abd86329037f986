/*
 * Opens a TextBox over the canvas for TextInput.current, with URL, password or plain constraints
 * chosen from mode. The caller sets mode, constructs the editor and then calls start;
 * commandAction brings the canvas back and hands the text to the field.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The phone's own editor for the open field. mode is the field's input type plus 1; text keeps
 * what OK brought back.
 */
public final class NativeEditor implements CommandListener {

    static byte mode;
    static String text = "";
    private final TextBox box;
    private final Command ok;

    /**
     * Makes the editor for the open field of session index, with the field's text.
     */
    NativeEditor(int index) {
        TextInput field = TextInput.current;
        // mode is the input type plus 1, so mode 1 is the address field (URL) and mode 6 a
        // password field.
        int type = mode - 1;
        // The box limits the text to the field's maxLength.
        box = new TextBox(Strings.get(315), null, field.maxLength, type == 5 ? TextField.PASSWORD : type == 0 ? TextField.URL : TextField.ANY);
        box.setString(field.getText());
        ok = new Command(Strings.get(311), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(Strings.get(20), Command.CANCEL, 2));
        box.setCommandListener(this);
    }

    final void start() {
        Display.getDisplay(THJava.instance).setCurrent(box);
    }

    /**
     * OK hands the text to the field. Where the field is edited in place the input goes on;
     * otherwise OK ends it as the field's OK command does, and Cancel closes it unchanged.
     */
    public final void commandAction(Command c, Displayable d) {
        TextInput field = TextInput.current;
        // The canvas comes back before anything else, even when no field is open any more.
        Display.getDisplay(THJava.instance).setCurrent(THJava.instance.getCanvas());
        if (field == null) {
            return;
        }
        // With inputStyle 1 the field stays open after OK; with any other value commit ends the
        // input.
        if (c == ok) {
            text = box.getString();
            field.setText(text);
            if (Preferences.inputStyle != 1) {
                field.commit();
            }
        } else if (Preferences.inputStyle != 1) {
            THJava.closeInput(mode - 1);
        }
        // Commands are refreshed last, once the field's state has settled.
        THJava.instance.getCanvas().updateCommands();
    }
}
