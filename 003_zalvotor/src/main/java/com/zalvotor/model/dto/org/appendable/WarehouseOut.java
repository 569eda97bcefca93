/*
 * Records goods leaving a warehouse as an Appendable. It holds price, discount, tax rate, a
 * measurement value, a reason code, an inventory-update flag, a sales order number, ids for the
 * warehouse, inventory item and sales order, and a note. The nested Reason enum maps each reason
 * to a byte, and reverse turns a read value back into a constant. serialize writes the inherited
 * base fields, then four doubles, the reason byte, the flag, a variable-length integer and four
 * strings; parse reads that sequence back in the same order. reducesInventory combines the reason
 * and the flag into one decision.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class WarehouseOut extends Appendable {
    /**
     * Codes run 0 and 2 through 9, and no constant uses 1. The code is stored as a byte and is
     * what goes into the buffer.
     */
    public enum Reason {
        NOT_DEFINED(0),
        COMPONENT(2),
        CONSUME(3),
        RETURN(4),
        SELLING(5),
        MISSING(6),
        PRODUCTION(7),
        UNUSABLE(8),
        REPLACEMENT(9);

        private final byte reason;

        Reason(int reason) {
            this.reason = (byte) reason;
        }

        public byte getReason() {
            return reason;
        }

        /**
         * Maps a code read from the buffer back to its constant, so 5 gives SELLING. Any value
         * outside 2 to 9, including 0 and 1, yields NOT_DEFINED. The switch unboxes the Short, so
         * event must not be null.
         */
        public static Reason reverse(Short event) {
            switch (event) {
                case 2:
                    return COMPONENT;
                case 3:
                    return CONSUME;
                case 4:
                    return RETURN;
                case 5:
                    return SELLING;
                case 6:
                    return MISSING;
                case 7:
                    return PRODUCTION;
                case 8:
                    return UNUSABLE;
                case 9:
                    return REPLACEMENT;
                default:
                    return NOT_DEFINED;
            }
        }
    }

    private String warehouseId;
    private String inventoryId;
    private String salesOrderId;
    private String note;
    /**
     * salesOrderNumber, price, discount and taxRate start at zero so a new record has values for
     * them. measurementUnitValue and reason do not, and must be set before serializing.
     */
    private Integer salesOrderNumber = 0;
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal discount = BigDecimal.ZERO;
    private Double taxRate = 0.0;
    private Double measurementUnitValue;
    private Reason reason;
    private boolean updateInventoryOn;

    public WarehouseOut() {
    }

    @Override
    public DTOType getType() {
        return DTOType.WAREHOUSE_OUT;
    }

    @Override
    public int getAppendableTypeId() {
        return Appendable.Type.WAREHOUSE_OUT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        this.dataLength += buffer.putDouble(this.price.doubleValue());
        this.dataLength += buffer.putDouble(this.discount.doubleValue());
        this.dataLength += buffer.putDouble(taxRate);
        this.dataLength += buffer.putDouble(measurementUnitValue);
        // The reason's byte is widened to short for put8bits, and reason must be non-null here.
        this.dataLength += buffer.put8bits((short) reason.getReason());
        this.dataLength += buffer.putBoolean(updateInventoryOn);
        this.dataLength += buffer.putVarInt(salesOrderNumber);
        this.dataLength += buffer.putString(warehouseId);
        this.dataLength += buffer.putString(inventoryId);
        this.dataLength += buffer.putString(salesOrderId);
        this.dataLength += buffer.putString(note);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.price = BigDecimal.valueOf(buffer.getDouble());
        this.discount = BigDecimal.valueOf(buffer.getDouble());
        this.taxRate = buffer.getDouble();
        this.measurementUnitValue = buffer.getDouble();
        // A code outside the known set is parsed as NOT_DEFINED instead of failing, so the
        // original byte is not kept.
        this.reason = Reason.reverse(buffer.get8bits());
        this.updateInventoryOn = buffer.getBoolean();
        // Math.toIntExact throws ArithmeticException if the decoded varint falls outside int
        // range, rather than truncating it.
        this.salesOrderNumber = Math.toIntExact(buffer.getVarInt());
        this.warehouseId = buffer.getString();
        this.inventoryId = buffer.getString();
        this.salesOrderId = buffer.getString();
        this.note = buffer.getString();
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public String getSalesOrderId() {
        return salesOrderId;
    }

    public void setSalesOrderId(String salesOrderId) {
        this.salesOrderId = salesOrderId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getSalesOrderNumber() {
        return salesOrderNumber;
    }

    public void setSalesOrderNumber(Integer salesOrderNumber) {
        // A null argument is stored as 0, so after this call the field is never null and putVarInt
        // always gets a value.
        this.salesOrderNumber = salesOrderNumber != null ? salesOrderNumber : 0;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = toDouble(taxRate, 0.0);
    }

    public Double getMeasurementUnitValue() {
        return measurementUnitValue;
    }

    public void setMeasurementUnitValue(double measurementUnitValue) {
        this.measurementUnitValue = measurementUnitValue;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public boolean isUpdateInventoryOn() {
        return updateInventoryOn;
    }

    public void setUpdateInventoryOn(Boolean updateInventoryOn) {
        // The boxed argument goes through toBoolean with false as the fallback argument, while the
        // field itself is a primitive.
        this.updateInventoryOn = toBoolean(updateInventoryOn, false);
    }

    public boolean reducesInventory() {
        // Returns false for RETURN whatever the flag. For COMPONENT it returns the flag, and for
        // any other reason, including null, it returns true. So COMPONENT with the flag off gives
        // false, and SELLING gives true.
        return (this.updateInventoryOn || reason != Reason.COMPONENT) && reason != Reason.RETURN;
    }

    @Override
    public String toString() {
        // Renders as the sales order number and the reason name, such as 42 : SELLING. A null
        // reason prints as null.
        return String.format("%d : %s",
            salesOrderNumber, reason);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WarehouseOut that = (WarehouseOut) o;
        // reason is compared with == because enum constants are singletons. The fields checked
        // here match those hashed in hashCode.
        return Objects.equals(getId(), that.getId()) &&
            reason == that.reason &&
            updateInventoryOn == that.updateInventoryOn &&
            Objects.equals(warehouseId, that.warehouseId) &&
            Objects.equals(inventoryId, that.inventoryId) &&
            Objects.equals(salesOrderId, that.salesOrderId) &&
            Objects.equals(salesOrderNumber, that.salesOrderNumber) &&
            Objects.equals(note, that.note) &&
            Objects.equals(price, that.price) &&
            Objects.equals(discount, that.discount) &&
            Objects.equals(taxRate, that.taxRate) &&
            Objects.equals(measurementUnitValue, that.measurementUnitValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), warehouseId, inventoryId, salesOrderId,
            salesOrderNumber, note, price, discount, taxRate, measurementUnitValue,
            reason, updateInventoryOn);
    }
}
