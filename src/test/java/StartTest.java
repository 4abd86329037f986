/*
 * Starts the client without reset and checks the start page it opens on. The canvas is shown with
 * the store's form, item 4 is an address field of type 0 and item 6 one of type 6. Bit 1 of
 * Flags.flags[0] is set and the header reads Browser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheStartPage() throws Exception {
        Client.start();
        Display2 canvas = Client.canvas();
        assertSame(canvas, Client.current());
        EntryStore store = EntryStore.instance;
        assertSame(store.form, FormState.currentForm);
        assertEquals(0, ((AddressItem) store.page.items.elementAt(4)).inputType);
        assertEquals(6, ((AddressItem) store.page.items.elementAt(6)).inputType);
        assertTrue((Flags.flags[0] & 1) != 0);
        assertEquals("Browser", THJava.header.value);
    }
}
