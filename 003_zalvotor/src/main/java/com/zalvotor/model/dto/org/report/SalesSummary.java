/*
 * Holds monthly totals without a bundle id: two unit counts (whiUnit, whoUnit), cost, sales
 * amount, gross profit, two tax amounts (whiTax, whoTax) and the month. It converts them to and
 * from a ByteBuffer after the AbstractDTO data. All seven numeric fields go out as doubles in
 * declaration order, followed by the month in 8 bits, and parse reads them back in that same
 * order, so adding a field means changing both methods at the same position. equals and hashCode
 * compare every field and no id.
 */
package com.zalvotor.model.dto.org.report;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.time.Month;
import java.util.Objects;

public class SalesSummary extends AbstractDTO {
    private double whiUnit;
    private double whoUnit;
    private BigDecimal cost = BigDecimal.ZERO;
    private BigDecimal salesAmount = BigDecimal.ZERO;
    private BigDecimal grossProfit = BigDecimal.ZERO;
    private BigDecimal whiTax = BigDecimal.ZERO;
    private BigDecimal whoTax = BigDecimal.ZERO;
    private Month month;

    @Override
    public DTOType getType() {
        return DTOType.SALES_SUMMARY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putDouble(whiUnit);
        dataLength += buffer.putDouble(whoUnit);
        // Each amount must be non-null here, because doubleValue is called on it. The fields start
        // as BigDecimal.ZERO.
        dataLength += buffer.putDouble(cost.doubleValue());
        dataLength += buffer.putDouble(salesAmount.doubleValue());
        dataLength += buffer.putDouble(grossProfit.doubleValue());
        dataLength += buffer.putDouble(whiTax.doubleValue());
        dataLength += buffer.putDouble(whoTax.doubleValue());

        // Month is written after the doubles as 1 to 12. It has no default and must be set before
        // serialize.
        dataLength += buffer.put8bits((short) month.getValue());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.whiUnit = buffer.getDouble();
        this.whoUnit = buffer.getDouble();
        // Amounts come back through BigDecimal.valueOf(double), so they keep only double precision
        // and may gain scale. For example, a written 120 reads back as 120.0, which
        // BigDecimal.equals treats as different from 120.
        this.cost = BigDecimal.valueOf(buffer.getDouble());
        this.salesAmount = BigDecimal.valueOf(buffer.getDouble());
        this.grossProfit = BigDecimal.valueOf(buffer.getDouble());
        this.whiTax = BigDecimal.valueOf(buffer.getDouble());
        this.whoTax = BigDecimal.valueOf(buffer.getDouble());
        // Month.of throws DateTimeException if the stored byte is outside 1 to 12.
        this.month = Month.of(buffer.get8bits());
    }

    public double getWhiUnit() {
        return whiUnit;
    }

    public void setWhiUnit(double whiUnit) {
        this.whiUnit = whiUnit;
    }

    public double getWhoUnit() {
        return whoUnit;
    }

    public void setWhoUnit(double whoUnit) {
        this.whoUnit = whoUnit;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(final BigDecimal cost) {
        this.cost = cost;
    }

    public BigDecimal getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(final BigDecimal salesAmount) {
        this.salesAmount = salesAmount;
    }

    public BigDecimal getGrossProfit() {
        return grossProfit;
    }

    public void setGrossProfit(final BigDecimal grossProfit) {
        this.grossProfit = grossProfit;
    }

    public BigDecimal getWhiTax() {
        return whiTax;
    }

    public void setWhiTax(final BigDecimal whiTax) {
        this.whiTax = whiTax;
    }

    public BigDecimal getWhoTax() {
        return whoTax;
    }

    public void setWhoTax(final BigDecimal whoTax) {
        this.whoTax = whoTax;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(final Month month) {
        this.month = month;
    }

    @Override
    public boolean equals(final Object o) {
        // No identity shortcut is taken, but the same instance still compares equal through the
        // field checks.
        if (o == null || getClass() != o.getClass())
            return false;
        final SalesSummary that = (SalesSummary) o;
        return Double.compare(that.whiUnit, whiUnit) == 0 &&
                Double.compare(that.whoUnit, whoUnit) == 0 &&
                Objects.equals(cost, that.cost) &&
                Objects.equals(salesAmount, that.salesAmount) &&
                Objects.equals(grossProfit, that.grossProfit) &&
                Objects.equals(whiTax, that.whiTax) &&
                Objects.equals(whoTax, that.whoTax) &&
                month == that.month;
    }

    @Override
    public int hashCode() {
        return Objects.hash(whiUnit, whoUnit, cost, salesAmount, grossProfit, whiTax, whoTax, month);
    }
}
