/*
 * Organization object describing a bundle: codes, a title, string ids that link a deliverable, a
 * measurement unit and a supplier, a per-unit value and five flags. serialize appends each field
 * after the superclass data and adds each write's byte count to dataLength before
 * commitSerialization. parse reads the fields back in the same order, so the two lists must change
 * together. Setters that take nullable wrappers replace null with a fixed value, and equals and
 * hashCode cover the id plus every field declared here.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Bundle extends OrganizationObject implements Publishable, Archivable {

    private String shortCode;
    private String title;
    private String techCode;
    private String externalCode;
    private String deliverableId;
    private String measurementUnitId;
    private String supplierId;
    /**
     * Starts at 1.0; setSingleUnitValue raises anything below 1, but parse assigns the double it
     * reads directly.
     */
    private Double singleUnitValue = 1.0; // cannot be smaller then 1.0
    private boolean inheritParentActionOn = false;
    private boolean disabled;
    private boolean favorite;
    private boolean published;
    private boolean archived;

    @Override
    public DTOType getType() {
        return DTOType.BUNDLE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Each put returns the number of bytes it wrote, and that count is added to dataLength.
        dataLength += buffer.putString(shortCode);
        dataLength += buffer.putString(title);
        dataLength += buffer.putString(techCode);
        dataLength += buffer.putString(externalCode);
        dataLength += buffer.putString(deliverableId);
        dataLength += buffer.putString(measurementUnitId);
        dataLength += buffer.putString(supplierId);
        dataLength += buffer.putDouble(singleUnitValue);
        dataLength += buffer.putBoolean(inheritParentActionOn);
        dataLength += buffer.putBoolean(disabled);
        dataLength += buffer.putBoolean(favorite);
        dataLength += buffer.putBoolean(published);
        dataLength += buffer.putBoolean(archived);
        // Called after the last write, so dataLength by then holds the sum of every write in this
        // chain.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.shortCode = buffer.getString();
        this.title = buffer.getString();
        this.techCode = buffer.getString();
        this.externalCode = buffer.getString();
        this.deliverableId = buffer.getString();
        this.measurementUnitId = buffer.getString();
        this.supplierId = buffer.getString();
        // The order here must match serialize exactly: seven strings, then the double, then the
        // five booleans from inheritParentActionOn to archived.
        this.singleUnitValue = buffer.getDouble();
        this.inheritParentActionOn = buffer.getBoolean();
        this.disabled = buffer.getBoolean();
        this.favorite = buffer.getBoolean();
        this.published = buffer.getBoolean();
        this.archived = buffer.getBoolean();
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

    public String getTechCode() {
        return techCode;
    }

    public void setTechCode(String techCode) {
        this.techCode = techCode;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getDeliverableId() {
        return deliverableId;
    }

    public void setDeliverableId(String deliverableId) {
        this.deliverableId = deliverableId;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public Double getSingleUnitValue() {
        return singleUnitValue;
    }

    public void setSingleUnitValue(Double singleUnitValue) {
        // Null and any value below 1 become 1.0: 0.5 gives 1.0 and 2.5 stays 2.5; NaN fails the <
        // 1 test and is kept.
        this.singleUnitValue = singleUnitValue == null || singleUnitValue < 1 ? 1 : singleUnitValue;
    }

    public boolean isInheritParentActionOn() {
        return inheritParentActionOn;
    }

    public void setInheritParentActionOn(Boolean inheritParentActionOn) {
        // A null argument is stored as false, because the field is a primitive.
        this.inheritParentActionOn = inheritParentActionOn != null ? inheritParentActionOn : Boolean.FALSE;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Takes a primitive, unlike the other flag setters, so a null Boolean can't be passed through
     * here.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setFavorite(final Boolean favorite) {
        this.favorite = toBoolean(favorite, false);
    }

    /**
     * Joins the two parts with " - ": shortCode "B1" and title "Box" give "B1 - Box"; a null part
     * appears as the text "null".
     */
    public String name() {
        return String.join(" - ", shortCode, title);
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    @Override
    public void setPublished(Boolean published) {
        this.published = toBoolean(published, false);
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
        Bundle other = (Bundle) o;
        // Compares getId and every field declared here, but not the organization id; the exact
        // class check keeps subclasses unequal to a Bundle.
        return Objects.equals(getId(), other.getId())
                && this.disabled == other.disabled
                && this.favorite == other.favorite
                && this.published == other.published
                && this.archived == other.archived
                && this.inheritParentActionOn == other.inheritParentActionOn
                && Objects.equals(this.shortCode, other.shortCode)
                && Objects.equals(this.title, other.title)
                && Objects.equals(this.techCode, other.techCode)
                && Objects.equals(this.externalCode, other.externalCode)
                && Objects.equals(this.deliverableId, other.deliverableId)
                && Objects.equals(this.measurementUnitId, other.measurementUnitId)
                && Objects.equals(this.supplierId, other.supplierId)
                && Objects.equals(this.singleUnitValue, other.singleUnitValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal bundles get equal hashes.
        return Objects.hash(getId(), this.shortCode, this.title, this.techCode, this.externalCode, this.deliverableId,
                this.measurementUnitId, this.supplierId, this.singleUnitValue, this.inheritParentActionOn,
                this.disabled, this.favorite, this.published, this.archived);
    }
}
