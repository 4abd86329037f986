/*
 * Starts the MIDlet once per JVM, collects what it sends to a loopback server, and lets tests act
 * as the user does. Every state change, key press and command goes through inEvents, which queues
 * it with callSerially and waits, so tests never race the event thread. Server output is read with
 * line in arrival order. reset clears that queue only after restoring the start page, so each test
 * sees only its own lines. start must run before anything else, since every other call needs
 * THJava.instance.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Runs the MIDlet once per test JVM on MicroEmulator's headless device, pointed by its JAD at a
 * loopback server that collects the lines the client sends.
 */
final class Client {

    /**
     * Lines from every connection the client opens, in arrival order; reader threads fill it, and
     * line and reset drain it.
     */
    static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    /**
     * Read and set only inside the synchronized start, so a second call returns at once.
     */
    private static boolean started = false;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Port 0 lets the system pick a free port, which is then written into the JAD.
        final ServerSocket server = new ServerSocket(0);
        // Accepts connections for the life of the JVM and gives each one its own reader thread, so
        // a connection held open does not block the next. Any error ends the thread quietly; a
        // test then sees it as a line timeout.
        Thread accept = new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        new Thread() {
                            public void run() {
                                try {
                                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                                    for (String l; (l = in.readLine()) != null;) {
                                        lines.add(l);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }.start();
                    }
                } catch (Exception e) {
                }
            }
        };
        // Daemon, so the JVM can exit while this thread waits in accept.
        accept.setDaemon(true);
        accept.start();
        File jad = File.createTempFile("client", ".jad");
        FileWriter w = new FileWriter(jad);
        // Server-URL points the client at this server, and MIDlet-1 names THJava as the class to
        // run.
        w.write("MIDlet-1: Browser,,THJava\nMIDlet-Name: Browser\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                + "Server-URL: socket://localhost:" + server.getLocalPort() + "\nSave-On-Change: true\n");
        w.close();
        // With memory RMS, stored records live only in this JVM. With the system class loader, the
        // tests and the MIDlet share the same classes and static fields.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "THJava"});
        // Polls up to 100 times at 100 ms, about ten seconds, for the instance and its shown
        // canvas. A timeout is not reported here; later calls fail instead.
        for (int i = 0; i < 100 && (THJava.instance == null || !THJava.instance.getCanvas().isShown()); i++) {
            Thread.sleep(100);
        }
        started = true;
    }

    /**
     * Starts the client if needed and returns it to the start page with nothing stored.
     */
    static void reset() throws Exception {
        start();
        // One event step, so no key or paint runs against a half-cleared state.
        inEvents(() -> {
            // Any open text input and options screen are closed first, so the next steps start
            // from the canvas.
            if (TextInput.current != null) {
                THJava.closeInput(TextInput.current.mode);
            }
            if (OptionsScreen.current != null) {
                OptionsScreen.current.handleEvent(null, 2);
            }
            EntryStore s = FormState.session;
            s.entries.removeAllElements();
            s.names.removeAllElements();
            s.others.removeAllElements();
            s.visited.removeAllElements();
            Lists.selected = 0;
            // The list is marked changed before flush, in the same order add uses.
            EntryStore.listChanged = true;
            EntryStore.flush();
            // inputStyle 1 is the canvas key entry the tests type with; KeyEntryTest sets 0 to get
            // the phone's TextBox.
            Preferences.inputStyle = 1;
            Preferences.viewMode = 0;
            FormState.current = null;
            THJava.instance.showHome();
        });
        // Shows the canvas even if an Alert or List was current. It then waits 100 ms so output
        // from closing screens arrives before the queue is cleared.
        show(THJava.instance.getCanvas());
        Thread.sleep(100);
        lines.clear();
    }

    static Display2 canvas() {
        return THJava.instance.getCanvas();
    }

    /**
     * Types text on the keypad: each character's key as often as it takes, then RIGHT to commit it.
     */
    static void type(String text) throws Exception {
        // Letters of keys 0 to 9; a character's index in its string plus one is the number of
        // presses. Example: 'x' is at index 2 of "wxyz9", so key '9' is pressed three times, then
        // RIGHT.
        String[] keys = {" 0", "./_-:?1@%$&*()+=!\\#\",;", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        for (char c : text.toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                // indexOf gives -1 for a character not on this key, so presses is 0 and the next
                // key is tried. A character on no key, upper-case letters among them, is skipped.
                int presses = keys[k].indexOf(c) + 1;
                for (int i = 0; i < presses; i++) {
                    // '0' + k is the character code of digit k, used as the key code.
                    key('0' + k);
                }
                if (presses > 0) {
                    // Committing at once keeps two letters on the same key in a row from cycling
                    // into one.
                    key(-4);
                    break;
                }
            }
        }
    }

    /**
     * Opens an address through the start page's address field, as a user does.
     */
    static void open(String address) throws Exception {
        // Fires item 4 of the start page, the AddressItem StartTest checks.
        fire(4);
        type(address);
        key(-5);
        // Waits for the request the client sends, so the load is under way and the line does not
        // stay in the queue for the test.
        line();
    }

    /**
     * Puts an active item on the current page, as the server's page would.
     */
    static <T extends FormItem> T onPage(final T item) throws Exception {
        // actionType 1 is what fire(Class, String) and focusRow look for; items with another value
        // are skipped.
        item.actionType = 1;
        inEvents(() -> {
            FormState.current.form.body.items.addElement(item);
            // Laid out again after the add so the canvas can focus the new item.
            canvas().prepareAll();
        });
        return item;
    }

    /**
     * Stores a bookmark or folder and shows the start page with it.
     */
    static ListEntry add(final String name, String folder, String address, final int kind) throws Exception {
        final ListEntry e = new ListEntry(name, folder, address, kind);
        inEvents(() -> {
            FormState.session.entries.addElement(e);
            // A kind-1 entry also records its name in names, the list the folder checks read.
            if (kind == 1) {
                FormState.session.names.addElement(name);
            }
            EntryStore.listChanged = true;
            EntryStore.flush();
        });
        return e;
    }

    /**
     * Focuses the start page's row of this name.
     */
    static void focusRow(final String name) throws Exception {
        inEvents(() -> {
            // Laid out first so page.items holds rows for the current entries.
            canvas().relayout();
            for (Object o : FormState.session.page.items) {
                // Rows are matched by value, and the loop does not stop, so with duplicate names
                // the last row is focused.
                if (o instanceof TextInputItem && ((TextInputItem) o).actionType == 1 && name.equals(((TextInputItem) o).value)) {
                    canvas().focusItem((FormItem) o, 0, 0);
                }
            }
        });
        // Checked after the step returns: focusing a row sets TextInputItem.current, so a missing
        // row fails here with its name.
        if (TextInputItem.current == null || !name.equals(TextInputItem.current.value)) {
            throw new AssertionError("no row " + name);
        }
    }

    /**
     * Presses keys on the canvas, in the event thread as the device does.
     */
    static void key(int... codes) throws Exception {
        for (final int code : codes) {
            // One event step per code, so each key is handled fully before the next, as a device
            // delivers them.
            inEvents(() -> canvas().keyPressed(code));
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a step in the event thread, as the device runs keys, commands and paints, and passes on
     * what it threw. A throw would otherwise end the event thread.
     */
    static void inEvents(final Step step) throws Exception {
        // A one-element array carries the throwable out of the lambda, which can only capture
        // effectively final locals.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(THJava.instance).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // Ten seconds bounds a stuck event thread, so the test fails instead of hanging.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
        // Rethrows what the step threw with its own type, so assertion errors from inside events
        // reach JUnit unchanged.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /**
     * Returns the next line the server received.
     */
    static String line() throws InterruptedException {
        // Waits up to five seconds; no line fails as an AssertionError instead of returning null.
        String l = lines.poll(5, TimeUnit.SECONDS);
        if (l == null) {
            throw new AssertionError("no line reached the server");
        }
        return l;
    }

    /**
     * Returns what is shown once the events before this call, a change of screen among them, ran.
     */
    static Displayable current() throws Exception {
        // An empty step returns only after every event queued before it has run, including any
        // setCurrent.
        inEvents(() -> { });
        return Display.getDisplay(THJava.instance).getCurrent();
    }

    static void show(Displayable d) throws Exception {
        // The following empty step waits until the screen change has been handled.
        Display.getDisplay(THJava.instance).setCurrent(d);
        inEvents(() -> { });
    }

    /**
     * Presses the command of a screen that has this label, or selects option index of a list.
     */
    static void press(final Displayable d, final String label, final int index) throws Exception {
        inEvents(() -> pressNow(d, label, index));
    }

    private static void pressNow(Displayable d, String label, int index) throws Exception {
        // getCommandListener and getCommands are not public on Displayable, so they are reached by
        // reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        CommandListener listener = (CommandListener) m.invoke(d);
        // SELECT_COMMAND is sent when label is null, after index is selected. It is also sent when
        // label matches no command; with several matches the last one wins.
        Command command = List.SELECT_COMMAND;
        if (label != null) {
            m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    command = (Command) c;
                }
            }
        } else {
            ((List) d).setSelectedIndex(index, true);
        }
        // The listener is called directly in the event thread, as the device does for a chosen
        // command.
        listener.commandAction(command, d);
    }

    /**
     * Focuses the active item of the shown form that is an instance of type with this text, and
     * fires it.
     */
    static FormItem fire(Class<?> type, String text) throws Exception {
        // Searches the shown form, FormState.currentForm, and fires the first active item that
        // matches.
        for (Object o : FormState.currentForm.body.items) {
            FormItem item = (FormItem) o;
            if (type.isInstance(item) && item.actionType == 1 && text.equals(label(item))) {
                return fire(item);
            }
        }
        throw new AssertionError("no item " + text);
    }

    static FormItem fire(final FormItem item) throws Exception {
        // Focus comes first, in its own step, so the following key -5 goes to this item.
        inEvents(() -> canvas().focusItem(item, 0, 0));
        key(-5);
        return item;
    }

    /**
     * Fires item index of the start page.
     */
    static FormItem fire(int index) throws Exception {
        // The index counts in FormState.session.page.items, the start page, whatever form is
        // shown.
        return fire((FormItem) FormState.session.page.items.elementAt(index));
    }

    static String label(FormItem item) {
        // Text used to match an item: a TextInputItem's value, a toggle's name, an action's label,
        // or an address field's decoded value. Any other item is cast to ChoiceItem and matched by
        // its kind as text, "0", "1" and so on.
        if (item instanceof TextInputItem) {
            return ((TextInputItem) item).value;
        } else if (item instanceof ToggleItem) {
            return ((ToggleItem) item).getName();
        } else if (item instanceof ActionItem) {
            return ((ActionItem) item).getLabel();
        } else if (item instanceof AddressItem) {
            return StringCodec.decode(((AddressItem) item).value);
        }
        return String.valueOf(((ChoiceItem) item).kind);
    }
}
