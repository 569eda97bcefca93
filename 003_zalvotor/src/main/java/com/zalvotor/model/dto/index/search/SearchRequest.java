/*
 * Carries a search query and writes or reads it through a ByteBuffer in a fixed order: latitude,
 * longitude, orgId, then searchString. The query holds coordinates, an organization number and the
 * search text. parse must mirror serialize field by field, because the values are read back by
 * position.
 */
package com.zalvotor.model.dto.index.search;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class SearchRequest extends AbstractDTO {
    private double latitude;
    private double longitude;
    /**
     * Zero unless set; setOrgId passes 0 as the second argument to toLong, which matches this
     * starting value.
     */
    private long orgId = 0;
    private String searchString;

    @Override
    public DTOType getType() {
        return DTOType.SEARCH_REQUEST;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putDouble(latitude);
        dataLength += buffer.putDouble(longitude);
        // Written as a variable-length integer and read back with getVarInt, so both sides must
        // keep that encoding.
        dataLength += buffer.putVarInt(orgId);
        dataLength += buffer.putString(searchString);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        latitude = buffer.getDouble();
        longitude = buffer.getDouble();
        orgId = buffer.getVarInt();
        searchString = buffer.getString();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * Takes a boxed Long, while the getter returns a primitive long; the conversion goes through
     * the inherited toLong.
     */
    public void setOrgId(Long orgId) {
        this.orgId = toLong(orgId, 0);
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        SearchRequest that = (SearchRequest) o;
        // Coordinates compare through Double.compare, so NaN equals NaN and 0.0 differs from -0.0;
        // hashCode uses the same four fields.
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0 && orgId == that.orgId && Objects.equals(searchString,
                that.searchString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, orgId, searchString);
    }
}
