/*
 * Holds one reserved line of goods for an organization: a title, pricing figures, a measured
 * quantity and four RID links to a bundle, a warehouse, an inventory and the owning reservation
 * order. serialize writes the inherited header first. It then writes each field in a fixed order
 * and adds each write's byte count to dataLength before commitSerialization runs, and parse must
 * read the same fields in the same order. Callers see the RID fields as strings through
 * hand-written accessors that convert on every call.
 */
package com.zalvotor.model.dto.org.reservation;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.math.BigDecimal;
import java.util.Objects;

@NoArgsConstructor
@Getter
@Setter
public class Reservation extends OrganizationObject {

    private String title;
    /**
     * Money is held as BigDecimal but travels as a double, so parse rebuilds it with
     * BigDecimal.valueOf. A value of 19.99 comes back as 19.99, but BigDecimal.ZERO comes back as
     * 0.0, and equals() treats the two as different because BigDecimal compares scale.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal discount = BigDecimal.ZERO;

    /**
     * amount and tax take part in equals and hashCode, but serialize does not write them, so after
     * parse they keep whatever this instance held before.
     */
    private BigDecimal amount;

    private BigDecimal tax = BigDecimal.valueOf(0.0);
    private Double taxRate = 0.0;
    private Double measurementUnitValue;

    private RID bundleId;
    private RID warehouseId;
    private RID inventoryId;
    private RID reservationOrderId;

    @Override
    public DTOType getType() {
        return DTOType.RESERVATION;
    }

    @Override
    public void serialize(ByteBuffer byteBuffer) throws Exception {
        super.serialize(byteBuffer);
        dataLength += byteBuffer.putString(title);
        dataLength += byteBuffer.putDouble(price.doubleValue());
        dataLength += byteBuffer.putDouble(discount.doubleValue());
        dataLength += byteBuffer.putDouble(taxRate);
        // measurementUnitValue has no default, and unboxing a null here throws
        // NullPointerException; a null price, a null discount or any null RID below throws as
        // well.
        dataLength += byteBuffer.putDouble(measurementUnitValue);
        dataLength += bundleId.serializeHeadless(byteBuffer);
        dataLength += warehouseId.serializeHeadless(byteBuffer);
        dataLength += inventoryId.serializeHeadless(byteBuffer);
        dataLength += reservationOrderId.serializeHeadless(byteBuffer);
        commitSerialization(byteBuffer);
    }

    @Override
    public void parse(ByteBuffer byteBuffer) throws Exception {
        super.parse(byteBuffer);
        title = byteBuffer.getString();
        price = BigDecimal.valueOf(byteBuffer.getDouble());
        discount = BigDecimal.valueOf(byteBuffer.getDouble());
        taxRate = byteBuffer.getDouble();
        measurementUnitValue = byteBuffer.getDouble();
        // Each RID is read headless into a fresh instance, which matches serializeHeadless in
        // serialize.
        bundleId = new RID().parseHeadless(byteBuffer);
        warehouseId = new RID().parseHeadless(byteBuffer);
        inventoryId = new RID().parseHeadless(byteBuffer);
        reservationOrderId = new RID().parseHeadless(byteBuffer);
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = toDouble(taxRate, 0.0);
    }

    /**
     * A hand-written getter with the field's name stops Lombok from generating one, so callers
     * receive the id as a String; a null bundleId throws here.
     */
    public String getBundleId() {
        return bundleId.toString();
    }

    public void setBundleId(String bundleId) {
        this.bundleId = new RID(bundleId);
    }

    public String getWarehouseId() {
        return warehouseId.toString();
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = new RID(warehouseId);
    }

    public String getInventoryId() {
        return inventoryId.toString();
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = new RID(inventoryId);
    }

    public String getReservationOrderId() {
        return reservationOrderId.toString();
    }

    public void setReservationOrderId(String reservationOrderId) {
        this.reservationOrderId = new RID(reservationOrderId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        Reservation that = (Reservation) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(title, that.title) &&
                Objects.equals(price, that.price) &&
                Objects.equals(discount, that.discount) &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(tax, that.tax) &&
                Objects.equals(taxRate, that.taxRate) &&
                Objects.equals(measurementUnitValue, that.measurementUnitValue) &&
                Objects.equals(bundleId, that.bundleId) &&
                Objects.equals(warehouseId, that.warehouseId) &&
                Objects.equals(inventoryId, that.inventoryId) &&
                Objects.equals(reservationOrderId, that.reservationOrderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                getId(),
                title,
                price,
                discount,
                amount,
                tax,
                taxRate,
                measurementUnitValue,
                bundleId,
                warehouseId,
                inventoryId,
                reservationOrderId);
    }
}
