/*
 * Holds an amount, a discount, a currency id, a short markup and a lock flag for an appendable.
 * Both BigDecimal values travel as doubles, and parse rebuilds them with BigDecimal.valueOf.
 * Because equality uses BigDecimal.equals, which compares scale too, a round trip can change the
 * result: a price set to 10 comes back as 10.0 and no longer equals the original. Fields are
 * written and read in the same order, each byte count added to the inherited dataLength before
 * commitSerialization.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class Price extends Appendable {
    private BigDecimal price;
    /**
     * BigDecimal.valueOf(0d) has scale 1, so by equals it differs from BigDecimal.ZERO, the
     * fallback setDiscount uses.
     */
    private BigDecimal discount = BigDecimal.valueOf(0d);
    private String currencyId;
    private short priceMarkup = 0;
    private boolean locked = false;

    @Override
    public DTOType getType() {
        return DTOType.PRICE;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.PRICE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // price must be set before serializing. doubleValue rounds any value beyond double
        // precision, and that rounded value is what parse gets back.
        dataLength += buffer.putDouble(price.doubleValue());
        dataLength += buffer.putDouble(discount.doubleValue());
        dataLength += buffer.putString(currencyId);
        dataLength += buffer.putVarInt(priceMarkup);
        dataLength += buffer.putBoolean(locked);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        price = BigDecimal.valueOf(buffer.getDouble());
        discount = BigDecimal.valueOf(buffer.getDouble());
        currencyId = buffer.getString();
        // The markup is read as a var-int and narrowed to short, which is the range setPriceMarkup
        // accepts.
        priceMarkup = (short) buffer.getVarInt();
        locked = buffer.getBoolean();
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = toDecimal(discount, BigDecimal.ZERO);
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public short getPriceMarkup() {
        return priceMarkup;
    }

    public void setPriceMarkup(Short priceMarkup) {
        this.priceMarkup = toShort(priceMarkup, (short) 0);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = toBoolean(locked, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Price p = (Price) o;

        return Objects.equals(getId(), p.getId()) &&
                locked == p.locked &&
                priceMarkup == p.priceMarkup &&
                Objects.equals(price, p.price) &&
                Objects.equals(discount, p.discount) &&
                Objects.equals(currencyId, p.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), price, discount, currencyId, priceMarkup, locked);
    }
}
