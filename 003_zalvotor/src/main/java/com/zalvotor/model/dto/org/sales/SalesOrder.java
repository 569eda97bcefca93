/*
 * Records a sales order for a customer: an order number, an item count and the total, paid and tax
 * amounts. serialize writes them after the inherited header, and parse reads them back in the same
 * order, converting the amounts through double. itemSet is held in memory only and is not part of
 * equals or hashCode.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

@NoArgsConstructor
@Getter
@Setter
public class SalesOrder extends OrganizationObject {

    private Integer orderNumber = 0;
    private Integer itemCount = 0;
    private BigDecimal totalAmount;
    private BigDecimal paidAmount = BigDecimal.valueOf(0.0);
    private BigDecimal tax = BigDecimal.valueOf(0.0);
    private String customerId;

    private Set<SalesOrderItem> itemSet;

    @Override
    public DTOType getType() {
        return DTOType.SALES_ORDER;
    }

    @Override
    public void serialize(ByteBuffer byteBuffer) throws Exception {
        super.serialize(byteBuffer);
        dataLength += byteBuffer.putVarInt(orderNumber);
        dataLength += byteBuffer.putVarInt(itemCount);
        // totalAmount has no default and throws if null; paidAmount defaults to zero like tax.
        dataLength += byteBuffer.putDouble(totalAmount.doubleValue());
        dataLength += byteBuffer.putDouble(paidAmount.doubleValue());
        dataLength += byteBuffer.putDouble(tax.doubleValue());
        dataLength += byteBuffer.putString(customerId);
        commitSerialization(byteBuffer);
    }

    @Override
    public void parse(ByteBuffer byteBuffer) throws Exception {
        super.parse(byteBuffer);
        // toIntExact throws ArithmeticException if a stored varint exceeds the int range, for
        // example 2^31.
        orderNumber = Math.toIntExact(byteBuffer.getVarInt());
        itemCount = Math.toIntExact(byteBuffer.getVarInt());
        totalAmount = BigDecimal.valueOf(byteBuffer.getDouble());
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 12.5 stays 12.5.
        // An amount set as 12.50, however, comes back with scale 1 and no longer equals the
        // original.
        paidAmount = BigDecimal.valueOf(byteBuffer.getDouble());
        tax = BigDecimal.valueOf(byteBuffer.getDouble());
        customerId = byteBuffer.getString();
    }

    /**
     * Forwards to the inherited toInteger with 0 as the fallback.
     */
    public void setItemCount(Integer itemCount) {
        this.itemCount = toInteger(itemCount, 0);
    }

    /**
     * Null is replaced with 0.0 so that serialize can always call doubleValue on paidAmount;
     * setTax below does the same for tax.
     */
    public void setPaidAmount(BigDecimal paidAmount) {
        this.paidAmount = paidAmount != null ? paidAmount : BigDecimal.valueOf(0.0);
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax != null ? tax : BigDecimal.valueOf(0.0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalesOrder that = (SalesOrder) o;
        return Objects.equals(getId(), that.getId())
                && Objects.equals(orderNumber, that.orderNumber)
                && Objects.equals(itemCount, that.itemCount)
                && Objects.equals(totalAmount, that.totalAmount)
                && Objects.equals(paidAmount, that.paidAmount)
                && Objects.equals(tax, that.tax)
                && Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                getId(),
                orderNumber,
                itemCount,
                totalAmount,
                paidAmount,
                tax,
                customerId);
    }
}
