/*
 * Writes protocol lines to the proxy over a stream connection that opens lazily. Each write
 * records success or failure in this session's two bits of FormState.flagBits. A failure drops
 * stream, so the next write reconnects.
 */
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A session with the proxy server at the address of the JAD attribute Server-URL. The connection
 * opens with the first line written after stream was dropped.
 */
public final class Connection {

    OutputStream stream;
    /** The address of the session's page, and 1 in mode while it has one. */
    byte[] defaultUrl = StringCodec.encode("");
    int mode = 0;
    private final int index;
    private StreamConnection socket;

    Connection(int index) {
        this.index = index;
    }

    /**
     * Writes lines to the server. A failure marks the session as failed in FormState.flagBits and
     * holds back the setting lines of DebugLog.
     */
    final synchronized void write(String lines) {
        // Each session owns two bits: index 0 uses bits 0 and 1, and index 1 uses bits 2 and 3.
        int shift = index << 1;
        try {
            if (stream == null) {
                // An earlier socket is closed before a new one opens, so only one is held per
                // session.
                if (socket != null) {
                    socket.close();
                }
                socket = (StreamConnection) Connector.open(THJava.instance.getAppProperty("Server-URL"));
                stream = socket.openOutputStream();
            }
            stream.write(StringCodec.encode(lines));
            stream.flush();
            // Clears both bits and sets the low one. For index 1, the bits become 01 at bits 2 and
            // 3.
            FormState.flagBits = FormState.flagBits & ~(3 << shift) | 1 << shift;
        } catch (Exception e) {
            stream = null;
            // Sets the high bit of the pair, the value 2 that DebugLog.setLevel tests, and sets
            // loadState 2 on the current page.
            FormState.flagBits = FormState.flagBits & ~(3 << shift) | 2 << shift;
            DebugLog.enabled = false;
            if (FormState.current != null) {
                FormState.current.loadState = 2;
            }
        }
    }
}
