/*
 * Records goods received into a warehouse as an Appendable: costs, tax, tax rate, measurement
 * values, the ids linking it to a purchase order, warehouse, inventory item and supplier, and a
 * free-text note. serialize writes the inherited base fields, then six doubles and six strings in
 * a fixed order, and parse reads the same sequence back, so the two methods must stay in step.
 * Monetary fields are held as BigDecimal but travel as doubles. Several setters pass their
 * argument through inherited helpers with a zero fallback, and getTotalCost sums the two cost
 * fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class WarehouseIn extends Appendable {

    /**
     * cost has no initializer, unlike the other amounts, so it must be set before serialize or
     * getTotalCost dereference it.
     */
    private BigDecimal cost;
    private BigDecimal additionalCost = BigDecimal.valueOf(0.0);
    private BigDecimal tax = BigDecimal.valueOf(0.0);
    /**
     * taxRate and purchaseMeasurementUnitValue start at 0.0, and additionalCost and tax start at
     * zero, so a freshly built record has defined values for them.
     */
    private Double taxRate = 0.0;
    private Double measurementUnitValue;
    private Double purchaseMeasurementUnitValue = 0.0;
    private String purchaseMeasurementUnitId;
    private String purchaseOrderId;
    private String warehouseId;
    private String inventoryId;
    private String supplierId;
    private String note;

    public WarehouseIn() {
    }

    @Override
    public DTOType getType() {
        return DTOType.WAREHOUSE_IN;
    }

    @Override
    public int getAppendableTypeId() {
        return Appendable.Type.WAREHOUSE_IN.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Each BigDecimal is narrowed to a double here, so digits beyond double precision are not
        // kept. parse rebuilds it with BigDecimal.valueOf, which uses the double's shortest
        // decimal form, so 10.50 comes back as 10.5.
        this.dataLength += buffer.putDouble(this.cost.doubleValue());
        this.dataLength += buffer.putDouble(this.additionalCost.doubleValue());
        this.dataLength += buffer.putDouble(this.tax.doubleValue());
        this.dataLength += buffer.putDouble(taxRate);
        this.dataLength += buffer.putDouble(measurementUnitValue);
        this.dataLength += buffer.putDouble(purchaseMeasurementUnitValue);
        // The six strings follow the doubles in this exact order, which parse mirrors field for
        // field.
        this.dataLength += buffer.putString(purchaseMeasurementUnitId);
        this.dataLength += buffer.putString(purchaseOrderId);
        this.dataLength += buffer.putString(warehouseId);
        this.dataLength += buffer.putString(inventoryId);
        this.dataLength += buffer.putString(supplierId);
        this.dataLength += buffer.putString(note);
        // Runs after the last field, once dataLength has accumulated the counts returned by every
        // put call in this method.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Reads back in the order serialize wrote. A parsed amount can differ in scale from the
        // original, and because BigDecimal.equals compares scale, 10.50 and 10.5 are unequal.
        this.cost = BigDecimal.valueOf(buffer.getDouble());
        this.additionalCost = BigDecimal.valueOf(buffer.getDouble());
        this.tax = BigDecimal.valueOf(buffer.getDouble());
        this.taxRate = buffer.getDouble();
        this.measurementUnitValue = buffer.getDouble();
        this.purchaseMeasurementUnitValue = buffer.getDouble();
        this.purchaseMeasurementUnitId = buffer.getString();
        this.purchaseOrderId = buffer.getString();
        this.warehouseId = buffer.getString();
        this.inventoryId = buffer.getString();
        this.supplierId = buffer.getString();
        this.note = buffer.getString();
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public BigDecimal getAdditionalCost() {
        return additionalCost;
    }

    public void setAdditionalCost(BigDecimal additionalCost) {
        // Routes the value through the inherited toDecimal helper with a zero BigDecimal as its
        // second argument. setTax does the same, and the double setters do it with 0.0.
        this.additionalCost = toDecimal(additionalCost, BigDecimal.valueOf(0.0));
    }

    public BigDecimal getTotalCost() {
        // Sums the base cost and the additional cost, so 100 plus 5.5 gives 105.5. cost must be
        // non-null.
        return this.cost.add(this.additionalCost);
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = toDecimal(tax, BigDecimal.valueOf(0.0));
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

    public void setMeasurementUnitValue(Double measurementUnitValue) {
        this.measurementUnitValue = measurementUnitValue;
    }

    public Double getPurchaseMeasurementUnitValue() {
        return purchaseMeasurementUnitValue;
    }

    public void setPurchaseMeasurementUnitValue(Double value) {
        this.purchaseMeasurementUnitValue = toDouble(value, 0.0);
    }

    public String getPurchaseMeasurementUnitId() {
        return purchaseMeasurementUnitId;
    }

    public void setPurchaseMeasurementUnitId(String purchaseMeasurementUnitId) {
        this.purchaseMeasurementUnitId = purchaseMeasurementUnitId;
    }

    public String getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public void setPurchaseOrderId(String purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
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

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WarehouseIn that = (WarehouseIn) o;
        // Every field takes part, together with the inherited id, and hashCode uses the same set
        // so equal objects hash alike.
        return Objects.equals(getId(), that.getId()) &&
            Objects.equals(purchaseOrderId, that.purchaseOrderId) &&
            Objects.equals(warehouseId, that.warehouseId) &&
            Objects.equals(inventoryId, that.inventoryId) &&
            Objects.equals(supplierId, that.supplierId) &&
            Objects.equals(cost, that.cost) &&
            Objects.equals(additionalCost, that.additionalCost) &&
            Objects.equals(tax, that.tax) &&
            Objects.equals(taxRate, that.taxRate) &&
            Objects.equals(measurementUnitValue, that.measurementUnitValue) &&
            Objects.equals(purchaseMeasurementUnitValue, that.purchaseMeasurementUnitValue) &&
            Objects.equals(purchaseMeasurementUnitId, that.purchaseMeasurementUnitId) &&
            Objects.equals(note, that.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(),
            purchaseOrderId, warehouseId, inventoryId, supplierId,
            cost, additionalCost, tax, taxRate, measurementUnitValue,
            purchaseMeasurementUnitValue, purchaseMeasurementUnitId, note);
    }
}
