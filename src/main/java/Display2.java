/*
 * Draws into an off-screen buffer and, in landscape, into a second frame image that paint turns by
 * a quarter onto the screen. Focus follows a vector of active items that prepareAll rebuilds
 * whenever FormState.currentForm changes; relayout must run before keys and taps so that vector
 * matches the form shown. Key and pointer events go first to TextInput.current when one is open,
 * and otherwise move the focus, scroll or activate items. updateCommands rebuilds the soft
 * commands after each change and keeps their ids in a parallel array, which commandAction reads
 * back.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas. It draws FormState.currentForm under a header, moves the focus among the active
 * items, hands keys and taps to the open TextInput and runs the commands. In landscape it draws
 * the view turned by a quarter.
 */
public final class Display2 extends Canvas implements CommandListener {

    /** Translucency of the device: 1 none, 2 with RGB images; 0 until detectAlpha runs. */
    static int alphaMode = 0;
    /** The height of the bar that a row fills behind its text, set while the header is drawn. */
    static int rowHeight = 0;
    /** The connections of the view, which a form holds while it is open. */
    static Connection savedPrimary;
    static Connection savedSecondary;
    /** The item under a pointer press, and the y where the pointer last was. */
    static FormItem pendingItem;
    static int pendingOffset;
    /** The task that THJava.applySetting scheduled. */
    static TimerTask pendingTask;

    /** The size of the view, turned in landscape. */
    int width;
    int height;
    Image defaultImage;
    Image iconImage;
    /** The state that setState set: 0 the view, 1 a field open, 4 locating. */
    int menuState = 0;
    boolean keepMenu = false;
    /**
     * The horizontal gap that centres a form narrower than the view; prepareAll sets it.
     */
    int offsetX = 0;
    int scrollX = 0;
    /**
     * The vertical scroll position in form coordinates; scrollTo keeps it between 0 and the form
     * height less the list height.
     */
    int scrollBase = 0;
    /** The gap kept above an item that is scrolled to. */
    int scrollPad;
    int savedScroll = 0;
    int headerHeight;
    /** The focus point on the screen. */
    int cursorX = 0;
    int cursorY = 0;
    /** Set when the buffer must be drawn again. */
    boolean dirty = true;
    /**
     * The image that render draws into; FormState.graphics is its Graphics and must be replaced
     * whenever the image is.
     */
    private Image buffer;
    /**
     * Exists only in landscape, where paint draws into it and then turns it onto the screen.
     */
    private Image frame;
    /**
     * The form the focusables were collected from; null makes relayout collect them again.
     */
    private ItemForm shown;
    private Vector focusables = new Vector();
    private FormItem focused;
    /**
     * commands and commandIds run in parallel: the command at i carries the string id at i.
     */
    private Command[] commands = new Command[0];
    private int[] commandIds = new int[0];

    Display2() {
        setCommandListener(this);
        resize();
        iconImage = placeholder(16, 16);
        defaultImage = placeholder(48, 36);
    }

    /**
     * A blank picture with a frame, standing in for the icon and page pictures.
     */
    private static Image placeholder(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(8421504);
        g.drawRect(0, 0, w - 1, h - 1);
        return image;
    }

    /**
     * Takes the size of the screen in the orientation of Preferences.landscape.
     */
    private void resize() {
        boolean turned = Preferences.landscape;
        // In landscape the screen's height becomes the view's width, so layout uses the turned
        // size throughout.
        width = turned ? getHeight() : getWidth();
        height = turned ? getWidth() : getHeight();
        buffer = Image.createImage(width, height);
        FormState.graphics = buffer.getGraphics();
        frame = turned ? Image.createImage(width, height) : null;
        Fonts.screenHeight = height;
        headerHeight = ScreenMetrics.lineHeight;
        scrollPad = Fonts.lineSpacing;
        dirty = true;
    }

    protected final void sizeChanged(int w, int h) {
        // Rebuilds only while this canvas is the one shown and the store exists, since reloadItems
        // reads EntryStore.instance.
        if (THJava.instance != null && THJava.instance.getCanvas() == this && EntryStore.instance != null) {
            reloadItems();
            THJava.refreshView();
        }
    }

    static void detectAlpha() {
        // More than two alpha levels selects mode 2, drawing with RGB images; anything else
        // selects mode 1.
        alphaMode = Display.getDisplay(THJava.instance).numAlphaLevels() > 2 ? 2 : 1;
    }

    /**
     * Fills the track of a scroll bar in the colour set.
     */
    static void fillTrack(int x, int y, int w, int h, Graphics g) {
        // The caller sets the fill colour beforehand; the frame is drawn in a fixed colour on the
        // track's edge.
        g.fillRect(x, y, w, h);
        g.setColor(8421504);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Covers the box with a translucent column, given as an image or as RGB values.
     */
    static void fillTranslucent(Graphics g, Image column, int[] rgb, int x, int y, int w, int h) {
        // Draws one column per x position. An image column supplies its own height, while the RGB
        // form uses scanlength 1 and height h, so rgb needs h values, one per row.
        for (int i = 0; i < w; i++) {
            if (column != null) {
                g.drawImage(column, x + i, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRGB(rgb, 0, 1, x + i, y, 1, h, true);
            }
        }
    }

    final Image getBuffer() {
        return buffer;
    }

    final int getListWidth() {
        return width;
    }

    final int getListHeight() {
        // With a 320-pixel view and a 20-pixel header, the list is 300 high.
        return height - headerHeight;
    }

    final int getScreenWidth() {
        return getWidth();
    }

    final int getScreenHeight() {
        return getHeight();
    }

    /**
     * Starts showing FormState.currentForm from its top.
     */
    final void prepare() {
        // Clearing shown makes the next relayout collect the focusables again.
        shown = null;
        focused = null;
        scrollBase = 0;
        scrollX = 0;
        savedScroll = 0;
        cursorY = headerHeight;
        dirty = true;
    }

    /**
     * Collects the active items of FormState.currentForm.
     */
    final void prepareAll() {
        shown = FormState.currentForm;
        focusables.removeAllElements();
        for (int i = 0; shown != null && i < shown.body.items.size(); i++) {
            FormItem item = (FormItem) shown.body.items.elementAt(i);
            // Only enabled items with actionType 1 can take focus; null entries are skipped.
            if (item != null && item.actionType == 1 && item.enabled) {
                focusables.addElement(item);
            }
        }
        // A form of 200 in a 240-wide view gets offsetX 20; a wider form gets 0.
        offsetX = shown == null ? 0 : Math.max(0, (width - shown.width) / 2);
        dirty = true;
    }

    /**
     * Follows a changed form: keeps the focus on its item if it is still there, else focuses the
     * active item at the focus point, else the first one shown.
     */
    final void relayout() {
        if (shown != FormState.currentForm) {
            prepareAll();
            // Re-clamps the old position against the new form's height.
            scrollTo(scrollBase);
        }
        if (focused == null || !focusables.contains(focused)) {
            FormItem pick = null;
            for (int i = 0; i < focusables.size(); i++) {
                FormItem item = (FormItem) focusables.elementAt(i);
                int top = item.y + headerHeight - scrollBase;
                // An item under the focus point wins, and a later one overrides an earlier one.
                // Failing that, the first item whose top is at or below the header is picked, and
                // later items do not replace it.
                if (cursorY >= top && cursorY < top + item.height || pick == null && top >= headerHeight) {
                    pick = item;
                }
            }
            // Cleared first so that a removed item is not kept when nothing is picked.
            focused = null;
            if (pick != null) {
                focusItem(pick, 0, 0);
            }
        }
    }

    /**
     * Builds the start page and the current page again, as after a change of font, strings or
     * orientation, and shows the one that was shown.
     */
    final void reloadItems() {
        resize();
        EntryStore store = EntryStore.instance;
        store.buildPage();
        if (FormState.current != null) {
            FormState.current.build();
        }
        // Bit 1 of the session's flags selects the start page; otherwise the current page's form
        // is used, which needs FormState.current to be set.
        FormState.currentForm = (Flags.flags[THJava.currentIndex] & 1) != 0 ? store.form : FormState.current.form;
        shown = null;
        dirty = true;
    }

    final void setForm(ItemForm form, int w, int h) {
        FormState.currentForm = form;
        // The buffer is rebuilt only when its size differs, and FormState.graphics follows it.
        if (buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = Image.createImage(w, h);
            FormState.graphics = buffer.getGraphics();
        }
        // The order matters: prepare clears shown and the scroll, prepareAll collects the items,
        // and relayout then picks the focus.
        prepare();
        prepareAll();
        relayout();
    }

    final void setOrigin(int x, int y) {
        scrollX = x;
        scrollBase = y;
        dirty = true;
    }

    final void scrollTo(int position) {
        // A form 500 high with a 300-pixel list scrolls between 0 and 200; a shorter form always
        // sits at 0.
        int max = FormState.currentForm == null ? 0 : Math.max(0, FormState.currentForm.height - getListHeight());
        scrollBase = Math.max(0, Math.min(position, max));
        savedScroll = scrollBase;
        dirty = true;
    }

    final void clearSelection() {
        focused = null;
        pendingItem = null;
        dirty = true;
    }

    final void focus(FormItem item, int x, int y) {
        focusItem(item, x, y);
    }

    /**
     * Focuses an item, scrolls it into view and puts the focus point at x, y inside it. On the
     * start page the focused row becomes TextInputItem.current.
     */
    final void focusItem(FormItem item, int x, int y) {
        focused = item;
        // An item above the view scrolls so its top sits scrollPad below the list top. One below
        // the view scrolls so its bottom sits scrollPad above the list end: y 400, height 30, list
        // 300 and pad 4 give 134.
        if (item.y < scrollBase) {
            scrollTo(item.y - scrollPad);
        } else if (item.y + item.height > scrollBase + getListHeight()) {
            scrollTo(item.y + item.height - getListHeight() + scrollPad);
        }
        // Converts to screen coordinates, the inverse of what itemAt does.
        cursorX = item.x + offsetX - scrollX + x;
        cursorY = item.y + headerHeight - scrollBase + y;
        // Only items on the start page's layer change TextInputItem.current and the commands.
        if (item.layer == EntryStore.instance.page) {
            TextInputItem.current = item instanceof TextInputItem ? (TextInputItem) item : null;
            updateCommands();
        }
        dirty = true;
    }

    /**
     * Sets the state, unless keepMenu holds it, and the commands that go with it.
     */
    final void setState(int state) {
        if (!keepMenu) {
            menuState = state;
        }
        updateCommands();
        repaint();
    }

    /**
     * Offers the commands of what is shown. Each command's id is the string id of its label.
     */
    final synchronized void updateCommands() {
        int[] ids;
        TextInput field = TextInput.current;
        if (field != null) {
            // The editing set gains a fourth command only when one of those THJava flags is set
            // and the field holds text.
            ids = (THJava.escapeClears || THJava.sureType) && field.getText().length() > 0 ? new int[] {311, 20, 313, 314} : new int[] {311, 20, 313};
        } else if (OptionsScreen.current != null) {
            ids = new int[] {309, 310};
        } else if ((Flags.flags[THJava.currentIndex] & 1) != 0) {
            ids = TextInputItem.current != null && TextInputItem.current.kind == 1 ? new int[] {300, 301, 304, 305, 308} : new int[] {300, 301, 304, 308};
        } else {
            // A session with a nonzero mode, which it has while holding a page, gets one extra
            // command.
            ids = THJava.sessions[THJava.currentIndex].mode != 0 ? new int[] {307, 306, 301, 302, 303, 300, 308} : new int[] {307, 306, 301, 302, 300, 308};
        }
        // Old commands are removed first, so the canvas never shows two sets.
        for (int i = 0; i < commands.length; i++) {
            removeCommand(commands[i]);
        }
        commands = new Command[ids.length];
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // The position in the array becomes the command priority, so commands keep the listed
            // order.
            int type = id == 311 || id == 309 ? Command.OK : id == 20 || id == 310 ? Command.BACK : id == 308 ? Command.EXIT : Command.SCREEN;
            commands[i] = new Command(Strings.get(id), type, i);
            addCommand(commands[i]);
        }
        commandIds = ids;
    }

    public final void commandAction(Command c, Displayable d) {
        // An unknown command leaves id 0, which matches no branch below.
        int id = 0;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == c) {
                id = commandIds[i];
            }
        }
        TextInput field = TextInput.current;
        if (id == 300) {
            new OptionsScreen(0).open();
        } else if (id > 300 && id <= 305) {
            // Ids 301 to 305 open OptionsScreen with 1 to 5.
            new OptionsScreen(id - 300).open();
        } else if (id == 306) {
            THJava.instance.showHome();
        } else if (id == 307) {
            // Element 4 of the start page layer must be an AddressItem. It opens 4 pixels from the
            // left and 2 below the header.
            openInput((AddressItem) EntryStore.instance.page.items.elementAt(4), 4, headerHeight + 2);
        } else if (id == 308) {
            THJava.instance.exit();
        } else if (id == 309 || id == 310) {
            // Id 309 passes 1 and id 310 passes 2.
            OptionsScreen.current.handleEvent(null, id - 308);
        } else if (field != null && id == 311) {
            field.commit();
        } else if (field != null && id == 20) {
            THJava.closeInput(field.mode);
        } else if (field != null && id == 313) {
            switchInputMode(field);
        } else if (field != null && id == 314) {
            field.handleKey(8);
        }
        // Runs after every command, since each may open or close a field or screen.
        updateCommands();
        dirty = true;
        repaint();
    }

    /**
     * Steps the field's input mode: abc, ABC, 123.
     */
    private static void switchInputMode(TextInput field) {
        // Steps through 0, 1 and 2, then back to 0.
        field.inputMode = (byte) ((field.inputMode + 1) % 3);
        // The time stamp drives InputIndicator; paint clears it once 2000 ms have passed.
        InputIndicator.since = TextUtil.now();
    }

    /**
     * Edits a field with a TextInput of its input type at x, y on the screen. The address field
     * gets the rest of the screen below it for its suggestions.
     */
    final void openInput(AddressItem item, int x, int y) {
        AddressItem.current = item;
        AddressItem.currentForm = FormState.currentForm;
        // Address and search fields start empty; the others start with their current value.
        TextInput.defaultText = item.inputType == 0 || item.inputType == 6 ? "" : StringCodec.decode(item.value);
        // Opened at y 22 on a 320-high view, the address field gets 298 pixels.
        new TextInput(x, y, item.width, item.inputType == 0 ? height - y : item.height, item.inputType, THJava.currentIndex);
        updateCommands();
        repaint();
    }

    /**
     * Lists the options of a page's choice: keys 2 and 8 move, fire applies.
     */
    private void choose(ChoiceItem item, int x, int y) {
        THJava midlet = THJava.instance;
        midlet.choices.removeAllElements();
        for (int i = 0; i < item.options.size(); i++) {
            midlet.choices.addElement(new ChoiceEntry(item, i));
        }
        if (midlet.choices.size() == 0) {
            return;
        }
        // The start is clamped: selectedIndex 5 with three options starts at 2, and a negative
        // index starts at 0.
        midlet.choiceIndex = Math.max(0, Math.min(item.selectedIndex, midlet.choices.size() - 1));
        ((ChoiceEntry) midlet.choices.elementAt(midlet.choiceIndex)).state = 1;
        THJava.choosing = true;
        THJava.noticeShown = midlet.choices.size() > 1;
        AddressItem.current = null;
        // The TextInput starts out showing the highlighted option's label.
        TextInput.defaultText = ((ChoiceEntry) midlet.choices.elementAt(midlet.choiceIndex)).getLabel();
        new TextInput(x, y, item.width, item.height, 4, THJava.currentIndex);
        updateCommands();
    }

    /**
     * Fire or a tap on an active item: a field opens for editing, a page's choice lists its
     * options, any other item reacts itself.
     */
    final void activate(FormItem item) {
        // Items whose actionType is not 1 ignore fire and taps.
        if (item.actionType != 1) {
            return;
        }
        // These are screen coordinates, where the TextInput or list opens over the item.
        int x = item.x + offsetX - scrollX;
        int y = item.y + headerHeight - scrollBase;
        if (item instanceof AddressItem) {
            openInput((AddressItem) item, x, y);
        } else if (item instanceof ChoiceItem && item.listener == null) {
            choose((ChoiceItem) item, x, y);
        } else {
            item.activate();
        }
        dirty = true;
        repaint();
    }

    /**
     * Moves the focus to the next or previous active item, or scrolls a row where there is none.
     */
    private void moveFocus(int step) {
        // indexOf gives -1 when focused is not in the list. Step 1 then focuses the first item,
        // while step -1 gives -2 and scrolls instead.
        int next = focusables.indexOf(focused) + step;
        if (next >= 0 && next < focusables.size()) {
            focusItem((FormItem) focusables.elementAt(next), 0, 0);
        } else {
            scrollTo(scrollBase + step * ScreenMetrics.lineHeight);
        }
    }

    public final void keyPressed(int keyCode) {
        if (!THJava.running) {
            return;
        }
        TextInput field = TextInput.current;
        if (field != null) {
            // Pound switches the input mode only when the field ignored the key, no choice list is
            // open, and the key did not close the field.
            if (!field.handleKey(keyCode) && keyCode == KEY_POUND && !THJava.choosing && TextInput.current == field) {
                switchInputMode(field);
            }
            updateCommands();
            repaint();
            return;
        }
        // relayout runs first so the focusables match the form being shown.
        relayout();
        int action = 0;
        try {
            // getGameAction can throw for a code with no game action; action then stays 0 and
            // nothing happens.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action == UP || action == DOWN) {
            moveFocus(action == DOWN ? 1 : -1);
        } else if (action == FIRE && focused != null) {
            activate(focused);
        }
        repaint();
    }

    /**
     * Turns a point of the screen into a point of the view.
     */
    private int[] toView(int x, int y) {
        // Undoes the quarter turn. With a view 240 high, screen point 0, 10 becomes view point 10,
        // 239.
        return Preferences.landscape ? new int[] {y, height - 1 - x} : new int[] {x, y};
    }

    private FormItem itemAt(int x, int y) {
        // Undoes the centring, scroll and header offsets used by focusItem.
        int fx = x - offsetX + scrollX;
        int fy = y - headerHeight + scrollBase;
        for (int i = 0; i < focusables.size(); i++) {
            FormItem item = (FormItem) focusables.elementAt(i);
            if (fx >= item.x && fx < item.x + item.width && fy >= item.y && fy < item.y + item.height) {
                return item;
            }
        }
        return null;
    }

    public final void pointerPressed(int px, int py) {
        int[] p = toView(px, py);
        TextInput field = TextInput.current;
        if (field != null) {
            if (!field.onPointerPressed(p[0], p[1])) {
                field.onPointerClick(p[0], p[1]);
            }
            repaint();
            return;
        }
        relayout();
        pendingItem = itemAt(p[0], p[1]);
        pendingOffset = p[1];
        // State 1 means pressed but not yet dragged.
        FormState.states[THJava.currentIndex] = 1;
    }

    public final void pointerDragged(int px, int py) {
        int[] p = toView(px, py);
        int state = FormState.states[THJava.currentIndex];
        // A move of more than 3 pixels turns the press into a drag, state 2, and from then on
        // every move scrolls.
        if (state == 2 || state == 1 && Math.abs(p[1] - pendingOffset) > 3) {
            FormState.states[THJava.currentIndex] = 2;
            // Content follows the pointer: moving it up 10 pixels scrolls the form down by 10.
            scrollTo(scrollBase + pendingOffset - p[1]);
            pendingOffset = p[1];
            repaint();
        }
    }

    public final void pointerReleased(int px, int py) {
        int[] p = toView(px, py);
        FormItem item = pendingItem;
        // Only a press that never became a drag, released over the same item, activates it.
        if (FormState.states[THJava.currentIndex] == 1 && item != null && item == itemAt(p[0], p[1])) {
            // Passes the tap's offset inside the item as the focus point.
            focusItem(item, p[0] - item.x - offsetX + scrollX, p[1] - item.y - headerHeight + scrollBase);
            activate(item);
        }
        // Resets the state to 0 for the next press.
        FormState.states[THJava.currentIndex] = 0;
        pendingItem = null;
        repaint();
    }

    /**
     * Draws the form and the header into the buffer.
     */
    final void render(Graphics g) {
        g.setColor(Preferences.theme == 1 ? 2105376 : 16777215);
        g.fillRect(0, 0, width, height);
        ItemForm form = FormState.currentForm;
        if (form != null) {
            int dx = offsetX - scrollX;
            int dy = headerHeight - scrollBase;
            // The translation lets items paint in form coordinates.
            g.translate(dx, dy);
            for (int i = 0; i < form.body.items.size(); i++) {
                FormItem item = (FormItem) form.body.items.elementAt(i);
                // Items wholly above or below the visible range are skipped.
                if (item != null && item.y + item.height >= scrollBase && item.y <= scrollBase + getListHeight()) {
                    item.paint(g);
                }
            }
            if (focused != null && focused.actionType == 1) {
                g.setColor(3238597);
                // The focus frame is drawn just outside the item.
                g.drawRect(focused.x - 2, focused.y - 1, focused.width + 3, focused.height + 1);
            }
            g.translate(-dx, -dy);
        }
        TextInputItem header = THJava.header;
        header.width = width;
        // rowHeight is nonzero only while the header paints, then goes back to 0.
        rowHeight = headerHeight;
        header.paint(g);
        rowHeight = 0;
        if (menuState == 4) {
            g.setFont(Fonts.smallFont);
            g.drawString("GPS", width - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws the options of a page's choice above the bottom of the view.
     */
    private void paintChoices(Graphics g) {
        Vector choices = THJava.instance.choices;
        int rowH = ScreenMetrics.lineHeight;
        // The list sits above the bottom: four rows of 20 on a 320-high view start at 238.
        int top = height - rowH * choices.size() - 2;
        g.setFont(Fonts.get(0));
        for (int i = 0; i < choices.size(); i++) {
            ChoiceEntry entry = (ChoiceEntry) choices.elementAt(i);
            g.setColor(entry.state == 1 ? 3238597 : 16777215);
            g.fillRect(0, top + i * rowH, width, rowH);
            g.setColor(entry.state == 1 ? 16777215 : 0);
            g.drawString(entry.getLabel(), 4, top + i * rowH + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void paint(Graphics screen) {
        // In landscape everything is drawn into frame first, at the view's turned size.
        Graphics g = frame != null ? frame.getGraphics() : screen;
        THJava.instance.paintScreen(g);
        if (TextInput.current != null) {
            TextInput.current.paint(g);
        }
        if (THJava.choosing) {
            paintChoices(g);
        }
        // The indicator's time stamp is cleared only during a paint, once 2 seconds have passed.
        if (InputIndicator.since != 0L && TextUtil.now() - InputIndicator.since > 2000) {
            InputIndicator.since = 0L;
        }
        if (frame != null) {
            // TRANS_ROT90 turns the view onto the screen by a quarter.
            screen.drawRegion(frame, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
