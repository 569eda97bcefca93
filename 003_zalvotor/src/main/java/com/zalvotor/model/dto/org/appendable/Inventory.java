/*
 * Ties a warehouse id to two running double sums and a closed flag for an appendable, written
 * after the Appendable base fields. serialize writes closed, whiSum, whoSum, then warehouseId,
 * adding each byte count to the inherited dataLength before commitSerialization; parse must read
 * in that same order. The sums start at 0, and their setters keep them from being null.
 * getZonedDateTime turns the inherited creation timestamp into a date-time.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

public class Inventory extends Appendable {
    private String warehouseId;
    private double whiSum = 0;
    private double whoSum = 0;
    private boolean closed;

    @Override
    public DTOType getType() {
        return DTOType.INVENTORY;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.INVENTORY.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putBoolean(closed);
        dataLength += buffer.putDouble(whiSum);
        dataLength += buffer.putDouble(whoSum);
        dataLength += buffer.putString(warehouseId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        closed = buffer.getBoolean();
        whiSum = buffer.getDouble();
        whoSum = buffer.getDouble();
        warehouseId = buffer.getString();
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public double getWhiSum() {
        return whiSum;
    }

    /**
     * Takes a boxed Double so that a null argument stores 0 instead of failing to unbox.
     */
    public void setWhiSum(Double whiSum) {
        this.whiSum = whiSum != null ? whiSum : 0;
    }

    public double getWhoSum() {
        return whoSum;
    }

    public void setWhoSum(Double whoSum) {
        this.whoSum = whoSum != null ? whoSum : 0;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public ZonedDateTime getZonedDateTime() {
        // getCreatedAt is read as epoch milliseconds and placed in the JVM's default zone, so the
        // same record can show different local times on hosts with different zone settings.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(getCreatedAt()), ZoneId.systemDefault());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Inventory inventory = (Inventory) o;
        return Objects.equals(getId(), inventory.getId()) &&
                closed == inventory.closed &&
                whiSum == inventory.whiSum &&
                whoSum == inventory.whoSum &&
                Objects.equals(warehouseId, inventory.warehouseId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), warehouseId, whiSum, whoSum, closed);
    }
}
