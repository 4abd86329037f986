/*
 * Subclasses build a screen and call show; any command then closes it, restoring the screen it
 * covered and resuming the canvas. okCommand, or a list's select, with a nonzero commandId records
 * the dialog in last and calls THJava.dispatch with index and commandId.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A dialog over the program: it returns to the screen it came from, and its positive answer goes
 * to THJava.dispatch with the dialog's command id.
 */
public abstract class Prompt implements CommandListener {

    /** The dialog answered last, which the command's handler reads. */
    static Prompt last;
    int commandId;
    int index;
    /** The option chosen in a list. */
    int choice;
    Command okCommand;
    private Displayable previous;
    private Displayable screen;
    /** The dialog closed last, which may still be on the display while the next one opens. */
    private static Prompt closed;

    final void show(Displayable screen) {
        Display display = Display.getDisplay(THJava.instance);
        Displayable now = display.getCurrent();
        // If the display still shows the dialog closed last, the new dialog returns to that
        // dialog's previous screen, not to a dismissed dialog.
        previous = closed != null && now == closed.screen ? closed.previous : now;
        this.screen = screen;
        screen.setCommandListener(this);
        THJava.setRunning(false);
        display.setCurrent(screen);
    }

    final void close() {
        closed = this;
        Display.getDisplay(THJava.instance).setCurrent(previous);
        THJava.setRunning(true);
    }

    public final void commandAction(Command c, Displayable d) {
        close();
        if (d instanceof List) {
            choice = ((List) d).getSelectedIndex();
        }
        // A commandId of 0 means no handler, so such a dialog only closes.
        if ((c == okCommand || c == List.SELECT_COMMAND) && commandId != 0) {
            last = this;
            THJava.instance.dispatch(index, commandId);
        }
    }
}
