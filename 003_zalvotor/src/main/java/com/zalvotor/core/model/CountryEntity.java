/*
 * Persists a Country DTO as a required code and an optional name on top of the shared entity
 * columns, and converts back with toCountry.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.Country;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class CountryEntity extends AbstractEntity {
    @Column(nullable = false)
    private String countryCode;
    private String countryName;

    public CountryEntity() {
        super();
    }

    public CountryEntity(Country countryDTO) {
        super(countryDTO);
        this.countryCode = countryDTO.getCountryCode();
        this.countryName = countryDTO.getCountryName();
    }

    /**
     * setDTOWithIdData copies the inherited identity data first, then the code and name are set on
     * the new DTO.
     */
    public Country toCountry() {
        Country countryDTO = new Country();
        setDTOWithIdData(countryDTO);
        countryDTO.setCountryCode(this.countryCode);
        countryDTO.setCountryName(this.countryName);
        return countryDTO;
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

    /**
     * Equal when rid, code and name all match; id is not compared. Two unsaved entities with a
     * null rid and the same code and name count as equal, since Objects.equals treats two nulls as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CountryEntity that = (CountryEntity) o;
        return Objects.equals(getRid(), that.getRid()) && Objects.equals(countryCode, that.countryCode) && Objects.equals(countryName, that.countryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRid(), countryCode, countryName);
    }

}
