/*
 * Drives the bookmark form on the canvas through Client to check three outcomes of Save. It files
 * a new entry under the chosen folder, edits the focused entry in place, and stops with an alert
 * on an empty name, on the kind-2 entry or on a name clash the user must confirm. Each test starts
 * from Client.reset, so the store is empty and the start page is shown. Entries are added in the
 * event thread, then keys and commands are pressed as a user would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

public class BookmarkTest {

    @Before
    public void setUp() throws Exception {
        Client.reset();
    }

    /**
     * Opens the bookmark form and, unless name is null, fires the name field, found by its current
     * text or by "" when the form's data has no name, then types name and leaves the field with
     * key -5. With null the form is left untouched, which the empty-field case relies on.
     */
    private static void bookmark(String name) throws Exception {
        Client.press(Client.canvas(), "Bookmark", 0);
        if (name != null) {
            Client.fire(AddressItem.class, OptionsScreen.current.model.data.name == null ? "" : OptionsScreen.current.model.data.name);
            Client.type(name);
            Client.key(-5);
        }
    }

    /**
     * Reads the text of the screen now current, which must be an Alert; any other screen fails the
     * cast.
     */
    private static String alert() throws Exception {
        return ((Alert) Client.current()).getString();
    }

    @Test
    public void newBookmarkIsStoredInItsFolder() throws Exception {
        Client.add("news", "news", null, 1);
        Client.open("example.org");
        bookmark("ex");
        // Fires the choice item whose kind is 0; the checks below show this puts the bookmark in
        // the "news" folder added first.
        Client.fire(ChoiceItem.class, "0");
        Client.press(Client.canvas(), "Save", 0);
        assertNull(OptionsScreen.current);
        Client.inEvents(EntryStore::load);
        ListEntry e = EntryStore.find(FormState.session.entries, "ex", "news");
        assertEquals("https://example.org", e.address);
        Client.inEvents(THJava.instance::showHome);
        Client.focusRow("ex");
        // On the start page a bookmark row carries its folder name in key.
        assertEquals("news", TextInputItem.current.key);
    }

    @Test
    public void focusedBookmarkIsChangedInPlace() throws Exception {
        Client.add("one", "", "https://one.org", 0);
        Client.add("other", "", "https://other.org", 0);
        Client.focusRow("one");
        bookmark("two");
        Client.press(Client.canvas(), "Save", 0);
        // Still two entries: saving from the focused row replaced its name without adding a row.
        assertEquals(2, FormState.session.entries.size());
        ListEntry e = (ListEntry) FormState.session.entries.elementAt(0);
        assertEquals("two", e.value);
        Client.focusRow("two");
        Client.press(Client.canvas(), "Bookmark", 0);
        Client.fire(AddressItem.class, "https://one.org");
        Client.type("x.org");
        Client.key(-5);
        Client.press(Client.canvas(), "Save", 0);
        // assertSame proves the second save changed the same ListEntry object rather than storing
        // a new one.
        assertSame(e, FormState.session.entries.elementAt(0));
        assertEquals("x.org", e.address);
        assertEquals(2, FormState.session.entries.size());
    }

    @Test
    public void emptyFieldsClashesAndProtectedEntriesStopTheSave() throws Exception {
        bookmark(null);
        Client.press(Client.canvas(), "Save", 0);
        // Saving with no name shows alert 175, and after OK the form stays open for another try.
        assertEquals(Strings.get(175), alert());
        Client.press(Client.current(), "OK", 0);
        assertNotNull(OptionsScreen.current);
        Client.press(Client.canvas(), "Back", 0);

        Client.add("p", "", "https://p.org", 2);
        ListEntry a = Client.add("a", "", "https://a.org", 0);
        Client.open("y.org");
        bookmark("p");
        Client.press(Client.canvas(), "Save", 0);
        // The name p belongs to the kind-2 entry, so the save is stopped with alert 230.
        assertEquals(Strings.get(230), alert());
        Client.press(Client.current(), "OK", 0);
        Client.press(Client.canvas(), "Back", 0);

        bookmark("a");
        Client.press(Client.canvas(), "Save", 0);
        // Name a clashes with an existing entry: alert 194 asks first, and the command labelled
        // Strings.get(20) leaves entry a in place and the form open.
        assertEquals(Strings.get(194), alert());
        Client.press(Client.current(), Strings.get(20), 0);
        assertNotNull(OptionsScreen.current);
        assertSame(a, FormState.session.entries.elementAt(1));
        Client.press(Client.canvas(), "Save", 0);
        // Pressing Strings.get(260) on the repeated alert puts a new entry at a's index, so the
        // count stays two and p is unchanged.
        Client.press(Client.current(), Strings.get(260), 0);
        assertNull(OptionsScreen.current);
        ListEntry replaced = (ListEntry) FormState.session.entries.elementAt(1);
        assertEquals("https://y.org", replaced.address);
        assertTrue(replaced != a);
        assertEquals("https://p.org", ((ListEntry) FormState.session.entries.elementAt(0)).address);
        assertEquals(2, FormState.session.entries.size());
        Client.inEvents(THJava.instance::showHome);
        Client.focusRow("a");
        // The replaced row shows the new address as its hint.
        assertEquals("https://y.org", TextInputItem.current.hint);
    }
}
