/*
 * Describes a reservation for a customer: its lifecycle status, money totals, an optional
 * expiration, a location and an item count. serialize appends these after the inherited header in
 * one fixed order, and parse reads them back in that order, so the two must change together.
 * hostAddress and itemSet are not written, and equals and hashCode leave them out, along with
 * latitude and longitude.
 */
package com.zalvotor.model.dto.org.reservation;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.util.ByteBuffer;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

@NoArgsConstructor
@Getter
@Setter
public class ReservationOrder extends OrganizationObject {

    public enum ReservationStatus {
        ACTIVE,
        READY_FOR_DELIVERY,
        FULFILLED,
        CANCELED;

        /**
         * Maps a stored ordinal back to a status: 0, 1 and 2 give ACTIVE, READY_FOR_DELIVERY and
         * FULFILLED. Null, 3 or any other value gives CANCELED.
         */
        public static ReservationStatus fromOrdinal(Short ordinal) {
            if (ordinal == null) {
                return CANCELED;
            }
            if (ordinal.shortValue() == 0) {
                return ACTIVE;
            }
            if (ordinal.shortValue() == 1) {
                return READY_FOR_DELIVERY;
            }
            if (ordinal.shortValue() == 2) {
                return FULFILLED;
            }
            return CANCELED;
        }
    }

    private ReservationStatus status = ReservationStatus.ACTIVE;
    private BigDecimal totalAmount;
    private BigDecimal tax = BigDecimal.valueOf(0.0);
    private Instant expiration;
    private Integer itemCount = 0;

    private String customerId;

    private String note;

    private String hostAddress;

    private double latitude = 0d;
    private double longitude = 0d;

    private Set<SalesOrderItem> itemSet;

    @Override
    public DTOType getType() {
        return DTOType.RESERVATION_ORDER;
    }

    @Override
    public void serialize(ByteBuffer byteBuffer) throws Exception {
        super.serialize(byteBuffer);
        // The status travels as its enum ordinal in 8 bits, so reordering the constants changes
        // what stored data means.
        dataLength += byteBuffer.put8bits((short) status.ordinal());
        dataLength += byteBuffer.putDouble(totalAmount.doubleValue());
        dataLength += byteBuffer.putDouble(tax.doubleValue());
        dataLength += byteBuffer.putDouble(latitude);
        dataLength += byteBuffer.putDouble(longitude);
        // A missing expiration is written as 0.
        dataLength += byteBuffer.put64bits(expiration != null ? expiration.toEpochMilli() : 0);
        dataLength += byteBuffer.putString(customerId);
        dataLength += byteBuffer.putString(note);
        dataLength += byteBuffer.putVarInt(itemCount);
        commitSerialization(byteBuffer);
    }

    @Override
    public void parse(ByteBuffer byteBuffer) throws Exception {
        super.parse(byteBuffer);
        status = ReservationStatus.fromOrdinal(byteBuffer.get8bits());
        totalAmount = BigDecimal.valueOf(byteBuffer.getDouble());
        tax = BigDecimal.valueOf(byteBuffer.getDouble());
        latitude = byteBuffer.getDouble();
        longitude = byteBuffer.getDouble();
        long ex = byteBuffer.get64bits();
        // Values up to 9999 are read as no expiration, which covers the 0 that serialize writes
        // for null; an expiration 5000 ms after the epoch would also come back as null.
        expiration = ex > 9999L ? Instant.ofEpochMilli(ex) : null;
        customerId = byteBuffer.getString();
        note = byteBuffer.getString();
        // Math.toIntExact throws ArithmeticException when the varint does not fit in an int.
        itemCount = Math.toIntExact(byteBuffer.getVarInt());
    }

    public void setLatitude(Double latitude) {
        this.latitude = toDouble(latitude, 0.0D);
    }

    public void setLongitude(Double longitude) {
        this.longitude = toDouble(longitude, 0.0D);
    }

    /**
     * Forwards to the inherited toInteger with 0 as the fallback, so the field's initial 0 is what
     * a missing count maps to.
     */
    public void setItemCount(Integer itemCount) {
        this.itemCount = toInteger(itemCount, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ReservationOrder that = (ReservationOrder) o;
        return Objects.equals(getId(), that.getId()) && status == that.status && Objects.equals(totalAmount, that.totalAmount) && Objects.equals(tax, that.tax) && Objects.equals(expiration, that.expiration) && Objects.equals(itemCount, that.itemCount) && Objects.equals(customerId, that.customerId) && Objects.equals(note, that.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), status, totalAmount, tax, expiration, itemCount, customerId, note);
    }
}
