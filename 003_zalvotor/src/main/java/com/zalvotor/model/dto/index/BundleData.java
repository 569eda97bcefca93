/*
 * Holds one indexable bundle record and converts it to and from a ByteBuffer in one fixed field
 * order. The record has an organization number, seven RID references, price, discount, tax and
 * score figures, and six text fields. serialize and parse must list the fields in the same
 * sequence, because parse reads them by position with no tags. The setters rebuild each RID from a
 * string, and the getters return its string form. getCurrentPriceWithTax works out a taxed price
 * from price, discount and taxRate through calculateVAT and caches it.
 */
package com.zalvotor.model.dto.index;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.cms.ContentId;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Set;

public class BundleData extends AbstractDTO {
    private long organizationId;
    private RID id;
    private RID currencyId;
    private RID deliverableId;
    private RID descriptionId;
    private RID inventoryId;
    private RID measurementUnitId;
    private RID thumbnailId;
    /**
     * Kept only in memory: serialize, parse, equals and hashCode all leave it out, so it does not
     * survive a round trip through the buffer.
     */
    private Set<ContentId> pictureIdSet;
    private String title;
    private String orgName;
    private String deliveryInfo;
    private String color;
    private String colorCode;
    private String size;
    /**
     * price and discount start at zero so that getCurrentPriceWithTax works on a fresh object;
     * both travel as doubles, so digits beyond double precision are lost on the wire.
     */
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * Cache filled on the first call of getCurrentPriceWithTax, with null meaning not yet
     * computed; it is never cleared, so later changes to price, discount or taxRate do not reach
     * it.
     */
    private BigDecimal currentPriceWithTax;
    private BigDecimal discount = BigDecimal.ZERO;
    /**
     * Read as a percentage, since calculateVAT divides by 100 before multiplying by it: 20 means
     * 20 percent.
     */
    private double taxRate;
    /**
     * Starts at 1; it is stored, serialized and compared, but no calculation in this class uses
     * it.
     */
    private double singleUnitValue = 1;
    private float score;

    @Override
    public DTOType getType() {
        return DTOType.BUNDLE_DATA;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Each put returns the number of bytes it wrote, and these are summed into the inherited
        // dataLength before commitSerialization runs at the end.
        super.serialize(buffer);
        dataLength += buffer.putVarInt(organizationId);
        // Each of the seven RID fields must be set before serialize, since a method is called on
        // each one; a fresh BundleData has them all null.
        dataLength += id.serializeHeadless(buffer);
        dataLength += currencyId.serializeHeadless(buffer);
        dataLength += deliverableId.serializeHeadless(buffer);
        dataLength += descriptionId.serializeHeadless(buffer);
        dataLength += inventoryId.serializeHeadless(buffer);
        dataLength += measurementUnitId.serializeHeadless(buffer);
        dataLength += thumbnailId.serializeHeadless(buffer);
        // The BigDecimal goes out as a double, and parse rebuilds it with BigDecimal.valueOf, so a
        // price set as 10 comes back as 10.0 with scale 1.
        dataLength += buffer.putDouble(price.doubleValue());
        dataLength += buffer.putDouble(discount.doubleValue());
        dataLength += buffer.putDouble(taxRate);
        dataLength += buffer.putDouble(singleUnitValue);
        dataLength += buffer.putFloat(score);
        dataLength += buffer.putString(title);
        dataLength += buffer.putString(orgName);
        dataLength += buffer.putString(deliveryInfo);
        dataLength += buffer.putString(color);
        dataLength += buffer.putString(colorCode);
        dataLength += buffer.putString(size);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        // Reads in exactly the order serialize writes, so reordering either side alone shifts
        // every later field.
        super.parse(buffer);
        organizationId = buffer.getVarInt();
        // Each RID is a new object parsed from the buffer, and it replaces whatever the field held
        // before.
        id = new RID().parseHeadless(buffer);
        currencyId = new RID().parseHeadless(buffer);
        deliverableId = new RID().parseHeadless(buffer);
        descriptionId = new RID().parseHeadless(buffer);
        inventoryId = new RID().parseHeadless(buffer);
        measurementUnitId = new RID().parseHeadless(buffer);
        thumbnailId = new RID().parseHeadless(buffer);
        price = BigDecimal.valueOf(buffer.getDouble());
        discount = BigDecimal.valueOf(buffer.getDouble());
        taxRate = buffer.getDouble();
        singleUnitValue = buffer.getDouble();
        score = buffer.getFloat();
        title = buffer.getString();
        orgName = buffer.getString();
        deliveryInfo = buffer.getString();
        color = buffer.getString();
        colorCode = buffer.getString();
        size = buffer.getString();
    }

    /**
     * Joins the organization number and the RID text with no separator: organization 42 gives "42"
     * followed directly by the RID's string form.
     */
    public String id() {
        return organizationId + id.toString();
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public String getId() {
        return id.toString();
    }

    /**
     * Builds a new RID from the text; getId returns it again through toString.
     */
    public void setId(String id) {
        this.id = new RID(id);
    }

    public String getCurrencyId() {
        return currencyId.toString();
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = new RID(currencyId);
    }

    public String getDeliverableId() {
        return deliverableId.toString();
    }

    public void setDeliverableId(String deliverableId) {
        this.deliverableId = new RID(deliverableId);
    }

    public String getDescriptionId() {
        return descriptionId.toString();
    }

    public void setDescriptionId(String descriptionId) {
        this.descriptionId = new RID(descriptionId);
    }

    public String getInventoryId() {
        return inventoryId.toString();
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = new RID(inventoryId);
    }

    public String getMeasurementUnitId() {
        return measurementUnitId.toString();
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = new RID(measurementUnitId);
    }

    public String getThumbnailId() {
        return thumbnailId.toString();
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = new RID(thumbnailId);
    }

    public Set<ContentId> getPictureIdSet() {
        return pictureIdSet;
    }

    public void setPictureIdSet(Set<ContentId> pictureIdSet) {
        this.pictureIdSet = pictureIdSet;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(String deliveryInfo) {
        this.deliveryInfo = deliveryInfo;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCurrentPriceWithTax() {
        // Computed once: price minus discount, plus VAT on that net amount. Example: price 100,
        // discount 10 and taxRate 20 give net 90 and VAT 0.9 times 20.0, which is 18, so the
        // result is 108 with 17 decimal places.
        if (currentPriceWithTax == null) {
            BigDecimal currentPrice = price.subtract(discount);
            BigDecimal vat = calculateVAT(currentPrice);
            currentPriceWithTax = currentPrice.add(vat);
        }
        return currentPriceWithTax;
    }

    public BigDecimal calculateVAT(BigDecimal amount) {
        // Divides by 100 to 16 decimal places with HALF_UP, then multiplies without rounding
        // again, so the scale is 16 plus that of BigDecimal.valueOf(taxRate). A rate of 0 yields
        // zero.
        return amount.divide(BigDecimal.valueOf(100), 16, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(taxRate));
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public double getSingleUnitValue() {
        return singleUnitValue;
    }

    public void setSingleUnitValue(double singleUnitValue) {
        this.singleUnitValue = singleUnitValue;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        BundleData that = (BundleData) o;
        // Doubles and floats compare through Double.compare and Float.compare, so NaN equals NaN
        // and 0.0 differs from -0.0. price and discount use BigDecimal.equals, which counts scale,
        // so 10 and 10.0 differ. pictureIdSet and the cached taxed price are left out.
        return organizationId == that.organizationId && Double.compare(taxRate, that.taxRate) == 0 && Double.compare(singleUnitValue,
                that.singleUnitValue) == 0 && Float.compare(score, that.score) == 0 && Objects.equals(id, that.id) && Objects.equals(currencyId,
                that.currencyId) && Objects.equals(deliverableId, that.deliverableId) && Objects.equals(descriptionId, that.descriptionId) && Objects.equals(
                inventoryId, that.inventoryId) && Objects.equals(measurementUnitId, that.measurementUnitId) && Objects.equals(thumbnailId, that.thumbnailId)
                && Objects.equals(title, that.title) && Objects.equals(orgName, that.orgName) && Objects.equals(deliveryInfo, that.deliveryInfo) && Objects.equals(
                color, that.color) && Objects.equals(colorCode, that.colorCode) && Objects.equals(size, that.size) && Objects.equals(price, that.price)
                && Objects.equals(discount, that.discount);
    }

    @Override
    public int hashCode() {
        // Hashes the same nineteen fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(
                organizationId, id, currencyId, deliverableId, descriptionId, inventoryId,
                measurementUnitId, thumbnailId, title, orgName, deliveryInfo, color,
                colorCode, size, price, discount, taxRate, singleUnitValue, score
                           );
    }
}
