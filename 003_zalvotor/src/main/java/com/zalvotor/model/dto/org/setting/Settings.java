/*
 * Organization-wide defaults: a base currency id, two single-byte numbers (default reservation
 * days and minimum price markup) and three boolean switches. serialize appends them after the
 * parent's data, adding each write's size to dataLength before calling commitSerialization, and
 * parse reads them back in the identical order. Every setter except the currency setter routes
 * through an inherited toByte or toBoolean helper whose fallback equals the field's initial value.
 * equals and hashCode cover the inherited id and all six fields.
 */
package com.zalvotor.model.dto.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Settings extends OrganizationObject {
    private String baseCurrencyId;
    /**
     * Each number is a signed byte, limited to -128..127; 3 and 0 are the starting values and are
     * also used as the setters' fallbacks.
     */
    private Byte defaultReservationDays = 3, minPriceMarkup = 0;
    private Boolean adjustPriceOnPOSAllowed = false, adjustPriceOnWHIEnabled = false, outOfStockAllowed = false;

    @Override
    public DTOType getType() {
        return DTOType.SETTINGS;
    }

    @Override
    public void serialize( final ByteBuffer buffer ) throws Exception {
        super.serialize( buffer );
        this.dataLength += buffer.putString( baseCurrencyId );
        // One byte per number; this layout must stay in step with parse.
        this.dataLength += buffer.put8bits( defaultReservationDays );
        this.dataLength += buffer.put8bits( minPriceMarkup );
        this.dataLength += buffer.putBoolean( adjustPriceOnPOSAllowed );
        this.dataLength += buffer.putBoolean( adjustPriceOnWHIEnabled );
        this.dataLength += buffer.putBoolean( outOfStockAllowed );

        commitSerialization( buffer );
    }

    @Override
    public void parse( final ByteBuffer buffer ) throws Exception {
        super.parse( buffer );
        this.baseCurrencyId = buffer.getString();
        // The cast keeps only the low eight bits of what get8bits returns, so a result of 200
        // becomes (byte) -56.
        this.defaultReservationDays = (byte) buffer.get8bits();
        this.minPriceMarkup = (byte) buffer.get8bits();
        this.adjustPriceOnPOSAllowed = buffer.getBoolean();
        this.adjustPriceOnWHIEnabled = buffer.getBoolean();
        this.outOfStockAllowed = buffer.getBoolean();
    }

    public String getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(String baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public Byte getDefaultReservationDays() {
        return defaultReservationDays;
    }

    public void setDefaultReservationDays( Byte reservationDays ) {
        // The fallback 3 matches the field initializer, so the setter and a fresh instance agree
        // on the default number of days.
        this.defaultReservationDays = toByte( reservationDays, 3 );
    }

    public Byte getMinPriceMarkup() {
        return minPriceMarkup;
    }

    public void setMinPriceMarkup( Byte minPriceMarkup ) {
        // Likewise, 0 is both the initial markup and the fallback.
        this.minPriceMarkup = toByte( minPriceMarkup, 0 );
    }

    public Boolean isAdjustPriceOnPOSAllowed() {
        return adjustPriceOnPOSAllowed;
    }

    public void setAdjustPriceOnPOSAllowed( Boolean adjustPriceOnPOSAllowed ) {
        this.adjustPriceOnPOSAllowed = toBoolean( adjustPriceOnPOSAllowed, false );
    }

    public Boolean isAdjustPriceOnWHIEnabled() {
        return adjustPriceOnWHIEnabled;
    }

    public void setAdjustPriceOnWHIEnabled( Boolean adjustPriceOnWHIEnabled ) {
        this.adjustPriceOnWHIEnabled = toBoolean( adjustPriceOnWHIEnabled, false );
    }

    public Boolean isOutOfStockAllowed() {
        return outOfStockAllowed;
    }

    public void setOutOfStockAllowed( Boolean outOfStockAllowed ) {
        this.outOfStockAllowed = toBoolean( outOfStockAllowed, false );
    }

    @Override
    public boolean equals( final Object o ) {
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        final Settings settings = (Settings) o;
        return Objects.equals( getId(), settings.getId() ) &&
                Objects.equals( baseCurrencyId, settings.baseCurrencyId ) &&
                Objects.equals( defaultReservationDays, settings.defaultReservationDays ) &&
                Objects.equals( minPriceMarkup, settings.minPriceMarkup ) &&
                Objects.equals( adjustPriceOnPOSAllowed, settings.adjustPriceOnPOSAllowed ) &&
                Objects.equals( adjustPriceOnWHIEnabled, settings.adjustPriceOnWHIEnabled ) &&
                Objects.equals( outOfStockAllowed, settings.outOfStockAllowed );
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values that equals compares.
        return Objects.hash( getId(), baseCurrencyId, defaultReservationDays, minPriceMarkup, adjustPriceOnPOSAllowed, adjustPriceOnWHIEnabled, outOfStockAllowed );
    }
}
