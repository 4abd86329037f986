/*
 * Tests the two page forms on a loaded page, Keep page and Page details. Each saves the typed
 * name, with the fav toggle on, as a bookmark for the page. Keep page also stores the page in
 * others and sends an AR line. Both refuse an empty name. setUp loads kept.org first so the forms
 * have a page to act on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

public class PageFormTest {

    @Before
    public void setUp() throws Exception {
        Client.reset();
        Client.open("kept.org");
    }

    /**
     * Opens a page form, names the page, ticks the favourite and saves.
     */
    private static void saveFavourite(String form, String name) throws Exception {
        Client.press(Client.canvas(), form, 0);
        // The name field is found by its empty text, since the form opens with no name.
        Client.fire(AddressItem.class, "");
        Client.type(name);
        Client.key(-5);
        Client.fire(ToggleItem.class, "fav");
        Client.press(Client.canvas(), "Save", 0);
    }

    @Test
    public void keepingAFavouritePageStoresItAndSendsAr() throws Exception {
        saveFavourite("Keep page", "kept");
        // The number in the AR line varies, so only its form is checked.
        assertTrue(Client.line().matches("<AR \\d+>"));
        assertNull(OptionsScreen.current);
        Client.inEvents(EntryStore::load);
        // Keep page stores the full address in others, while the bookmark in entries is found by
        // kept.org.
        ListEntry kept = EntryStore.find("https://kept.org", FormState.session.others, 0);
        assertEquals("kept", kept.value);
        assertEquals("kept", EntryStore.find("kept.org", FormState.session.entries, 0).value);
        assertEquals(0, THJava.sessions[0].mode);
    }

    @Test
    public void pageDetailsKeepAFavouriteAsABookmark() throws Exception {
        saveFavourite("Page details", "fav");
        assertNull(OptionsScreen.current);
        assertEquals("fav", EntryStore.find("kept.org", FormState.session.entries, 0).value);
        // Page details adds only the bookmark; others stays empty.
        assertTrue(FormState.session.others.isEmpty());
    }

    @Test
    public void pageFormsNeedAName() throws Exception {
        Client.press(Client.canvas(), "Page details", 0);
        Client.press(Client.canvas(), "Save", 0);
        assertEquals(Strings.get(175), ((Alert) Client.current()).getString());
        Client.press(Client.current(), "OK", 0);
        assertNotNull(OptionsScreen.current);
    }
}
