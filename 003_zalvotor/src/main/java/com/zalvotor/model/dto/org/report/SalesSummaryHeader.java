/*
 * Holds four overall money totals (credit, debt, gross profit and total stock value) and converts
 * them to and from a ByteBuffer after the AbstractDTO data. Each total is written as a double in
 * that order and read back in the same order through BigDecimal.valueOf. equals and hashCode
 * compare all four totals, with no id.
 */
package com.zalvotor.model.dto.org.report;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class SalesSummaryHeader extends AbstractDTO {
    private BigDecimal credit = BigDecimal.ZERO;
    private BigDecimal debt = BigDecimal.ZERO;
    private BigDecimal grossProfit = BigDecimal.ZERO;
    private BigDecimal totalStockValue = BigDecimal.ZERO;

    @Override
    public DTOType getType() {
        return DTOType.SALES_SUMMARY_HEADER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Each total must be non-null here, since doubleValue is called on it. Precision is cut to
        // a double: for example 0.1 stays 0.1, but 12345678901234567.89 becomes 12345678901234568.
        dataLength += buffer.putDouble(credit.doubleValue());
        dataLength += buffer.putDouble(debt.doubleValue());
        dataLength += buffer.putDouble(grossProfit.doubleValue());
        dataLength += buffer.putDouble(totalStockValue.doubleValue());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // A written BigDecimal.ZERO returns as 0.0 with scale 1, so a round-tripped header need
        // not equal the instance it was written from.
        this.credit = BigDecimal.valueOf(buffer.getDouble());
        this.debt = BigDecimal.valueOf(buffer.getDouble());
        this.grossProfit = BigDecimal.valueOf(buffer.getDouble());
        this.totalStockValue = BigDecimal.valueOf(buffer.getDouble());
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getDebt() {
        return debt;
    }

    public void setDebt(BigDecimal debt) {
        this.debt = debt;
    }

    public BigDecimal getGrossProfit() {
        return grossProfit;
    }

    public void setGrossProfit(BigDecimal grossProfit) {
        this.grossProfit = grossProfit;
    }

    public BigDecimal getTotalStockValue() {
        return totalStockValue;
    }

    public void setTotalStockValue(BigDecimal totalStockValue) {
        this.totalStockValue = totalStockValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        SalesSummaryHeader that = (SalesSummaryHeader) o;
        return Objects.equals(credit, that.credit) &&
                Objects.equals(debt, that.debt) &&
                Objects.equals(grossProfit, that.grossProfit) &&
                Objects.equals(totalStockValue, that.totalStockValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(credit, debt, grossProfit, totalStockValue);
    }
}
