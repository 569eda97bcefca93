/*
 * Holds a delivery point as latitude and longitude, a maximum distance and free-text info, and
 * moves it through the binary buffer. serialize writes the three doubles and then info after the
 * inherited appendable fields and calls commitSerialization; parse reads them back in that order.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class DeliveryInfo extends Appendable {

    private double latitude;
    private double longitude;
    private double maxDistance;
    private String info;

    @Override
    public DTOType getType() {
        return DTOType.DELIVERY_INFO;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.DELIVERY_INFO.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Latitude, longitude and maxDistance go out in this order; parse must read them the same
        // way or the coordinates swap.
        dataLength += buffer.putDouble(latitude);
        dataLength += buffer.putDouble(longitude);
        dataLength += buffer.putDouble(maxDistance);
        dataLength += buffer.putString(info);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        latitude = buffer.getDouble();
        longitude = buffer.getDouble();
        maxDistance = buffer.getDouble();
        info = buffer.getString();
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

    public double getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        DeliveryInfo that = (DeliveryInfo) o;
        // Double.compare treats two NaN values as equal and treats 0.0 and -0.0 as different. This
        // matches how the boxed doubles hash in hashCode.
        return Objects.equals(getId(), that.getId()) &&
                Double.compare(latitude, that.latitude) == 0 &&
                Double.compare(longitude, that.longitude) == 0 &&
                Double.compare(maxDistance, that.maxDistance) == 0 &&
                Objects.equals(info, that.info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), latitude, longitude, maxDistance, info);
    }
}
