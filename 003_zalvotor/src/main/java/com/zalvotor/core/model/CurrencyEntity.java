/*
 * Persists a Currency DTO as a code, an optional ISO code and a name on top of the shared entity
 * columns. The DTO constructor and toCurrency copy the same three fields in opposite directions.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.Currency;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class CurrencyEntity extends AbstractEntity {
    /**
     * currencyCode and currencyName must be non-null when saved; currencyISOCode has no column
     * constraint and may be left null.
     */
    @Column(nullable = false)
    private String currencyCode;
    private String currencyISOCode;
    @Column(nullable = false)
    private String currencyName;

    public CurrencyEntity() {
        super();
    }

    public CurrencyEntity(Currency currencyDTO) {
        super(currencyDTO);
        this.currencyCode = currencyDTO.getCurrencyCode();
        this.currencyISOCode = currencyDTO.getCurrencyISOCode();
        this.currencyName = currencyDTO.getCurrencyName();
    }

    /**
     * Fills the inherited identity data through setDTOWithIdData, then the three currency fields,
     * returning a new DTO on each call.
     */
    public Currency toCurrency() {
        Currency currencyDTO = new Currency();
        setDTOWithIdData(currencyDTO);
        currencyDTO.setCurrencyCode(this.currencyCode);
        currencyDTO.setCurrencyISOCode(this.currencyISOCode);
        currencyDTO.setCurrencyName(this.currencyName);
        return currencyDTO;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyISOCode() {
        return currencyISOCode;
    }

    public void setCurrencyISOCode(String currencyISOCode) {
        this.currencyISOCode = currencyISOCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Matches on rid and all three codes and names but ignores id; hashCode hashes the same four
     * values, so equal entities hash alike. Entities whose rid is null on both sides compare by
     * the currency fields alone.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyEntity that = (CurrencyEntity) o;
        return Objects.equals(this.getRid(), that.getRid()) && Objects.equals(currencyCode, that.currencyCode) && Objects.equals(currencyISOCode, that.currencyISOCode) && Objects.equals(currencyName, that.currencyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getRid(), currencyCode, currencyISOCode, currencyName);
    }
}
