/*
 * Turns exceptions that escape the controllers into HTTP responses whose body is a one-entry map
 * under the key error. Spring chooses the handler whose declared type is closest to the thrown
 * exception, so IllegalArgumentException and IllegalStateException reach their own handlers and
 * only other runtime exceptions fall to otro.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.contabilidad.ComprobanteNoEncontradoException;
import com.garrirex.sabal.api.contabilidad.PeriodoCerradoException;
import com.garrirex.sabal.core.asientos.ComprobanteDescuadradoException;

import java.sql.SQLException;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/**
 * Lo que un servicio rechaza llega al escritorio como {@code {"error": mensaje}}, el cuerpo que
 * muestra {@code ApiClient}: datos inválidos 400, comprobante inexistente 404, una operación que
 * el estado actual no admite (período cerrado, límite de licencia, registro repetido) 409.
 */
@RestControllerAdvice
public class ManejadorDeErrores {

    private static final Logger LOG = LoggerFactory.getLogger(ManejadorDeErrores.class);

    /**
     * Service validation failures and Spring's own parameter binding errors all answer 400,
     * carrying the exception's message.
     */
    @ExceptionHandler({IllegalArgumentException.class, DateTimeParseException.class,
            ComprobanteDescuadradoException.class, MissingServletRequestParameterException.class,
            MethodArgumentTypeMismatchException.class})
    public ResponseEntity<Map<String, String>> datosInvalidos(Exception e) {
        return error(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<Map<String, String>> cuerpoIlegible(HttpMessageNotReadableException e) {
        // getMostSpecificCause returns the innermost cause, so the user sees the parser's message
        // rather than Spring's wrapper text.
        return error(HttpStatus.BAD_REQUEST, "La solicitud no tiene el formato esperado: "
                + e.getMostSpecificCause().getMessage());
    }

    @ExceptionHandler(ComprobanteNoEncontradoException.class)
    public ResponseEntity<Map<String, String>> noEncontrado(ComprobanteNoEncontradoException e) {
        return error(HttpStatus.NOT_FOUND, e.getMessage());
    }

    /**
     * IllegalStateException, as thrown by CuentaLookup.exigir and TotpQrService, and closed
     * periods both answer 409.
     */
    @ExceptionHandler({IllegalStateException.class, PeriodoCerradoException.class})
    public ResponseEntity<Map<String, String>> conflicto(RuntimeException e) {
        return error(HttpStatus.CONFLICT, e.getMessage());
    }

    /** Un fallo de la base: una restricción violada (p. ej. un nombre repetido) es 409; el resto, 500. */
    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<Map<String, String>> otro(RuntimeException e) {
        // Walks the whole cause chain, so a SQLException wrapped by a service's RuntimeException
        // is still found.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException sql && esRestriccion(sql)) {
                return error(HttpStatus.CONFLICT, e.getMessage());
            }
        }
        // Only unforeseen failures are logged with their stack trace; the 400, 404 and 409 answers
        // are not logged.
        LOG.error("Error no previsto", e);
        return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
    }

    private static boolean esRestriccion(SQLException e) {
        String estado = e.getSQLState();
        // SQLState class 23 is the standard integrity constraint violation class; the message
        // check also covers errors that carry SQLITE_CONSTRAINT only in their text.
        return (estado != null && estado.startsWith("23"))
                || (e.getMessage() != null && e.getMessage().contains("SQLITE_CONSTRAINT"));
    }

    private static ResponseEntity<Map<String, String>> error(HttpStatus estado, String mensaje) {
        // Map.of rejects null values, so a null message is replaced by the status reason phrase,
        // for example "Conflict".
        return ResponseEntity.status(estado).body(Map.of("error", mensaje == null ? estado.getReasonPhrase() : mensaje));
    }
}
