/*
 * Links a deliverable type, held as a string id, to an appendable type held as an integer code,
 * with a flag marking the link as mandatory. The three fields are serialized after the inherited
 * fields in a fixed order that parse mirrors. getAppendableName turns the integer code back into a
 * type name.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class DeliverableTypeMapping extends DTOWithId {
    private String deliverableTypeId;
    private Integer appendableTypeId;
    private boolean mandatory;

    public DeliverableTypeMapping() {}

    @Override
    public DTOType getType() {
        return DTOType.DELIVERABLE_TYPE_MAPPING;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        this.dataLength += buffer.putString(deliverableTypeId);
        // The appendable type is written as a varint, between the string and the boolean.
        this.dataLength += buffer.putVarInt(appendableTypeId);
        this.dataLength += buffer.putBoolean(mandatory);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.deliverableTypeId = buffer.getString();
        // The varint read back is cast to int before boxing into the Integer field.
        this.appendableTypeId = (int) buffer.getVarInt();
        this.mandatory = buffer.getBoolean();
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(String deliverableTypeId) {
        this.deliverableTypeId = deliverableTypeId;
    }

    public Integer getAppendableTypeId() {
        return appendableTypeId;
    }

    public void setAppendableTypeId(Integer appendableTypeId) {
        this.appendableTypeId = appendableTypeId;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getAppendableName() {
        // Resolves the stored code with Appendable.Type.reverse and returns that constant's name.
        return com.zalvotor.model.dto.org.Appendable.Type.reverse(appendableTypeId).name();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliverableTypeMapping that = (DeliverableTypeMapping) o;
        // Compares the id, flag and both type ids, and hashCode hashes the same four values.
        return Objects.equals(this.getId(), that.getId()) &&
                mandatory == that.mandatory &&
                Objects.equals(deliverableTypeId, that.deliverableTypeId) &&
                Objects.equals(appendableTypeId, that.appendableTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId(), deliverableTypeId, appendableTypeId, mandatory);
    }
}
