/*
 * Pairs a source currency id and a target currency id with a conversion rate on top of the
 * organization object. serialize writes these three after the parent's data, and parse reads them
 * back in the same order. equals and hashCode include the inherited id along with the currency ids
 * and the rate.
 */
package com.zalvotor.model.dto.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class ExchangeRate extends OrganizationObject {
    private String fromCurrencyId, toCurrencyId;
    private BigDecimal rate;

    @Override
    public DTOType getType() {
        return DTOType.EXCHANGE_RATE;
    }

    @Override
    public void serialize( final ByteBuffer buffer ) throws Exception {
        super.serialize( buffer );
        this.dataLength += buffer.putString( fromCurrencyId );
        this.dataLength += buffer.putString( toCurrencyId );
        // rate must be set before serializing; it travels as a double, and parse rebuilds it with
        // BigDecimal.valueOf, so a rate of 1.250 returns as 1.25.
        this.dataLength += buffer.putDouble( rate.doubleValue() );

        commitSerialization( buffer );
    }

    @Override
    public void parse( final ByteBuffer buffer ) throws Exception {
        super.parse( buffer );
        this.fromCurrencyId = buffer.getString();
        this.toCurrencyId = buffer.getString();
        this.rate = BigDecimal.valueOf( buffer.getDouble() );
    }

    public String getFromCurrencyId() {
        return fromCurrencyId;
    }

    public void setFromCurrencyId( final String fromCurrencyId ) {
        this.fromCurrencyId = fromCurrencyId;
    }

    public String getToCurrencyId() {
        return toCurrencyId;
    }

    public void setToCurrencyId( final String toCurrencyId ) {
        this.toCurrencyId = toCurrencyId;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate( final BigDecimal rate ) {
        this.rate = rate;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        final ExchangeRate that = (ExchangeRate) o;
        // Comparing every field also makes an instance equal to itself; rate equality is
        // scale-sensitive, so 1.25 and 1.250 count as different.
        return Objects.equals( getId(), that.getId() ) &&
                Objects.equals( fromCurrencyId, that.fromCurrencyId ) &&
                Objects.equals( toCurrencyId, that.toCurrencyId ) &&
                Objects.equals( rate, that.rate );
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals, so equal rates hash alike.
        return Objects.hash( getId(), fromCurrencyId, toCurrencyId, rate );
    }
}
