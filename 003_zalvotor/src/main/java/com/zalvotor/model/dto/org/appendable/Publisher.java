/*
 * Tracks a publishing status plus an inventory id and a wh id for an appendable. The status
 * travels as its enum ordinal in 8 bits, so reordering or inserting Status constants changes what
 * stored data means. parse maps an unknown ordinal to IN_ERROR instead of failing. isToPublish and
 * isToUnpublish test for the PUBLISH and UNPUBLISH states.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Publisher extends Appendable {
    public enum Status {
        PUBLISH,
        INDEXED,
        IN_ERROR,
        UNPUBLISH,
        UNPUBLISHED;

        /**
         * With the five constants, ordinal 4 gives UNPUBLISHED, while 5 or -1 gives IN_ERROR
         * instead of throwing.
         */
        public static Status fromOrdinal(int ordinal) {
            Status[] values = Status.values();
            return (ordinal < 0 || ordinal >= values.length) ? IN_ERROR : values[ordinal];
        }
    }

    /**
     * A new publisher starts in PUBLISH, so isToPublish is true until the status is changed.
     */
    private Status status = Status.PUBLISH;
    private String inventoryId;
    private String whId;

    @Override
    public DTOType getType() {
        return DTOType.PUBLISHER;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.PUBLISHER.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The ordinal is written as 8 bits and must stay in step with fromOrdinal during parse.
        dataLength += buffer.put8bits((short)status.ordinal());
        dataLength += buffer.putString(inventoryId);
        dataLength += buffer.putString(whId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        status = Status.fromOrdinal(buffer.get8bits());
        inventoryId = buffer.getString();
        whId = buffer.getString();
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isToPublish() {
        return status == Status.PUBLISH;
    }

    public boolean isToUnpublish() {
        return status == Status.UNPUBLISH;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public String getWhId() {
        return whId;
    }

    public void setWhId(String whId) {
        this.whId = whId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        Publisher publisher = (Publisher) o;
        return Objects.equals(getId(), publisher.getId()) &&
                status == publisher.status &&
                Objects.equals(inventoryId, publisher.inventoryId) &&
                Objects.equals(whId, publisher.whId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(getId(), status, inventoryId, whId);
    }
}
