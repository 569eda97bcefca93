// Stand-in for the DocBleach library's BleachSession (the library is not served by a registry).
package xyz.docbleach.api;

import java.io.InputStream;
import java.io.OutputStream;

import xyz.docbleach.api.bleach.DefaultBleach;
import xyz.docbleach.api.exception.BleachException;

/**
 * Checks files with a bleach and counts the threats it finds.
 */
public class BleachSession {
    private final DefaultBleach bleach;
    private int threats;

    public BleachSession(DefaultBleach bleach) {
        this.bleach = bleach;
    }

    /** Copies the file to the output and counts its threats. */
    public void sanitize(InputStream in, OutputStream out) throws BleachException {
        // Output here is an unchanged copy, whereas DocBleach writes the file with its threats
        // removed.
        threats += bleach.sanitize(in, out);
    }

    public int threatCount() {
        return threats;
    }
}
