/*
 * Stores one int per session with the view bits of the mask cleared. On load it merges the stored
 * bits with the view bits already in memory, so loading never changes whether the start page, a
 * form or a field is showing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The flag word of each session: 1 the start page is shown, 0x80 a form is open, 0x100 a field is
 * being edited; the other bits come with the session and are kept in the record store "flags".
 */
public final class Flags {

    /**
     * One word per session, starting with only the start-page bit set.
     */
    static int[] flags = {1};
    /** The bits that describe the view and are not kept. */
    private static final int VIEW_BITS = 0x181;

    static void saveFlags() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < flags.length; i++) {
                out.writeInt(flags[i] & ~VIEW_BITS);
            }
            Preferences.write("flags", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    static void loadFlags() {
        DataInputStream in = Preferences.read("flags");
        try {
            // Reads at most flags.length words; a short record stops at the IOException and leaves
            // the remaining words unchanged.
            for (int i = 0; in != null && i < flags.length; i++) {
                flags[i] = in.readInt() | (flags[i] & VIEW_BITS);
            }
        } catch (IOException e) {
        }
    }
}
