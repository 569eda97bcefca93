/*
 * Stores a search term with a one-byte hit count and coordinates. It writes them to a ByteBuffer
 * after the parent's data in the order term, hitCount, latitude, longitude, and parse reads them
 * back in that order. Equality rests only on rid() and the term text.
 */
package com.zalvotor.model.dto.index.search;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class SearchTerm extends DTOWithId {
    private String term;
    /**
     * Stored as a byte, so the count stays between -128 and 127 and takes one byte on the wire.
     */
    private byte hitCount;
    private double latitude = 0;
    private double longitude = 0;

    public SearchTerm() {
    }

    /**
     * Leaves latitude and longitude at their starting value of 0.
     */
    public SearchTerm(String term, byte hitCount) {
        this.term = term;
        this.hitCount = hitCount;
    }

    @Override
    public DTOType getType() {
        return DTOType.SEARCH_TERM;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(term);
        dataLength += buffer.put8bits(hitCount);
        dataLength += buffer.putDouble(latitude);
        dataLength += buffer.putDouble(longitude);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        term = buffer.getString();
        // The value from get8bits is cast back to byte so it fits the field.
        hitCount = (byte) buffer.get8bits();
        latitude = buffer.getDouble();
        longitude = buffer.getDouble();
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public byte getHitCount() {
        return hitCount;
    }

    public void setHitCount(byte hitCount) {
        this.hitCount = hitCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = toDouble(latitude, 0);
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = toDouble(longitude, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        SearchTerm that = (SearchTerm) o;
        // hitCount and the coordinates are not compared, so two objects with the same rid() and
        // term are equal even when their counts or positions differ; hashCode uses the same two
        // values.
        return Objects.equals(rid(), that.rid()) && Objects.equals(term, that.term);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rid(), term);
    }
}
