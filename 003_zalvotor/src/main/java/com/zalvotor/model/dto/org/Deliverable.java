/*
 * Organization object for a tree node: parentId links it to its parent through Treeable, alongside
 * a type id, codes, a sort position and favorite and archived flags. serialize and parse share one
 * field order, in which externalNumber comes last after the flags rather than in declaration
 * order, and reading must follow that order exactly. equals and hashCode use the id and every
 * field declared here, and toString shows only the short code.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Deliverable extends OrganizationObject implements Treeable, Archivable {

    private String parentId;
    private String deliverableTypeId;
    private String shortCode;
    private String title;
    private String externalNumber;
    /**
     * The default position 9 applies to new objects and also replaces a null passed to
     * setSortOrder.
     */
    private Integer sortOrder = 9;
    private boolean favorite;
    private boolean archived;

    @Override
    public DTOType getType() {
        return DTOType.DELIVERABLE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(parentId);
        dataLength += buffer.putString(deliverableTypeId);
        dataLength += buffer.putString(shortCode);
        dataLength += buffer.putString(title);
        // sortOrder is the only numeric field, and it is written as a varint.
        dataLength += buffer.putVarInt(sortOrder);
        dataLength += buffer.putBoolean(favorite);
        dataLength += buffer.putBoolean(archived);
        // Kept after the booleans; moving it here without moving it in parse would shift every
        // later read.
        dataLength += buffer.putString(externalNumber);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.parentId = buffer.getString();
        this.deliverableTypeId = buffer.getString();
        this.shortCode = buffer.getString();
        this.title = buffer.getString();
        // The cast to int keeps only the low 32 bits of the decoded value.
        this.sortOrder = (int) buffer.getVarInt();
        this.favorite = buffer.getBoolean();
        this.archived = buffer.getBoolean();
        this.externalNumber = buffer.getString();
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(String deliverableTypeId) {
        this.deliverableTypeId = deliverableTypeId;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalNumber(String externalNumber) {
        this.externalNumber = externalNumber;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        // Null resets the field to 9, so sortOrder is never null when serialize writes it.
        this.sortOrder = sortOrder != null ? sortOrder : 9;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setFavorite(final Boolean favorite) {
        // Delegates to toBoolean with false as the fallback argument.
        this.favorite = toBoolean(favorite, false);
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public void setArchived(Boolean archived) {
        this.archived = toBoolean(archived, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Deliverable that = (Deliverable) o;
        // Two deliverables are equal only if they share the id, parent, type, codes, title, sort
        // order and both flags; the organization id is not compared.
        return Objects.equals(getId(), that.getId())
                && this.favorite == that.favorite
                && this.archived == that.archived
                && Objects.equals(this.parentId, that.parentId)
                && Objects.equals(this.deliverableTypeId, that.deliverableTypeId)
                && Objects.equals(this.shortCode, that.shortCode)
                && Objects.equals(this.title, that.title)
                && Objects.equals(this.sortOrder, that.sortOrder)
                && Objects.equals(this.externalNumber, that.externalNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), this.parentId, this.deliverableTypeId, this.shortCode, this.title, this.sortOrder,
                this.externalNumber, this.favorite, this.archived);
    }

    @Override
    public String toString() {
        // Returns the short code alone, which may be null.
        return this.shortCode;
    }
}
