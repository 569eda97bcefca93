/*
 * Holds a cost entry made of a fixed or variable type, an amount, a currencyId, a whiId and a
 * description, and moves it through the binary buffer. serialize writes the type as one byte taken
 * from its ordinal, the amount as a double, then the three strings, after the inherited appendable
 * fields and before commitSerialization. parse reads them back in the same order and maps the byte
 * through CostType.fromOrdinal. equals and hashCode use getId and all five own fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class Cost extends Appendable {

    /**
     * The wire code is the ordinal, so FIXED is 0 and VARIABLE is 1; reordering the constants
     * would change what existing data decodes to.
     */
    public enum CostType {
        FIXED,
        VARIABLE;

        public static CostType fromOrdinal(Short ordinal) {
            if (ordinal == null)
                return FIXED;

            // Only 1 decodes to VARIABLE; null, 0 and any other byte fall back to FIXED.
            return ordinal == 1 ? VARIABLE : FIXED;
        }
    }

    private CostType costType = CostType.FIXED;
    private BigDecimal cost;
    private String currencyId;
    private String whiId;
    private String description;

    @Override
    public DTOType getType() {
        return DTOType.COST;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.COST.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.put8bits((short)costType.ordinal());
        // The BigDecimal travels as a double, and parse rebuilds it with BigDecimal.valueOf from
        // that double's decimal form. An amount of 12.5 returns as 12.5, but one with more digits
        // than a double holds comes back rounded.
        dataLength += buffer.putDouble(cost.doubleValue());
        dataLength += buffer.putString(currencyId);
        dataLength += buffer.putString(whiId);
        dataLength += buffer.putString(description);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        costType = CostType.fromOrdinal(buffer.get8bits());
        cost = BigDecimal.valueOf(buffer.getDouble());
        currencyId = buffer.getString();
        whiId = buffer.getString();
        description = buffer.getString();
    }

    public CostType getCostType() {
        return costType;
    }

    public void setCostType(CostType costType) {
        this.costType = costType != null ? costType : CostType.FIXED;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getWhiId() {
        return whiId;
    }

    public void setWhiId(String whiId) {
        this.whiId = whiId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Cost c = (Cost) o;
        // BigDecimal.equals also compares scale, so a cost of 12.5 and one of 12.50 are not equal
        // here.
        return Objects.equals(getId(), c.getId()) &&
                Objects.equals(costType, c.costType) &&
                Objects.equals(cost, c.cost) &&
                Objects.equals(currencyId, c.currencyId) &&
                Objects.equals(whiId, c.whiId) &&
                Objects.equals(description, c.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), costType, cost, currencyId, whiId, description);
    }
}
