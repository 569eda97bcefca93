/*
 * Reports the outcome of a request as a status, a numeric message id and a cause string. serialize
 * writes the status as 16 bits, the message as a varint and the cause as a string. parse reads
 * them back in the same order and maps the status through Status.reverse.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.io.InvalidObjectException;

/**
 * Status codes are derived from the HTTP status codes:
 * 2xx - Success
 * 4xx - Errors caused by improper requests
 * 5xx - Errors inside the communication service
 */
public class ResponseInfo extends AbstractDTO {

    // Status codes of a response
    public enum Status {
        OK(200),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        FORBIDDEN(403),
        NOT_FOUND(404),
        SERVICE_ERROR(500),
        ;

        private final short statusId;

        Status(int status) {
            this.statusId = (short) status;
        }

        public short getStatusId() {
            return statusId;
        }

        /**
         * Unboxes the Short for the switch. Any code other than the six listed, for example 302,
         * throws InvalidObjectException.
         */
        public static Status reverse(Short event) throws InvalidObjectException {
            switch (event) {
                case 200:
                    return OK;
                case 400:
                    return BAD_REQUEST;
                case 401:
                    return UNAUTHORIZED;
                case 403:
                    return FORBIDDEN;
                case 404:
                    return NOT_FOUND;
                case 500:
                    return SERVICE_ERROR;

                default:
                    throw new InvalidObjectException(event.toString());
            }
        }
    }
    // Attributes
    private Status status;
    /**
     * Holds a ResponseMessage id as an int rather than the enum, for example 1001 for DONE;
     * ResponseMessage.reverse maps it back.
     */
    private int message;
    private String cause;
    // Constructors
    public ResponseInfo() {
    }

    public ResponseInfo(Status status, int message) {
        this.status = status;
        this.message = message;
        // The two-argument form stores an empty cause instead of leaving it null.
        this.cause = "";
    }

    public ResponseInfo(Status status, int message, String cause) {
        this.status = status;
        this.message = message;
        this.cause = cause;
    }

    /**
     * {@inheritDoc}
     * @return ResponseInfo
     */
    @Override
    public DTOType getType() {
        return DTOType.RESPONSE_INFO;
    }

    // Methods
    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // status must be set first. The no-arg constructor leaves it null until parse fills it.
        dataLength += buffer.put16bits(status.getStatusId());
        dataLength += buffer.putVarInt(message);
        dataLength += buffer.putString(cause);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        // Cast to short to match the parameter of Status.reverse; every listed code, up to 500,
        // fits in a short.
        status = Status.reverse((short) buffer.get16bits());
        message = (int) buffer.getVarInt();
        cause = buffer.getString();
    }

    // Accessors
    public Status getStatus() {
        return status;
    }

    public int getMessage() {
        return message;
    }

    public String getCause() {
        return cause;
    }

    public static ResponseInfo done() {
        // Builds a reply with status OK, message 1001 and an empty cause.
        return new ResponseInfo(ResponseInfo.Status.OK, ResponseMessage.DONE.getId());
    }
}
