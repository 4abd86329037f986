/*
 * load fills a fresh 400-slot array and swaps it in only at the end, so get keeps answering from
 * the old table while a new one loads. get returns an empty string for ids beyond the table or
 * never set. read walks the resource one character at a time and drops every CR.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The string table in use, read from the resource /strings{defaultKey}.txt, one "id=text" a line.
 */
public final class Strings {

    /** The key of the table in use; Lists.secondaryOptions lists the tables. */
    static int defaultKey = 1;
    private static String[] table = new String[0];

    static String get(int id) {
        return id < table.length && table[id] != null ? table[id] : "";
    }

    static void load() {
        String[] t = new String[400];
        Vector lines = read("/strings" + defaultKey + ".txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // The text after the first '=' is kept whole, so it may itself contain '='.
            t[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
        }
        table = t;
    }

    /**
     * Returns the lines of a UTF-8 resource that hold an "=", or none when it is missing.
     */
    static Vector read(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = Strings.class.getResourceAsStream(name);
            if (in == null) {
                return lines;
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    // indexOf > 0 needs at least one character before the '=', so a line that
                    // starts with '=' is skipped.
                    if (line.toString().indexOf('=') > 0) {
                        lines.addElement(line.toString());
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (java.io.IOException e) {
        }
        return lines;
    }
}
