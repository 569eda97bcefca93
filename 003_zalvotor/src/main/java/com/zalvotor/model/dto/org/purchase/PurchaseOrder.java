/*
 * Holds a purchase order's status, order number, invoice number and supplier id, and converts them
 * to and from a ByteBuffer after the superclass data. The status is stored as its ordinal in one
 * 8-bit value and mapped back through OrderStatus.fromOrdinal, so the order of the enum constants
 * is part of the encoded form. A new order starts as DRAFT with number 0.
 */
package com.zalvotor.model.dto.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class PurchaseOrder extends OrganizationObject {

    public enum OrderStatus {
        DRAFT, ORDERED, IN_DELIVERY, RECEIVED, FULFILLED;

        /**
         * Maps a stored ordinal back to a status. Null and any value outside 0 to 4 fall back to
         * DRAFT, so for example 7 reads as DRAFT instead of throwing.
         */
        public static OrderStatus fromOrdinal(Short n) {
            if (n == null)
                return DRAFT;

            if (n.shortValue() == 0)
                return DRAFT;

            if (n.shortValue() == 1)
                return ORDERED;

            if (n.shortValue() == 2)
                return IN_DELIVERY;

            if (n.shortValue() == 3)
                return RECEIVED;

            if (n.shortValue() == 4)
                return FULFILLED;

            return DRAFT;
        }
    }

    private OrderStatus status = OrderStatus.DRAFT;
    private Integer orderNumber = 0;
    private String invoiceNumber;
    private String supplierId;

    @Override
    public DTOType getType() {
        return DTOType.PURCHASE_ORDER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Writes status.ordinal(), so reordering or inserting constants in OrderStatus changes
        // what already-written values decode to.
        dataLength += buffer.put8bits((short) status.ordinal());
        dataLength += buffer.putVarInt(orderNumber);
        dataLength += buffer.putString(invoiceNumber);
        dataLength += buffer.putString(supplierId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.status = OrderStatus.fromOrdinal(buffer.get8bits());
        // Math.toIntExact throws ArithmeticException if the decoded number does not fit in an int,
        // for example 2147483648.
        this.orderNumber = Math.toIntExact(buffer.getVarInt());
        this.invoiceNumber = buffer.getString();
        this.supplierId = buffer.getString();
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(final Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(final String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(final String supplierId) {
        this.supplierId = supplierId;
    }

    public boolean isFulfilled() {
        return status == OrderStatus.FULFILLED;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass())
            return false;

        final PurchaseOrder that = (PurchaseOrder) o;

        // Compares the superclass id plus all four fields. hashCode uses the same set, which keeps
        // the two methods consistent.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(status, that.status) &&
                Objects.equals(orderNumber, that.orderNumber) &&
                Objects.equals(invoiceNumber, that.invoiceNumber) &&
                Objects.equals(supplierId, that.supplierId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), status, orderNumber, invoiceNumber, supplierId);
    }
}
