/*
 * Exercises text entry: multi-tap typing on the canvas, fields that send their text between a
 * prefix and suffix, a multi-line field, a choice on a page, and the phone's own TextBox. Pages
 * are opened with Client.open and items placed with Client.onPage. Key codes are then sent
 * directly, so each case traces one path through the key handler.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class KeyEntryTest {

    @Before
    public void setUp() throws Exception {
        Client.reset();
    }

    private static String text() {
        return TextInput.current.getText();
    }

    @Test
    public void multiTapCyclesCommitsClearsAndKeepsTheLimit() throws Exception {
        Client.fire(4);
        // '2','2' cycles a to b; '3' is another key, so b is committed and d starts.
        Client.key('2', '2', '3');
        assertEquals("bd", text());
        // Four more presses of 3 go e, f, 3 and back to d, so the text is unchanged.
        Client.key('3', '3', '3', '3');
        assertEquals("bd", text());
        // -4 commits d, then code 8 removes it.
        Client.key(-4, 8);
        assertEquals("b", text());
        // After -3 the m from 6 lands before w, giving bmw.
        Client.key('9', -3, '6');
        assertEquals("bmw", text());
        // Each # moves to the next mode: the first makes 4 give G, the second makes it give the
        // digit.
        Client.key(-4, -4, '#', '4');
        assertEquals("bmwG", text());
        Client.key(-4, '#', '4', '4');
        assertEquals("bmwG44", text());
        // With maxLength 6 a seventh character is refused.
        TextInput.current.maxLength = 6;
        Client.key('5');
        assertEquals("bmwG44", text());
    }

    @Test
    public void passwordFieldSendsItsTextBetweenPrefixAndSuffix() throws Exception {
        Client.open("login.org");
        AddressItem field = Client.onPage(new AddressItem(4, 40, 100, 0, 5, 0, StringCodec.encode(""), null, true, 0, 0, 0));
        // CRLF ends each part, so the server reads the prefix, the text and the suffix as separate
        // lines.
        field.prefix = "<fs,1>\r\n";
        field.suffix = "<sb>\r\n";
        Client.fire(field);
        Client.type("pw ");
        Client.key(-5);
        // Leaving the field with -5 sends the prefix and the text line but not the suffix.
        assertEquals("<fs,1>", Client.line());
        assertEquals("<tf,3,pw >", Client.line());
        // The field keeps its text encoded; decoding gives back what was typed, trailing space
        // included.
        assertEquals("pw ", StringCodec.decode(field.value));
        Client.fire(field);
        // OK on the canvas sends the same two lines and then the suffix.
        Client.press(Client.canvas(), "OK", 0);
        assertEquals("<fs,1>", Client.line());
        assertEquals("<tf,3,pw >", Client.line());
        assertEquals("<sb>", Client.line());
    }

    @Test
    public void multiLineFieldSendsItsLinesWithTabs() throws Exception {
        Client.open("note.org");
        AddressItem field = Client.onPage(new AddressItem(4, 40, 100, 0, 7, 0, StringCodec.encode(""), null, true, 3, 0, 0));
        Client.fire(field);
        Client.type("ab");
        Client.key(-5);
        Client.type("c");
        Client.press(Client.canvas(), "OK", 0);
        // -5 in a multi-line field starts a new line, sent as a tab. OK sends the text and closes
        // the input.
        assertEquals("<tf,4,ab\tc>", Client.line());
        assertNull(TextInput.current);
    }

    @Test
    public void pageChoiceMovesWithTwoAndEightAndApplies() throws Exception {
        Client.open("form.org");
        ChoiceItem choice = new ChoiceItem(4, 40, 80, 0, null, (short) 0, null, true);
        choice.options.addElement("a");
        choice.options.addElement("b");
        choice.options.addElement("c");
        Client.fire(Client.onPage(choice));
        // Firing the choice starts choosing; 8 moves down and 2 up, so 8,8,2 goes 0 to 1 to 2 to
        // 1, and -5 applies index 1.
        assertTrue(THJava.choosing);
        Client.key('8', '8', '2', -5);
        assertFalse(THJava.choosing);
        assertEquals(1, choice.selectedIndex);
        assertNull(TextInput.current);
        assertSame(FormState.current.form, FormState.currentForm);
    }

    @Test
    public void phoneEditorBringsTextBack() throws Exception {
        Client.fire(4);
        Client.key('*');
        TextBox box = (TextBox) Client.current();
        assertEquals("www.", box.getString());
        box.setString("native.org");
        // OK copies the TextBox text back into the canvas input and shows the canvas again.
        Client.press(box, "OK", 0);
        assertEquals("native.org", text());
        assertSame(Client.canvas(), Client.current());
        Client.inEvents(() -> THJava.closeInput(0));

        Preferences.inputStyle = 0;
        Client.fire(4);
        box = (TextBox) Client.current();
        box.setString("typed.org");
        Client.press(box, "OK", 0);
        assertEquals("<GU 11 https://typed.org>", Client.line());
        Client.fire(4);
        // The command labelled Strings.get(20) leaves no input open and returns to the canvas.
        Client.press(Client.current(), Strings.get(20), 0);
        assertNull(TextInput.current);
        assertSame(Client.canvas(), Client.current());
    }
}
