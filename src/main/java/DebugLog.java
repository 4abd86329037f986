/*
 * Keeps a vector of pending protocol lines. open drops earlier lines that start with a tag, write
 * appends, and take joins them and clears the vector. setLevel flushes them through
 * THJava.sendLine. requestFor builds the request line for an address while it updates the history
 * and the current page, and escape prepares text for such lines.
 */
import java.util.Vector;

/**
 * The setting lines held back while the start page is shown, which go to the server before the
 * next line or when the settings form closes, and the request lines for addresses.
 */
public final class DebugLog {

    /** Cleared when the server cannot be reached; setting lines are held back only while set. */
    static boolean enabled = true;
    private static Vector lines = new Vector();

    /**
     * Starts the entry of a setting: a held line of the same setting is dropped.
     */
    static void open(String tag) {
        // The walk goes backward so that removing an element does not skip the one after it.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (((String) lines.elementAt(i)).startsWith(tag)) {
                lines.removeElementAt(i);
            }
        }
    }

    static void write(String line) {
        lines.addElement(line);
    }

    /**
     * Returns the held lines and forgets them.
     */
    static String take() {
        StringBuffer out = new StringBuffer();
        // Lines are joined in the order they were written.
        for (int i = 0; i < lines.size(); i++) {
            out.append((String) lines.elementAt(i));
        }
        lines.removeAllElements();
        return out.toString();
    }

    /**
     * Takes the connection state of the session (see FormState.flagBits) and whether to hold lines
     * again; unless the last connection failed, the held lines go to the server now.
     */
    static void setLevel(int state, boolean enable) {
        enabled = enable;
        if ((state & 2) == 0 && lines.size() > 0) {
            // Sending an empty line is what carries the held lines out, ahead of it.
            THJava.sendLine(THJava.currentIndex, "");
        }
    }

    /**
     * Escapes backslashes and the closing angle bracket, so that text fits in a protocol line.
     */
    static String escape(String text) {
        // "a>b" becomes "a\>b", and a lone backslash becomes two.
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '>') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Returns the request line for an address and makes the address the current page and the
     * latest entry of the history. An address without a scheme takes https or http as
     * Preferences.secure says.
     */
    static String requestFor(String address) {
        // Only an address without "://" gets a scheme; Preferences.secure set to 1 picks https.
        String url = address.indexOf("://") >= 0 ? address : (Preferences.secure == 1 ? "https://" : "http://") + address;
        Vector visited = FormState.store.visited;
        // Earlier visits of the same address are removed, so it appears once, as the last entry.
        for (int i = visited.size() - 1; i >= 0; i--) {
            if (url.equals(((ListEntry) visited.elementAt(i)).address)) {
                visited.removeElementAt(i);
            }
        }
        visited.addElement(new ListEntry(null, null, url, 0));
        FormState.store.modified = true;
        Page page = new Page(null, url);
        // The new page links back to the one it replaces, keeping the chain of earlier pages.
        page.previousPage = FormState.current;
        FormState.current = page;
        // The length is in hex: an address of 20 characters gives "14".
        return "<GU " + Integer.toHexString(url.length()) + " " + url + ">\r\n";
    }
}
