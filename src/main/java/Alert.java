/*
 * Wraps a platform alert in a Prompt. The show overloads pick the alert type and the labels, and
 * open builds the platform alert with an optional OK command and an always-present back command,
 * then hands it to Prompt.show. The command id and index stay on the Alert for whoever handles the
 * answer.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * A message over the program. Type 1 warns, 2 reports an error, 3 informs.
 */
public final class Alert extends Prompt {

    /** More text, which command 162 shows. */
    String detail;

    /**
     * Shows a message that is closed with OK; a command id adds a command labelled with the string
     * of that id. timeout is in milliseconds, 0 for none.
     */
    static Alert show(String title, String text, int type, int commandId, int timeout, int index) {
        // (type + 2) % 3 maps type 1 to WARNING, 2 to ERROR and 3 to INFO; type 0 also lands on
        // INFO.
        AlertType[] types = {AlertType.WARNING, AlertType.ERROR, AlertType.INFO};
        return open(title, text, types[(type + 2) % 3], commandId == 0 ? null : Strings.get(commandId), commandId, Strings.get(311), timeout, index);
    }

    /**
     * Asks a question: okLabel answers with the command id, cancelLabel closes.
     */
    static Alert show(String title, String text, String okLabel, int commandId, String cancelLabel, int timeout, int index) {
        return open(title, text, AlertType.CONFIRMATION, okLabel, commandId, cancelLabel, timeout, index);
    }

    private static Alert open(String title, String text, AlertType type, String okLabel, int commandId, String cancelLabel, int timeout, int index) {
        Alert a = new Alert();
        a.commandId = commandId;
        a.index = index;
        javax.microedition.lcdui.Alert box = new javax.microedition.lcdui.Alert(title, text, null, type);
        // A timeout of zero or less keeps the alert up until a command closes it.
        box.setTimeout(timeout > 0 ? timeout : javax.microedition.lcdui.Alert.FOREVER);
        if (okLabel != null) {
            a.okCommand = new Command(okLabel, Command.OK, 1);
            box.addCommand(a.okCommand);
        }
        // The back command is added in every case, so each alert can be closed even without an OK
        // command.
        box.addCommand(new Command(cancelLabel, Command.BACK, 2));
        a.show(box);
        return a;
    }
}
