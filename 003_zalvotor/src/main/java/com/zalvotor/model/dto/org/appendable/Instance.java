/*
 * Holds a serial number, a who id, a note, an optional expiration time and a warranty period for
 * an appendable, written after the Appendable base fields. A null expiration or warranty is
 * written as 0, so the wire layout always carries a value. parse turns small expiration values
 * back into null. On the wire the serial number comes before the who id, the reverse of
 * declaration order, and parse follows the wire order.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.time.Instant;
import java.util.Objects;

public class Instance extends Appendable {
    private String whoId;
    private String serialNumber;
    private String note;
    private Instant expiration;
    private Integer warrantyPeriod;

    @Override
    public DTOType getType() {
        return DTOType.INSTANCE;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.INSTANCE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(serialNumber);
        dataLength += buffer.putString(whoId);
        dataLength += buffer.putString(note);
        // A null expiration becomes 0 on the wire; otherwise its epoch milliseconds are written as
        // a 64-bit value.
        dataLength += buffer.put64bits(expiration != null ? expiration.toEpochMilli() : 0);
        dataLength += buffer.putVarInt(warrantyPeriod != null ? warrantyPeriod : 0);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        serialNumber = buffer.getString();
        whoId = buffer.getString();
        note = buffer.getString();
        long e = buffer.get64bits();
        // Any value of 9999 or below parses back as null, including the 0 written for a null
        // expiration. For example, 0 gives null, while 10000 gives the instant ten seconds after
        // the epoch.
        expiration = e > 9999 ? Instant.ofEpochMilli(e) : null;
        // After parse, warrantyPeriod is never null: a null that was serialized comes back as 0,
        // and the var-int is narrowed to int.
        warrantyPeriod = (int)buffer.getVarInt();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getWhoId() {
        return whoId;
    }

    public void setWhoId(String responsibleUserId) {
        this.whoId = responsibleUserId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Instant getExpiration() {
        return expiration;
    }

    public void setExpiration(Instant expiration) {
        this.expiration = expiration;
    }

    public Integer getWarrantyPeriod() {
        return warrantyPeriod;
    }

    public void setWarrantyPeriod(Integer warrantyPeriod) {
        // Null is stored as 0, the same value a round trip through serialize and parse would give.
        this.warrantyPeriod = warrantyPeriod != null ? warrantyPeriod : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Instance instance = (Instance) o;

        return Objects.equals(getId(), instance.getId()) &&
                Objects.equals(whoId, instance.whoId) &&
                Objects.equals(serialNumber, instance.serialNumber) &&
                Objects.equals(note, instance.note) &&
                Objects.equals(expiration, instance.expiration) &&
                Objects.equals(warrantyPeriod, instance.warrantyPeriod);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), whoId, serialNumber, note, expiration, warrantyPeriod);
    }
}
