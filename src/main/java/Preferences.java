/*
 * Settings live in static fields and are written as one record in a fixed order: fontSize, six
 * bytes, landscape, viewMode, pendingFlags, userAgent and Strings.defaultKey. loadPrefs reads them
 * back in the same order, so a new field goes at the same place in both. read and write serve
 * every record store, each holding a single record with id 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The user's settings, kept in the record store "prefs".
 */
public final class Preferences {

    /** 1 to 7, see Fonts. */
    static int fontSize = 2;
    /** Image quality: 1 low, 2 medium, 3 high, 0 no images. */
    static byte ipMode = 2;
    static byte secure = 1;
    /** 1 edits text in place on the canvas, 0 in the phone's editor. */
    static byte inputStyle = 1;
    /** 0 light, 1 dark. */
    static byte theme = 0;
    static byte zoomLevel = 2;
    /** Bit 1: GPS is offered; bit 0: it is switched on. */
    static byte gpsFlags = 2;
    static boolean landscape = false;
    static int viewMode = 0;
    static int pendingFlags = 0;
    static String userAgent;
    /** The folder names of the bookmark form's choice, with the no-folder entry last. */
    static String[] listNames = new String[0];
    /** The ids of the page actions that the server has enabled. */
    static Vector actions = new Vector();

    static boolean isActionEnabled(String id) {
        // Vector.contains matches by equals, so the ids compare as strings.
        return actions.contains(id);
    }

    static void savePrefs() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(fontSize);
            out.writeByte(ipMode);
            out.writeByte(secure);
            out.writeByte(inputStyle);
            out.writeByte(theme);
            out.writeByte(zoomLevel);
            out.writeByte(gpsFlags);
            out.writeBoolean(landscape);
            out.writeInt(viewMode);
            out.writeInt(pendingFlags);
            out.writeUTF(userAgent);
            out.writeInt(Strings.defaultKey);
            write("prefs", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    static void loadPrefs() {
        DataInputStream in = read("prefs");
        // With no stored record, the defaults above stay.
        if (in == null) {
            return;
        }
        try {
            // If the record ends early, the fields read so far take their stored values and the
            // rest keep what they had.
            fontSize = in.readInt();
            ipMode = in.readByte();
            secure = in.readByte();
            inputStyle = in.readByte();
            theme = in.readByte();
            zoomLevel = in.readByte();
            gpsFlags = in.readByte();
            landscape = in.readBoolean();
            viewMode = in.readInt();
            pendingFlags = in.readInt();
            userAgent = in.readUTF();
            // The choice of string table goes back into Strings.
            Strings.defaultKey = in.readInt();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the record of a record store, or null when there is none.
     */
    static DataInputStream read(String name) {
        try {
            // The store is made if it is missing, so the first read creates an empty store and
            // returns null.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // Only record 1 is read; its bytes are held in memory, so the stream still works
                // after the store is closed.
                return rs.getNumRecords() == 0 ? null : new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure gives null, the same as having no record.
            return null;
        }
    }

    /**
     * Stores data as the one record of a record store.
     */
    static void write(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The first write adds record 1 and later writes replace it, so the store always keeps
            // one record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
