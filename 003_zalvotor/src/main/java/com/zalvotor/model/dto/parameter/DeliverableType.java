/*
 * Describes a kind of deliverable as a node in a tree of kinds, with a sort order and an auto-add
 * flag after the name fields. serialize writes the parent id, then the sort order as a
 * variable-length integer, then the flag as a boolean, and parse reads them back in that order.
 * Nulls are written as 0 and false, so after a round trip the getters return 0 or false instead of
 * null.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithName;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

/**
 * A named kind of deliverable in a tree of kinds, with its place in menus and whether it is added
 * to new workspaces by itself; a null sort order goes out as 0 and a null flag as false.
 */
public class DeliverableType extends DTOWithName implements Treeable {
    private String parentId;
    private Integer sortOrder;
    private Boolean autoAdd;

    @Override
    public DTOType getType() {
        return DTOType.DELIVERABLE_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        this.dataLength += buffer.putString(parentId);
        this.dataLength += buffer.putVarInt(toInteger(sortOrder, 0));
        this.dataLength += buffer.putBoolean(toBoolean(autoAdd, false));
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.parentId = buffer.getString();
        // getVarInt yields a long, and the cast keeps only its low 32 bits.
        this.sortOrder = (int) buffer.getVarInt();
        this.autoAdd = buffer.getBoolean();
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean isAutoAdd() {
        return autoAdd;
    }

    public void setAutoAdd(Boolean autoAdd) {
        this.autoAdd = autoAdd;
    }
}
