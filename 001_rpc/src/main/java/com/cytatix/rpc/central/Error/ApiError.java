/*
 * Plain holder for an error reply: the three fields are filled once through the constructor, or
 * one by one through the setters, and read back through the getters when the body is written out.
 */
package com.cytatix.rpc.central.Error;

/**
 * JSON error body: an error code, a short message and a description.
 */
public class ApiError {
    /**
     * The class never uses this constant itself, so errorCode holds whatever value a caller passes
     * in.
     */
    public static final int NOT_FOUND = 404;

    private int errorCode;
    private String message;
    private String description;

    public ApiError() {
    }

    public ApiError(int errorCode, String message, String description) {
        this.errorCode = errorCode;
        this.message = message;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
