package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

/**
 * A currency: its short code (e.g. "sum"), ISO code (e.g. "UZS") and name, keyed by the
 * inherited id.
 */
public class Currency extends DTOWithId {
    private String currencyCode;
    private String currencyISOCode;
    private String currencyName;

    @Override
    public DTOType getType() {
        return DTOType.CURRENCY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        this.dataLength += buffer.putString(currencyCode);
        this.dataLength += buffer.putString(currencyISOCode);
        this.dataLength += buffer.putString(currencyName);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.currencyCode = buffer.getString();
        this.currencyISOCode = buffer.getString();
        this.currencyName = buffer.getString();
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

    @Override
    public String toString() {
        return currencyCode;
    }
}
