/*
 * Holds inflow and outflow totals in one currency and moves them through the binary buffer.
 * serialize writes the superclass fields, the two totals as doubles and the currency id, and parse
 * reads them back in that order.
 */
package com.zalvotor.model.dto.org.cashflow;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class TransactionStatus extends AbstractDTO {

    /**
     * The amounts have no defaults, so they stay null after the no-argument constructor until they
     * are set or parsed. Calling serialize in that state throws from doubleValue().
     */
    private BigDecimal inAmount;
    private BigDecimal outAmount;
    private String currencyId;

    public TransactionStatus() {
    }

    /**
     * The parameter order is currency, then inflow, then outflow, which differs from the field
     * order, so callers must pass the totals in that sequence.
     */
    public TransactionStatus(String currencyId, BigDecimal inAmount, BigDecimal outAmount) {
        this.inAmount = inAmount;
        this.outAmount = outAmount;
        this.currencyId = currencyId;
    }


    @Override
    public DTOType getType() {
        return DTOType.TRANSACTION_STATUS;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        dataLength += buffer.putDouble(inAmount.doubleValue());
        dataLength += buffer.putDouble(outAmount.doubleValue());
        dataLength += buffer.putString(this.currencyId);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        // Doubles become BigDecimal through valueOf, so 5.50 written out comes back as 5.5. Digits
        // beyond double precision are dropped.
        this.inAmount = BigDecimal.valueOf(buffer.getDouble());
        this.outAmount = BigDecimal.valueOf(buffer.getDouble());
        this.currencyId = buffer.getString();
    }

    public BigDecimal getInAmount() {
        return inAmount;
    }

    public void setInAmount(BigDecimal inAmount) {
        this.inAmount = inAmount;
    }

    public BigDecimal getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(BigDecimal outAmount) {
        this.outAmount = outAmount;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the two totals and currencyId are compared, using BigDecimal.equals, so 5.5 and
        // 5.50 count as different. No superclass state takes part.
        if (o == null || getClass() != o.getClass()) return false;
        TransactionStatus that = (TransactionStatus) o;
        return Objects.equals(inAmount, that.inAmount) &&
                Objects.equals(outAmount, that.outAmount) &&
                Objects.equals(currencyId, that.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inAmount, outAmount, currencyId);
    }
}
