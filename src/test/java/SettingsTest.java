/*
 * Changes settings through the Settings form and checks what Save sends and stores. setUp sets
 * every preference the form shows to known values and resets the fonts, because Preferences is
 * static and Client.reset restores only input style and view mode. Choice items are found by their
 * kind and toggles by name, so fire(ChoiceItem, "1") finds the kind-1 choice wherever it sits.
 * Lines are checked in the order Save sends them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Client.reset();
        Preferences.ipMode = 2;
        Preferences.zoomLevel = 2;
        Preferences.fontSize = 2;
        Preferences.secure = 1;
        Preferences.landscape = false;
        Preferences.userAgent = Strings.get(104);
        Fonts.reset();
        THJava.listSupported = true;
    }

    private static void open() throws Exception {
        Client.press(Client.canvas(), "Settings", 0);
    }

    private static void save() throws Exception {
        Client.press(Client.canvas(), "Save", 0);
    }

    @Test
    public void savedChangesReachTheServerAndAreStored() throws Exception {
        open();
        // Firing the kind-1 choice steps ipMode and wraps: 2 goes to 3 here, and 3 goes to 0 in
        // the zoom test.
        Client.fire(ChoiceItem.class, "1");
        Client.fire(ToggleItem.class, "mdlayout");
        save();
        // The layout toggle changes the user agent to Strings.get(105), sent as the first line.
        assertEquals("<UA 18 " + Strings.get(105) + ">", Client.line());
        assertEquals("<IQ 3>", Client.line());
        assertNull(OptionsScreen.current);
        // Both are cleared in memory and then loaded back, showing they were stored.
        Preferences.ipMode = 0;
        Preferences.userAgent = null;
        Preferences.loadPrefs();
        assertEquals(3, Preferences.ipMode);
        assertEquals(Strings.get(105), Preferences.userAgent);
    }

    @Test
    public void layoutAloneIsSentOnCloseFromTheStartPage() throws Exception {
        open();
        Client.fire(ToggleItem.class, "mdlayout");
        save();
        assertEquals("<UA 18 " + Strings.get(105) + ">", Client.line());
    }

    @Test
    public void imageQualityAndZoomMapTheirChoices() throws Exception {
        Preferences.ipMode = 3;
        Preferences.zoomLevel = 1;
        open();
        Client.fire(ChoiceItem.class, "1");
        // The kind-2 choice takes zoomLevel from 1 to 3, sent in a CI line with the canvas size.
        Client.fire(ChoiceItem.class, "2");
        save();
        assertEquals("<IQ 0>", Client.line());
        assertEquals("<CI " + Client.canvas().width + " " + Client.canvas().height + " 3 0>", Client.line());
        assertEquals(0, Preferences.ipMode);
        assertEquals(3, Preferences.zoomLevel);
    }

    @Test
    public void backAppliesNothing() throws Exception {
        open();
        Client.fire(ChoiceItem.class, "1");
        Client.fire(ToggleItem.class, "https");
        // The https toggle shows an alert first; OK returns to the form, and Back then drops both
        // changes.
        Client.press(Client.current(), "OK", 0);
        Client.press(Client.canvas(), "Back", 0);
        assertNull(OptionsScreen.current);
        assertEquals(2, Preferences.ipMode);
        assertEquals(1, Preferences.secure);
        // Waits 300 ms and still finds no line, so nothing was sent either.
        Thread.sleep(300);
        assertTrue(Client.lines.isEmpty());
    }

    @Test
    public void fontSizeResizesTheFontsAndSendsAtOnce() throws Exception {
        open();
        Client.fire(ChoiceItem.class, "0");
        Client.fire(ChoiceItem.class, "1");
        save();
        assertEquals("<IQ 3>", Client.line());
        assertEquals(3, Preferences.fontSize);
        // fontSize 3 gives large fonts, both in Fonts and on item 4 of the shown form.
        assertEquals(Font.SIZE_LARGE, Fonts.get(0).getSize());
        assertEquals(Font.SIZE_LARGE, ((FormItem) FormState.currentForm.body.items.elementAt(4)).font.getSize());
    }

    @Test
    public void httpsOffWarnsAndOrientationTurnsTheView() throws Exception {
        int width = Client.canvas().width;
        int height = Client.canvas().height;
        open();
        Client.fire(ToggleItem.class, "https");
        // Turning https off shows an alert before the form can go on.
        assertTrue(Client.current() instanceof javax.microedition.lcdui.Alert);
        Client.press(Client.current(), "OK", 0);
        Client.fire(ToggleItem.class, "lsorient");
        save();
        assertEquals(0, Preferences.secure);
        assertTrue(Preferences.landscape);
        // Landscape swaps the canvas width and height.
        assertEquals(height, Client.canvas().width);
        assertEquals(width, Client.canvas().height);
        Client.canvas().getListWidth();
        Client.inEvents(() -> THJava.instance.showScreen(0, 153));
        // After showScreen(0, 153) the width is the portrait width again.
        assertEquals(width, Client.canvas().width);
    }
}
