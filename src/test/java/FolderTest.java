/*
 * Checks the folder forms on the start page. A new folder is made from the focused bookmark, and a
 * rename updates the folder list, the folder row and the titles of its bookmarks. Blank or taken
 * names are refused with an alert. save drives either form: it fires the name field by its current
 * text, types the new name and saves. expectAlert checks the alert, dismisses it and backs out of
 * the form for the next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

public class FolderTest {

    @Before
    public void setUp() throws Exception {
        Client.reset();
    }

    private static void save(String command, String oldName, String newName) throws Exception {
        Client.press(Client.canvas(), command, 0);
        Client.fire(AddressItem.class, oldName);
        // The typed name replaces the field's old text, as the results below show.
        Client.type(newName);
        Client.key(-5);
        Client.press(Client.canvas(), "Save", 0);
    }

    private static void expectAlert(int id) throws Exception {
        assertEquals(Strings.get(id), ((Alert) Client.current()).getString());
        Client.press(Client.current(), "OK", 0);
        assertNotNull(OptionsScreen.current);
        Client.press(Client.canvas(), "Back", 0);
    }

    @Test
    public void newFolderTakesTheFocusedBookmarkAndRenameFollows() throws Exception {
        ListEntry b = Client.add("b", "", "https://b.org", 0);
        Client.add("c", "", "https://c.org", 0);
        Client.focusRow("b");
        save("New folder", "b", "docs");
        assertNull(OptionsScreen.current);
        Client.inEvents(EntryStore::load);
        EntryStore s = FormState.session;
        // The new folder is first in names; c moves to the front, then the folder entry of kind 1,
        // then b, now titled docs.
        assertEquals("docs", s.names.elementAt(0));
        assertEquals("c", ((ListEntry) s.entries.elementAt(0)).value);
        assertEquals(1, ((ListEntry) s.entries.elementAt(1)).kind);
        // b is read again after load, so the rename below is checked on the object the store
        // holds.
        b = (ListEntry) s.entries.elementAt(2);
        assertEquals("docs", b.title);

        // A second folder lets the rename check that only the renamed one changes and keeps its
        // place.
        Client.add("misc", "misc", null, 1);
        Client.inEvents(THJava.instance::showHome);
        Client.focusRow("docs");
        save("Rename folder", "docs", "work");
        assertEquals("work", s.names.elementAt(0));
        assertEquals("misc", s.names.elementAt(1));
        assertEquals("work", ((ListEntry) s.entries.elementAt(1)).value);
        assertEquals("work", b.title);
        Client.focusRow("b");
        assertEquals("work", TextInputItem.current.key);
    }

    @Test
    public void blankAndExistingNamesAreRefused() throws Exception {
        Client.add("misc", "misc", null, 1);
        // A single space counts as blank and gives alert 161; a name already in names gives 160.
        save("New folder", "", " ");
        expectAlert(161);
        save("New folder", "", "misc");
        expectAlert(160);
        Client.add("docs", "docs", null, 1);
        Client.focusRow("docs");
        save("Rename folder", "docs", "misc");
        expectAlert(160);
        Client.focusRow("docs");
        save("Rename folder", "docs", " ");
        expectAlert(161);
        Client.focusRow("docs");
        // Renaming a folder to its own name is not a clash: the form closes and no folder is
        // added.
        save("Rename folder", "docs", "docs");
        assertNull(OptionsScreen.current);
        assertEquals(2, FormState.session.names.size());
    }
}
