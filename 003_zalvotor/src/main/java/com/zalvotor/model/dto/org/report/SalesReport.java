/*
 * Holds a sales line for one bundle and one month, with two unit counts (whiUnit, whoUnit) and
 * several money amounts, and converts part of it to and from a ByteBuffer after the AbstractDTO
 * data. serialize writes bundleId, the two unit counts, cost, salesAmount and month, and parse
 * reads those six in the same order. The two average prices, grossProfit and remainingStockValue
 * are set only through their setters and keep their BigDecimal.ZERO start after parse. equals and
 * hashCode compare the same six fields that are written.
 */
package com.zalvotor.model.dto.org.report;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.time.Month;
import java.util.Objects;

public class SalesReport extends AbstractDTO {
    private String bundleId;
    private double whiUnit = 0;
    private double whoUnit = 0;
    private BigDecimal cost = BigDecimal.ZERO;
    private BigDecimal salesAmount = BigDecimal.ZERO;
    private BigDecimal whiAveragePrice = BigDecimal.ZERO;
    private BigDecimal whoAveragePrice = BigDecimal.ZERO;
    private BigDecimal grossProfit = BigDecimal.ZERO;
    private BigDecimal remainingStockValue = BigDecimal.ZERO;
    private Month month;

    @Override
    public DTOType getType() {
        return DTOType.SALES_REPORT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(bundleId);
        dataLength += buffer.putDouble(whiUnit);
        dataLength += buffer.putDouble(whoUnit);
        // Money values are narrowed to double on write, and digits past double precision are lost:
        // for example 12345678901234567.89 comes back as 12345678901234568.
        dataLength += buffer.putDouble(cost.doubleValue());
        dataLength += buffer.putDouble(salesAmount.doubleValue());
        // month must be non-null when serialize runs. It goes out as its number, 1 to 12, in one
        // 8-bit value.
        dataLength += buffer.put8bits((short) month.getValue());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.bundleId = buffer.getString();
        this.whiUnit = buffer.getDouble();
        this.whoUnit = buffer.getDouble();
        // Money fields are read back through BigDecimal.valueOf, so a cost of 5 (scale 0) returns
        // as 5.0 (scale 1) and no longer equals the original under BigDecimal.equals.
        this.cost = BigDecimal.valueOf(buffer.getDouble());
        this.salesAmount = BigDecimal.valueOf(buffer.getDouble());
        this.month = Month.of(buffer.get8bits());
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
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

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public BigDecimal getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(BigDecimal salesAmount) {
        this.salesAmount = salesAmount;
    }

    public BigDecimal getWhiAveragePrice() {
        return whiAveragePrice;
    }

    public void setWhiAveragePrice(BigDecimal whiAveragePrice) {
        this.whiAveragePrice = whiAveragePrice;
    }

    public BigDecimal getWhoAveragePrice() {
        return whoAveragePrice;
    }

    public void setWhoAveragePrice(BigDecimal whoAveragePrice) {
        this.whoAveragePrice = whoAveragePrice;
    }

    public BigDecimal getGrossProfit() {
        return grossProfit;
    }

    public void setGrossProfit(BigDecimal grossProfit) {
        this.grossProfit = grossProfit;
    }

    public BigDecimal getRemainingStockValue() {
        return remainingStockValue;
    }

    public void setRemainingStockValue(BigDecimal remainingStockValue) {
        this.remainingStockValue = remainingStockValue;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SalesReport that = (SalesReport) o;
        // Unit counts are compared with Double.compare, so NaN equals NaN and 0.0 differs from
        // -0.0. This matches how Objects.hash treats the boxed doubles.
        return Double.compare(that.whiUnit, whiUnit) == 0 &&
                Double.compare(that.whoUnit, whoUnit) == 0 &&
                Objects.equals(bundleId, that.bundleId) &&
                Objects.equals(cost, that.cost) &&
                Objects.equals(salesAmount, that.salesAmount) &&
                month == that.month;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bundleId, whiUnit, whoUnit, cost, salesAmount, month);
    }
}
