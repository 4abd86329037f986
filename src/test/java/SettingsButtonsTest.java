/*
 * Opens options screen 0 in the event thread before each test and fires its buttons by their
 * string labels. Each test checks where a button leads: the search list, the language list, a view
 * switch sent to the server, the list of string tables, and an alert chain. Labels come from
 * Strings, so the tests follow whichever table is loaded. The language test restores table 1 so
 * later tests see the usual labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class SettingsButtonsTest {

    @Before
    public void setUp() throws Exception {
        Client.reset();
        Client.inEvents(() -> new OptionsScreen(0).open());
    }

    @Test
    public void searchEngineChoiceGoesToSearches() throws Exception {
        Client.fire(ActionItem.class, Strings.get(169));
        assertNull(OptionsScreen.current);
        List list = (List) Client.current();
        assertEquals(Lists.entries.size(), list.size());
        // A null label selects index 2 and sends SELECT_COMMAND; the choice is kept in
        // Lists.selected and the canvas comes back.
        Client.press(list, null, 2);
        assertSame(Client.canvas(), Client.current());
        assertEquals(2, Lists.selected);
        // Start page item 6 takes the query: key 5 once gives j, and -5 sends it with the chosen
        // list entry.
        Client.fire(6);
        Client.key('5');
        Client.key(-5);
        assertEquals("<GS 3 1 j>", Client.line());
    }

    @Test
    public void languageChoiceChangesTheStringTable() throws Exception {
        Client.fire(ActionItem.class, Strings.get(181));
        List list = (List) Client.current();
        assertEquals(0, list.getSelectedIndex());
        // Index 1 sets defaultKey 2 and reloads the strings, so labels on the shown form change
        // too.
        Client.press(list, null, 1);
        try {
            assertEquals(2, Strings.defaultKey);
            assertEquals("Sprache", Strings.get(181));
            assertEquals("Adresse", ((TextInputItem) FormState.currentForm.body.items.elementAt(3)).value);
            // Set to 1 in memory, then loading prefs gives 2 again, so the choice was saved.
            Strings.defaultKey = 1;
            Preferences.loadPrefs();
            assertEquals(2, Strings.defaultKey);
        } finally {
            Strings.defaultKey = 1;
            Strings.load();
            Preferences.savePrefs();
            Client.inEvents(Client.canvas()::reloadItems);
        }
    }

    @Test
    public void switchViewSendsVw() throws Exception {
        Client.fire(ActionItem.class, Strings.get(237));
        assertEquals("<VW>", Client.line());
        // The switch sets viewMode 2 and marks pending[0] as well as sending VW.
        assertEquals(2, Preferences.viewMode);
        assertTrue(THJava.pending[0]);
        assertNull(OptionsScreen.current);
    }

    @Test
    public void screen181ListsTheStringTables() throws Exception {
        Client.fire(ActionItem.class, Strings.get(283));
        List list = (List) Client.current();
        assertEquals(Strings.get(181), list.getTitle());
        assertEquals(Lists.secondaryOptions.size(), list.size());
        // Back leaves the string table as it was.
        Client.press(list, "Back", 0);
        assertEquals(1, Strings.defaultKey);
    }

    @Test
    public void aboutShowsItsDetail() throws Exception {
        Client.fire(ActionItem.class, Strings.get(257));
        javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) Client.current();
        assertEquals(Strings.get(258), alert.getString());
        // The command labelled Strings.get(162) leads to a second alert; its OK returns to the
        // canvas with the options screen still open.
        Client.press(alert, Strings.get(162), 0);
        assertEquals(Strings.get(46), ((javax.microedition.lcdui.Alert) Client.current()).getString());
        Client.press(Client.current(), "OK", 0);
        assertSame(Client.canvas(), Client.current());
        assertTrue(OptionsScreen.current != null);
    }
}
