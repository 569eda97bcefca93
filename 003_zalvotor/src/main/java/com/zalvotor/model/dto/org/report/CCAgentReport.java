/*
 * Carries one monthly figure set for a bundle: a unit count, a sales amount and the month,
 * converted to and from a ByteBuffer after the AbstractDTO data. salesAmount travels as a double,
 * and month travels as its 1 to 12 value in 8 bits. equals and hashCode use the four fields and no
 * id.
 */
package com.zalvotor.model.dto.org.report;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.time.Month;
import java.util.Objects;

public class CCAgentReport extends AbstractDTO {
    private String bundleId;
    private double whoUnit;
    private BigDecimal salesAmount = BigDecimal.ZERO;
    private Month month;

    @Override
    public DTOType getType() {
        return DTOType.CC_AGENT_REPORT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(bundleId);
        dataLength += buffer.putDouble(whoUnit);
        dataLength += buffer.putDouble(salesAmount.doubleValue());
        // month must be set before serialize, since getValue is called on it directly.
        dataLength += buffer.put8bits((short) month.getValue());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.bundleId = buffer.getString();
        this.whoUnit = buffer.getDouble();
        // The amount comes back through BigDecimal.valueOf(double), so its scale may differ from
        // the original. For example, BigDecimal.ZERO is read back as 0.0, which BigDecimal.equals
        // does not treat as equal to ZERO.
        this.salesAmount = BigDecimal.valueOf(buffer.getDouble());
        // Month.of throws DateTimeException for a stored value outside 1 to 12.
        this.month = Month.of(buffer.get8bits());
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public double getWhoUnit() {
        return whoUnit;
    }

    public void setWhoUnit(double whoUnit) {
        this.whoUnit = whoUnit;
    }

    public BigDecimal getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(BigDecimal salesAmount) {
        this.salesAmount = salesAmount;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        CCAgentReport that = (CCAgentReport) o;
        return Double.compare(that.whoUnit, whoUnit) == 0 &&
                Objects.equals(bundleId, that.bundleId) &&
                Objects.equals(salesAmount, that.salesAmount) &&
                month == that.month;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bundleId, whoUnit, salesAmount, month);
    }
}
