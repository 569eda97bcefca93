/*
 * Carries one requested line of a customer order: a bundle RID, an inventory RID and a measured
 * quantity. BundleData can be attached, but only in memory. Unlike the organization DTOs, it
 * extends AbstractDTO directly, and its serialize and parse use the same field order.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.index.BundleData;
import com.zalvotor.util.ByteBuffer;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;

@NoArgsConstructor
@Getter
@Setter
public class CustomerOrderItem extends AbstractDTO {

    private RID bundleId;
    private RID inventoryId;
    private Double measurementUnitValue;

    private BundleData bundleData;

    @Override
    public DTOType getType() {
        return DTOType.CUSTOMER_ORDER_ITEM;
    }

    @Override
    public void serialize(ByteBuffer byteBuffer) throws Exception {
        super.serialize(byteBuffer);
        // The order is quantity, then bundleId, then inventoryId; a null in any of them throws
        // NullPointerException.
        dataLength += byteBuffer.putDouble(measurementUnitValue);
        dataLength += bundleId.serializeHeadless(byteBuffer);
        dataLength += inventoryId.serializeHeadless(byteBuffer);
        commitSerialization(byteBuffer);
    }

    @Override
    public void parse(ByteBuffer byteBuffer) throws Exception {
        super.parse(byteBuffer);
        measurementUnitValue = byteBuffer.getDouble();
        bundleId = new RID().parseHeadless(byteBuffer);
        inventoryId = new RID().parseHeadless(byteBuffer);
    }

    /**
     * Returns the RID as text; these String-typed accessors take the place of Lombok's for both
     * RID fields.
     */
    public String getBundleId() {
        return bundleId.toString();
    }

    public void setBundleId(String bundleId) {
        this.bundleId = new RID(bundleId);
    }

    public String getInventoryId() {
        return inventoryId.toString();
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = new RID(inventoryId);
    }

    /**
     * Equality ignores the inherited id and bundleData, so two items with the same bundle,
     * inventory and quantity are equal and collapse to one in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CustomerOrderItem that = (CustomerOrderItem) o;
        return Objects.equals(bundleId, that.bundleId) && Objects.equals(inventoryId, that.inventoryId) && Objects.equals(measurementUnitValue, that.measurementUnitValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bundleId, inventoryId, measurementUnitValue);
    }
}
