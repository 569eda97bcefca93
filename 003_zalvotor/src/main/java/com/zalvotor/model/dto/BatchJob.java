/*
 * Describes a job as an event, a target DTO type and a space-joined argument string, and moves it
 * through a ByteBuffer. serialize writes a one-byte event code, the target's 16-bit type code and
 * the argument string after the inherited header, then commits the summed length. parse reads
 * these values back in the same order. It extends AbstractDTO directly, so it carries no id.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.io.InvalidObjectException;
import java.util.Arrays;
import java.util.Objects;

public class BatchJob extends AbstractDTO {

    public enum Event {
        /**
         * These numbers, not the ordinals, are the wire codes that serialize writes.
         */
        CREATE(3), UPDATE(4), DELETE(5);

        private final byte event;

        Event(int event) {
            this.event = (byte) event;
        }

        public byte getEvent() {
            return this.event;
        }

        public static Event reverse(final Short event) throws InvalidObjectException {
            // Maps wire codes back to constants: 4 gives UPDATE, 5 gives DELETE, and 3 or any
            // unknown code gives CREATE. A null argument throws NullPointerException when the
            // switch unboxes it.
            return switch (event) {
                case 4 -> UPDATE;
                case 5 -> DELETE;
                case 3 -> CREATE;
                default -> CREATE;
            };
        }
    }

    private Event event;

    private DTOType target;

    private String args;

    public BatchJob() {
    }

    public BatchJob(final Event event, final DTOType target, final String... args) {
        this.event = event;
        this.target = target;
        // Null arguments are dropped before joining, so ("a", null, "b") becomes "a b", and no
        // arguments give an empty string.
        this.args = String.join(" ", Arrays.stream(args).filter(Objects::nonNull).toList());
    }

    @Override
    public DTOType getType() {
        return DTOType.BATCH_JOB;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Event and target must be set before serializing, because their codes are read without a
        // null check.
        this.dataLength += buffer.put8bits((short) this.event.getEvent());
        this.dataLength += buffer.put16bits(this.target.getType());
        this.dataLength += buffer.putString(this.args);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.event = Event.reverse(buffer.get8bits());
        this.target = DTOType.reverse((short) buffer.get16bits());
        this.args = buffer.getString();
    }

    /**
     * Gets the event
     *
     * @return returns the event
     */
    public Event getEvent() {
        return this.event;
    }

    /**
     * Sets the event
     *
     * @param event passes the event do be set
     */
    public void setEvent(final Event event) {
        this.event = event;
    }

    /**
     * Gets the target
     *
     * @return returns the target
     */
    public DTOType getTarget() {
        return this.target;
    }

    /**
     * Sets the target
     *
     * @param target passes the target do be set
     */
    public void setTarget(final DTOType target) {
        this.target = target;
    }

    /**
     * Gets the args
     *
     * @return returns the args
     */
    public String getArgs() {
        return this.args;
    }

    /**
     * Sets the args
     *
     * @param args passes the args do be set
     */
    public void setArgs(final String args) {
        this.args = args;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BatchJob batchJob = (BatchJob) o;
        // Compares event, target and args only, since there is no id to include.
        return this.event == batchJob.event && this.target == batchJob.target && Objects.equals(this.args, batchJob.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.event, this.target, this.args);
    }
}
