/*
 * startApp initializes once: it probes the platform for keyboard, list, location and pointer
 * support, reads the JAD flags, loads preferences, flags, strings, lists, fonts and stored
 * entries, then shows the start page on a Display2 canvas; later calls only resume editing and
 * show the canvas again. Pages, dialogs and fields report back through dispatch, showScreen and
 * update, which change settings and then call refreshView to rebuild the header and commands and
 * mark the canvas for painting. Every server line goes through send. Bit 1 of the session's
 * Flags.flags marks the start page as shown.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it loads what is stored, shows the start page on the canvas and holds the session
 * with the proxy server, to which every protocol line goes.
 */
public final class THJava extends MIDlet {

    /**
     * Set once in startApp; the static helpers below reach the canvas and the display through it.
     */
    static THJava instance;
    /**
     * The index used for the session in sessions, pending and the per-session arrays of Flags and
     * FormState.
     */
    static int currentIndex = 0;
    /**
     * Sized for one session, so currentIndex and every index argument must be 0.
     */
    static Connection[] sessions = new Connection[1];
    /** Per session: a request waits for the server's answer. */
    static boolean[] pending = new boolean[1];
    /** Lines that go to the server before the next line. */
    static String pendingData = "";
    static String searchText = "";
    static TextInputItem header;
    /** String id of the out-of-memory message. */
    static final int memoryError = 316;
    /** JAD attribute Advanced-Mode: flag 0x2000 restricts settings and resets the view before sending. */
    static boolean advancedMode;
    static boolean resetBeforeSend;
    /** JAD attribute Save-On-Change: the flags are stored when a setting the server knows changes. */
    static boolean saveOnChange;
    /** What the device tells: a pointer, lists, location, its keyboard. */
    static boolean touchEnabled;
    static boolean listSupported;
    static boolean gpsAvailable;
    static boolean fullKeyboard;
    static boolean escapeClears;
    static boolean hashTyped;
    static boolean sureType;
    static boolean editorEnabled;
    static boolean needReload = false;
    static boolean noticeShown = false;
    static boolean choosing = false;
    static int activeChoice = -1;
    /** Cleared while a dialog is over the canvas. */
    static boolean running = true;
    /**
     * One timer thread serves every applySetting delay; destroyApp cancels it.
     */
    private static Timer timer = new Timer();
    /**
     * The entries of a page's choice and the highlighted one; resetView empties the list and sets
     * choiceIndex to -1.
     */
    Vector choices = new Vector();
    int choiceIndex = -1;
    String inputText = "";
    private Display2 canvas;

    protected void startApp() {
        // A later startApp, as after pauseApp, resumes the paused field and shows the existing
        // canvas without loading anything again.
        if (canvas != null) {
            if (TextInput.current != null) {
                TextInput.current.resume();
            }
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // Set before anything else, so code called below can reach the MIDlet through instance.
        instance = this;
        String platform = System.getProperty("microedition.platform");
        // A BlackBerry platform string turns on the full-keyboard behaviours: escape clears and #
        // is typed.
        fullKeyboard = platform != null && platform.indexOf("BlackBerry") >= 0;
        escapeClears = fullKeyboard;
        hashTyped = fullKeyboard;
        sureType = platform != null && platform.indexOf("SureType") >= 0;
        String profiles = System.getProperty("microedition.profiles");
        listSupported = profiles != null && profiles.indexOf("MIDP-2") >= 0;
        try {
            // The location API counts as present only if its class loads; any Throwable, such as
            // NoClassDefFoundError, means it is absent.
            Class.forName("javax.microedition.location.LocationProvider");
            gpsAvailable = true;
        } catch (Throwable e) {
            gpsAvailable = false;
        }
        advancedMode = "true".equals(getAppProperty("Advanced-Mode"));
        resetBeforeSend = advancedMode;
        saveOnChange = "true".equals(getAppProperty("Save-On-Change"));
        Preferences.loadPrefs();
        Flags.loadFlags();
        Strings.load();
        // The user agent defaults to string 104, so it can be filled only after Strings.load.
        if (Preferences.userAgent == null) {
            Preferences.userAgent = Strings.get(104);
        }
        Lists.load();
        // The fonts are reset before the canvas and the header are created.
        Fonts.reset();
        sessions[0] = new Connection(0);
        canvas = new Display2();
        touchEnabled = canvas.hasPointerEvents();
        // Devices with pointer support get no editor; editorEnabled is the reverse of
        // touchEnabled.
        editorEnabled = !touchEnabled;
        // The header is a bold row that refreshView fills with the MIDlet name or the page
        // address; init picks its font.
        header = new TextInputItem(0, 0, 0, 0, null, null, "", "", null, true, false);
        header.init();
        // EntryStore must load before showHome, which shows its form.
        EntryStore.load();
        showHome();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // Only the field being edited is paused; startApp resumes it.
        if (TextInput.current != null) {
            TextInput.current.pause();
        }
    }

    /**
     * Stores what must persist.
     */
    protected void destroyApp(boolean unconditional) {
        Preferences.savePrefs();
        Flags.saveFlags();
        EntryStore.instance.save();
        // Cancelling the timer drops any pending applySetting task and ends the timer thread.
        timer.cancel();
    }

    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    final Display2 getCanvas() {
        return canvas;
    }

    /**
     * Shows the start page.
     */
    final void showHome() {
        // Setting bit 1 makes refreshView put the MIDlet name in the header instead of an address.
        Flags.flags[currentIndex] |= 1;
        canvas.setForm(EntryStore.instance.form, canvas.width, canvas.height);
        refreshView();
    }

    /**
     * Shows a page of the session.
     */
    final void openPage(Page page) {
        if (page == null) {
            return;
        }
        // An open field is closed first, so its editor does not stay over the new page.
        if (TextInput.current != null) {
            closeInput(TextInput.current.mode);
        }
        FormState.current = page;
        page.build();
        // Clearing bit 1 makes refreshView show the page address in the header.
        Flags.flags[currentIndex] &= ~1;
        // No start-page row stays focused while a page is shown.
        TextInputItem.current = null;
        Display2.savedPrimary = sessions[currentIndex];
        // The session keeps the page's address as UTF-8 bytes in defaultUrl.
        sessions[currentIndex].defaultUrl = StringCodec.encode(page.getUrl());
        sessions[currentIndex].mode = 1;
        canvas.setForm(page.form, canvas.width, canvas.height);
        refreshView();
    }

    /**
     * Opens the address of the open address field, or searches for it when the search suggestion
     * is chosen.
     */
    static void openAddress() {
        TextInput field = TextInput.current;
        if (field == null) {
            return;
        }
        // A page opens only when sendText replaced FormState.current; otherwise nothing opens.
        Page before = FormState.current;
        field.sendText(false);
        if (FormState.current != before) {
            instance.openPage(FormState.current);
        }
    }

    /**
     * Draws the view: the buffer, drawn again when it is dirty.
     */
    final void paintScreen(Graphics g) {
        // Layout runs on every paint, but the buffer is rendered again only after something set
        // dirty; otherwise the last image is copied.
        canvas.relayout();
        if (canvas.dirty) {
            canvas.dirty = false;
            canvas.render(FormState.graphics);
        }
        g.drawImage(canvas.getBuffer(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles the events of fields and the answers of dialogs.
     */
    final void dispatch(int index, int event) {
        // Event ids are the commandIds of dialogs and fields; 27, for example, comes from the
        // string-table list that showScreen opens. Prompt.last is the dialog that answered.
        if (event == 25) {
            // The chosen row becomes Lists.selected, and the entry store is flushed with its rule
            // marked changed.
            Lists.selected = Prompt.last.choice;
            EntryStore.ruleChanged = true;
            EntryStore.flush();
        } else if (event == 27) {
            // The list position maps to a table key through Lists.secondaryOptions, the order
            // showScreen built the options in. The table is then reloaded and the items rebuilt so
            // the visible text changes.
            Strings.defaultKey = ((ListValue) Lists.secondaryOptions.elementAt(Prompt.last.choice)).key;
            Strings.load();
            Preferences.savePrefs();
            canvas.reloadItems();
        } else if (event == 150 && OptionsScreen.current != null) {
            OptionsScreen.current.replacing = true;
            EntryStore.listChanged = true;
            OptionsScreen.current.handleEvent(null, 1);
        } else if (event == 162) {
            // Shows the detail of the Alert answered last in a new alert for the same index.
            Alert.show(Strings.get(58), ((Alert) Prompt.last).detail, 3, 0, 0, index);
        } else if (event == 90 && TextInput.current != null) {
            TextInput.current.finish(true, false);
        } else if (event == 92 && TextInput.current != null) {
            closeInput(TextInput.current.mode);
        }
        // Every event, even one that no branch handles, ends in a full refresh.
        refreshView();
    }

    /**
     * Moves the highlight of a page's choice.
     */
    final void moveChoice(boolean down) {
        if (choices.size() == 0) {
            return;
        }
        ((ChoiceEntry) choices.elementAt(choiceIndex)).state = 0;
        // The index is clamped: with three entries and the highlight on the last, at 2, moving
        // down stays at 2, and moving up from 0 stays at 0.
        choiceIndex = down ? Math.min(choices.size() - 1, choiceIndex + 1) : Math.max(0, choiceIndex - 1);
        ((ChoiceEntry) choices.elementAt(choiceIndex)).state = 1;
        refresh();
    }

    /**
     * Screen 153 turns the view to the other orientation; screen 181 chooses the string table.
     */
    final void showScreen(int index, int screen) {
        if (screen == 153) {
            // The orientation flips and is saved at once, then the items are rebuilt for the new
            // shape.
            Preferences.landscape = !Preferences.landscape;
            Preferences.savePrefs();
            canvas.reloadItems();
        } else if (screen == 181) {
            int n = Lists.secondaryOptions.size();
            String[] options = new String[n];
            // k stays 0 when no option has the current table's key, so the first option is
            // preselected.
            int k = 0;
            for (int i = 0; i < n; i++) {
                ListValue v = (ListValue) Lists.secondaryOptions.elementAt(i);
                options[i] = v.label;
                if (v.key == Strings.defaultKey) {
                    k = i;
                }
            }
            // The answer comes back as dispatch event 27 with this index.
            new SelectDialog(options, Strings.get(181), k, 27, index).open();
        }
        refreshView();
    }

    /**
     * Takes the font size of choice index: the fonts are made again, the open form is rebuilt on
     * close and the message goes to the server.
     */
    final void update(String message, int index) {
        // index is zero-based and fontSize one-based: choice 0 gives size 1.
        Preferences.fontSize = index + 1;
        Fonts.reset();
        if (OptionsScreen.current != null) {
            OptionsScreen.current.refreshNeeded = true;
        }
        // An empty message changes only the local fonts; any other message is sent as a line that
        // expects no answer.
        if (!"".equals(message)) {
            sendLine(currentIndex, message);
        }
    }

    /**
     * The line that tells the server the view's size, zoom and view mode.
     */
    static String buildInfo() {
        Display2 d = instance.canvas;
        // For a 240 by 320 view at zoom 100 and view mode 0 this gives "<CI 240 320 100 0>"
        // followed by CR LF.
        return "<CI " + d.width + " " + d.height + " " + Preferences.zoomLevel + " " + Preferences.viewMode + ">\r\n";
    }

    /**
     * Writes a line to the session, after the held lines. kind 6 expects no answer; the others
     * mark a request as pending.
     */
    static void send(int index, String line, int kind) {
        // Held lines and DebugLog output go ahead of line in one write, and pendingData is emptied
        // so they are sent only once.
        String lines = pendingData + DebugLog.take() + line;
        pendingData = "";
        // pending drives the " ..." mark that showLog adds to the header.
        if (kind != 6) {
            pending[index] = true;
        }
        sessions[index].write(lines);
    }

    static void sendLine(int index, String line) {
        send(index, line, 6);
    }

    static void sendRequest(int index, String line) {
        send(index, line, 0);
    }

    /**
     * Sends a command of a page's link.
     */
    static void sendCommand(int index, String command, int kind) {
        // A command "GU x" goes out as "<GU x>" followed by CR LF.
        send(index, "<" + command + ">\r\n", kind);
    }

    /**
     * Readies the canvas for a field being edited.
     */
    static void prepareInput() {
        // Bit 0x100 marks the session as editing, and the time is kept for the input indicator;
        // closeInput undoes both.
        Flags.flags[currentIndex] |= 0x100;
        InputIndicator.since = TextUtil.now();
        instance.canvas.setState(1);
    }

    /**
     * Ends the field being edited and returns to the view.
     */
    static void closeInput(int mode) {
        if (TextInput.current == null) {
            return;
        }
        TextInput.current.release();
        Flags.flags[currentIndex] &= ~0x100;
        InputIndicator.since = 0L;
        instance.canvas.setState(0);
        // The canvas is made current again, so editing always ends on the canvas.
        Display.getDisplay(instance).setCurrent(instance.canvas);
        refreshView();
    }

    static void refresh() {
        instance.canvas.repaint();
    }

    static void repaintNow() {
        instance.canvas.repaint();
        // serviceRepaints blocks until the queued paint has run, while refresh only queues it.
        instance.canvas.serviceRepaints();
    }

    /**
     * Shows the header, the commands and the view as they now are; a stale start page is built
     * again first.
     */
    static void refreshView() {
        // A form marked stale in FormState.dirtyArr is rebuilt once, and the mark is cleared.
        if (FormState.dirtyArr[currentIndex]) {
            FormState.dirtyArr[currentIndex] = false;
            instance.canvas.reloadItems();
        }
        if ((Flags.flags[currentIndex] & 1) != 0) {
            header.value = instance.getAppProperty("MIDlet-Name");
        } else {
            showLog();
        }
        instance.canvas.updateCommands();
        // Setting dirty makes the next paintScreen render the buffer again.
        instance.canvas.dirty = true;
        refresh();
    }

    /**
     * Shows the page's address in the header, with a mark while the server has not answered.
     */
    static void showLog() {
        if (FormState.current != null) {
            // While pending is set, an address "p.org" shows as "p.org ...".
            header.value = FormState.current.getUrl() + (pending[currentIndex] ? " ..." : "");
        }
        instance.canvas.dirty = true;
        refresh();
    }

    /**
     * Ends a page's choice list and the pointer's state.
     */
    static void resetView() {
        choosing = false;
        noticeShown = false;
        instance.choices.removeAllElements();
        instance.choiceIndex = -1;
        FormState.states[currentIndex] = 0;
        Display2.pendingItem = null;
        instance.canvas.dirty = true;
        refresh();
    }

    static void setRunning(boolean on) {
        running = on;
    }

    /**
     * Puts the canvas into a state after delay milliseconds.
     */
    static void applySetting(long delay, final int state) {
        // Only one delayed change exists at a time: scheduling another cancels the earlier one, so
        // the last call wins.
        if (Display2.pendingTask != null) {
            Display2.pendingTask.cancel();
        }
        Display2.pendingTask = new TimerTask() {
            public void run() {
                // The task clears its own reference before acting, so restoreView and the next
                // applySetting see nothing pending; setState then runs on the timer's thread.
                Display2.pendingTask = null;
                instance.canvas.setState(state);
            }
        };
        timer.schedule(Display2.pendingTask, delay);
    }

    /**
     * Cancels what applySetting scheduled and returns the canvas to its plain state.
     */
    static void restoreView() {
        if (Display2.pendingTask != null) {
            Display2.pendingTask.cancel();
            Display2.pendingTask = null;
        }
        instance.canvas.setState(0);
    }

    /**
     * Reports that memory ran out, closing the dialog that was open.
     */
    static void handleError(int message, Prompt prompt) {
        if (prompt != null) {
            // The open dialog closes first, so the screen it covered is back and the canvas is
            // running again before the alert appears.
            prompt.close();
        }
        // System.gc only requests a collection before the alert is built.
        System.gc();
        Alert.show(Strings.get(58), Strings.get(message), 2, 0, 0, currentIndex);
    }
}
