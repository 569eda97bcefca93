// Stand-in for the DocBleach library's BleachException (the library is not served by a registry).
package xyz.docbleach.api.exception;

/**
 * A file could not be read or checked.
 */
public class BleachException extends Exception {
    private static final long serialVersionUID = 1L;

    public BleachException(String message, Throwable cause) {
        super(message, cause);
    }
}
