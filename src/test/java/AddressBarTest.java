/*
 * Drives the address field through the Client helper: Client.fire opens a field, type and key feed
 * it input, and line gives the line sent to the server. The cases cover picking bookmark and
 * scheme suggestions with key -2, sending with -5, tapping a suggestion, searches sent as GS
 * lines, and form fields that keep or trim their text. setUp resets Client and clears
 * TextInput.lastUrl, so each case starts with no remembered address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AddressBarTest {

    @Before
    public void setUp() throws Exception {
        Client.reset();
        TextInput.lastUrl = null;
    }

    private static String text() {
        return TextInput.current.getText();
    }

    @Test
    public void typedAddressPicksABookmarkAndOpensIt() throws Exception {
        Client.add("Example", "", "https://www.example.org", 0);
        Client.fire(4);
        assertEquals("www.", text());
        Client.type("exa");
        assertEquals("exa", text());
        Client.key(-2);
        assertEquals("https://www.example.org", text());
        Client.key(-5);
        // The bookmark address goes out as a GU request, the field closes, the page becomes
        // current and is recorded as visited, and bit 1 is cleared because a page, not the start
        // page, is shown.
        assertEquals("<GU 17 https://www.example.org>", Client.line());
        assertNull(TextInput.current);
        assertEquals("https://www.example.org", FormState.current.getUrl());
        assertEquals("https://www.example.org", ((ListEntry) FormState.store.visited.lastElement()).address);
        assertEquals(0, Flags.flags[0] & 1);
        Client.press(Client.canvas(), "Go to", 0);
        assertEquals("https://www.example.org", text());
    }

    @Test
    public void suggestionsCompleteSchemesAndEndingsAndListAnAddressOnce() throws Exception {
        Client.fire(4);
        Client.type("h");
        Client.key(-2);
        assertEquals("http://", text());
        Client.key(-2);
        assertEquals("https://", text());
        // Two -1 keys go back up past the suggestions and restore the typed "h".
        Client.key(-1, -1);
        assertEquals("h", text());
        Client.key(8);
        Client.type("abc.");
        // After "abc." the second suggestion down completes the ending as "abc.net".
        Client.key(-2, -2);
        assertEquals("abc.net", text());
        Client.inEvents(() -> THJava.closeInput(0));

        Client.add("X", "", "https://x.org", 0);
        FormState.store.visited.addElement(new ListEntry(null, null, "http://www.x.org/", 0));
        Client.fire(4);
        Client.type("x");
        Client.key(-2);
        assertEquals("https://x.org", text());
        // Two more downs pass the last suggestion and leave the field, which keeps the typed "x"
        // in lastUrl.
        Client.key(-2, -2);
        assertNull(TextInput.current);
        assertEquals("x", TextInput.lastUrl);
    }

    @Test
    public void downOnAnEmptyFieldLeavesIt() throws Exception {
        Client.fire(4);
        Client.key(8, 8, 8, 8);
        assertEquals("", text());
        final TextInput field = TextInput.current;
        // handleKey runs on the event thread through inEvents; on an empty field, down returns
        // true and closes the field.
        Client.inEvents(() -> assertTrue(field.handleKey(-2)));
        assertNull(TextInput.current);
    }

    @Test
    public void tapPicksASuggestion() throws Exception {
        final AddressItem field = (AddressItem) Client.fire(4);
        Client.type("h");
        final int row = FormState.getFont(2, false).getHeight();
        Client.inEvents(() -> {
            Display2 d = Client.canvas();
            int top = field.y + d.headerHeight - d.scrollBase + row + 5;
            d.pointerPressed(field.x + 10, top + 2 + row + row / 2);
        });
        assertEquals("https://", text());
    }

    @Test
    public void searchesSendGs() throws Exception {
        Client.fire(6);
        Client.type("news");
        Client.key(-5);
        assertEquals("<GS 1 4 news>", Client.line());
        Client.fire(4);
        Client.type("cats");
        // Down then enter on the address field's search suggestion sends the same GS line as the
        // search field.
        Client.key(-2, -5);
        assertEquals("<GS 1 4 cats>", Client.line());

        Client.open("p.org");
        AddressItem box = Client.onPage(new AddressItem(4, 40, 100, 0, 2, 0, StringCodec.encode(""), null, true, 0, 0, 0));
        Client.fire(box);
        Client.type("kept");
        // A page's field closed with mode 2 keeps its text, which reopening the field shows.
        Client.inEvents(() -> THJava.closeInput(2));
        Client.fire(box);
        assertEquals("kept", text());
    }

    @Test
    public void formRowsTakeTheTrimmedText() throws Exception {
        Client.open("row.org");
        Client.press(Client.canvas(), "Bookmark", 0);
        Client.fire(AddressItem.class, "");
        Client.type(" ab ");
        Client.key(-5);
        // The typed " ab " is stored trimmed as the bookmark's name.
        assertEquals("ab", OptionsScreen.current.model.data.name);
        Client.fire(AddressItem.class, "ab");
        Client.key(8);
        Client.key(-5);
        assertEquals("ab", OptionsScreen.current.model.data.name);
        assertEquals("https://row.org", OptionsScreen.current.model.data.label);
    }
}
