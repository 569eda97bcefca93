/*
 * Carries a payable total and a paid total for one owner and moves them through the binary buffer.
 * serialize writes the superclass fields, then two doubles and the owner id, and parse reads them
 * back in that order.
 */
package com.zalvotor.model.dto.org.cashflow;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class PaymentStatus extends AbstractDTO {

    /**
     * Both totals start at zero so a new instance can be serialized without setting them. If null
     * is set later, doubleValue throws in serialize.
     */
    private BigDecimal payableAmount = BigDecimal.ZERO;
    private BigDecimal paidAmount = BigDecimal.ZERO;
    private String ownerId;



    @Override
    public DTOType getType() {
        return DTOType.PAYMENT_STATUS;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        dataLength += buffer.putDouble(payableAmount.doubleValue());
        dataLength += buffer.putDouble(paidAmount.doubleValue());
        dataLength += buffer.putString(this.ownerId);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        // valueOf(double) builds the value from the double's shortest decimal form, so a sent 0.1
        // reads back as 0.1, but any digits beyond double precision are lost.
        this.payableAmount = BigDecimal.valueOf(buffer.getDouble());
        this.paidAmount = BigDecimal.valueOf(buffer.getDouble());
        this.ownerId = buffer.getString();
    }

    public BigDecimal getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(BigDecimal payableAmount) {
        this.payableAmount = payableAmount;
    }

    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(BigDecimal paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the two totals and ownerId are compared, and nothing from the superclass takes
        // part. BigDecimal.equals also compares scale, so 2.50 and 2.5 count as different.
        if (o == null || getClass() != o.getClass()) return false;
        PaymentStatus that = (PaymentStatus) o;
        return Objects.equals(payableAmount, that.payableAmount) &&
                Objects.equals(paidAmount, that.paidAmount) &&
                Objects.equals(ownerId, that.ownerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(payableAmount, paidAmount, ownerId);
    }

}
