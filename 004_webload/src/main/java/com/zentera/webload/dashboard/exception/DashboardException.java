/*
 * An exception for dashboard REST handlers that carries a ready-built JAX-RS Response, so the
 * container answers with its status and a one-field JSON body wherever in a request it is thrown.
 */
package com.zentera.webload.dashboard.exception;

import java.util.Collections;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Error of a dashboard request. It carries its HTTP status (500 unless given) and reaches the caller
 * as a JSON body {"message": ...}.
 */
public class DashboardException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    public DashboardException(String message) {
        this(message, null, Response.Status.INTERNAL_SERVER_ERROR);
    }

    public DashboardException(String message, Throwable cause) {
        this(message, cause, Response.Status.INTERNAL_SERVER_ERROR);
    }

    public DashboardException(String message, Response.Status status) {
        this(message, null, status);
    }

    /**
     * Every public constructor ends here. The message serves both as the exception message and as
     * the body's only field, and cause may be null.
     */
    private DashboardException(String message, Throwable cause, Response.Status status) {
        super(message, cause, Response.status(status)
                .entity(Collections.singletonMap("message", message))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }
}
