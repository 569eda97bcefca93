/*
 * A country with a code and a name on top of an id. It serializes both strings after the inherited
 * fields and compares by id, code and name.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Country extends DTOWithId {
    private String countryCode;
    private String countryName;

    public Country() {}

    @Override
    public DTOType getType() {
        return DTOType.COUNTRY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Inherited fields first, then code and name. parse must read in this same order.
        super.serialize(buffer);
        this.dataLength += buffer.putString(countryCode);
        this.dataLength += buffer.putString(countryName);
        // Commits only after both strings have been counted into dataLength.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.countryCode = buffer.getString();
        this.countryName = buffer.getString();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Country country = (Country) o;
        // hashCode covers the same fields as this comparison.
        return Objects.equals(this.getId(), country.getId()) &&
                Objects.equals(countryCode, country.countryCode) &&
                Objects.equals(countryName, country.countryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId(), countryCode, countryName);
    }
}
