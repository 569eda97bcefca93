package com.zentera.webload.reporter.services.exceptions;

/**
 * A licence could not be read or is not granted.
 */
public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
