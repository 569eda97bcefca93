/*
 * DTO holding a single year number, written as a varint after the base fields and read back in the
 * same way.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class FiscalYear extends AbstractDTO {

    private int year;

    public FiscalYear() {
    }

    public FiscalYear(int year) {
        this.year = year;
    }

    @Override
    public DTOType getType() {
        return DTOType.FISCAL_YEAR;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(year);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // The cast keeps only the low 32 bits of the decoded varint.
        this.year = (int) buffer.getVarInt();
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public boolean equals(Object o) {
        // Only the year is compared, so two instances with the same year are equal whatever their
        // base fields hold.
        if (o == null || getClass() != o.getClass()) return false;
        FiscalYear that = (FiscalYear) o;
        return year == that.year;
    }

    @Override
    public int hashCode() {
        // Boxes the year to Integer, whose hash is the value itself, which matches equals.
        return Objects.hashCode(year);
    }
}
