/*
 * Holds a postal address with an address type and coordinates, and converts it to and from a
 * ByteBuffer record. serialize appends six strings, a one-byte type code and two doubles after the
 * inherited header. It adds each put call's byte count to dataLength, then commitSerialization
 * writes that total back into the header. parse reads the same fields in the same order. Equality
 * and hashing cover the inherited id plus every field.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Address extends DTOWithId {

    private String street;
    private String streetNumber;
    private String additionalInfo;
    private String zipCode;
    private String city;
    private String countryId;

    /**
     * The ordinal is the one-byte wire code, so reordering or inserting constants changes how
     * stored records decode.
     */
    public enum Type {
        MAIN,
        DELIVERY,
        WAREHOUSE;

        public static Type fromOrdinal(short ordinal) {
            Type[] values = Type.values();
            // Out-of-range codes fall back to MAIN instead of failing: code 1 gives DELIVERY,
            // while code 7 or -1 gives MAIN.
            return ordinal < 0 || ordinal >= values.length ? Type.MAIN : values[ordinal];
        }
    }

    private Type addressType = Type.MAIN;
    /**
     * Coordinates default to 0, and the setters below also turn null into 0.
     */
    private Double latitude = 0d;
    private Double longitude = 0d;

    @Override
    public DTOType getType() {
        return DTOType.ADDRESS;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // The parent call must come first so the header and its length slot are in place before
        // the field bytes are counted into dataLength.
        super.serialize(buffer);
        this.dataLength += buffer.putString(this.street);
        this.dataLength += buffer.putString(this.streetNumber);
        this.dataLength += buffer.putString(this.additionalInfo);
        this.dataLength += buffer.putString(this.zipCode);
        this.dataLength += buffer.putString(this.city);
        this.dataLength += buffer.putString(this.countryId);
        // Only the ordinal goes on the wire, as one byte; parse turns it back into a constant with
        // Type.fromOrdinal.
        this.dataLength += buffer.put8bits((short) this.addressType.ordinal());
        this.dataLength += buffer.putDouble(this.latitude);
        this.dataLength += buffer.putDouble(this.longitude);
        // Without this step the length slot keeps the placeholder written with the header.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        // Fields must be read in exactly the order serialize wrote them, since the buffer holds no
        // field tags.
        super.parse(buffer);
        this.street = buffer.getString();
        this.streetNumber = buffer.getString();
        this.additionalInfo = buffer.getString();
        this.zipCode = buffer.getString();
        this.city = buffer.getString();
        this.countryId = buffer.getString();
        this.addressType = Type.fromOrdinal(buffer.get8bits());
        this.latitude = buffer.getDouble();
        this.longitude = buffer.getDouble();
    }

    public String getStreet() {
        return this.street;
    }

    public void setStreet(final String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return this.streetNumber;
    }

    public void setStreetNumber(final String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    public void setAdditionalInfo(final String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getZipCode() {
        return this.zipCode;
    }

    public void setZipCode(final String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getCountryId() {
        return this.countryId;
    }

    public void setCountryId(final String countryId) {
        this.countryId = countryId;
    }

    public Type getAddressType() {
        return this.addressType;
    }

    public void setAddressType(final Type addressType) {
        this.addressType = addressType;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(final Double latitude) {
        this.latitude = latitude != null ? latitude : 0d;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(final Double longitude) {
        this.longitude = longitude != null ? longitude : 0d;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Address address = (Address) o;
        // The doubles compare through Double.equals, so 0.0 and -0.0 differ while two NaN values
        // match.
        return Objects.equals(getId(), address.getId())
                && this.addressType == address.addressType
                && Objects.equals(this.street, address.street)
                && Objects.equals(this.streetNumber, address.streetNumber)
                && Objects.equals(this.additionalInfo, address.additionalInfo)
                && Objects.equals(this.zipCode, address.zipCode)
                && Objects.equals(this.city, address.city)
                && Objects.equals(this.countryId, address.countryId)
                && Objects.equals(this.latitude, address.latitude)
                && Objects.equals(this.longitude, address.longitude);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal addresses get equal hash codes.
        return Objects.hash(getId(), this.street, this.streetNumber,
                this.additionalInfo, this.zipCode, this.city, this.countryId,
                this.addressType, this.latitude, this.longitude
        );
    }
}
