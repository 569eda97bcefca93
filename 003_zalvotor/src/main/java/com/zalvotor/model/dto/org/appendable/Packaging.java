/*
 * Describes how many bundle units one package unit holds, together with a measurement unit id.
 * serialize writes the two values as doubles and then the unit id, adding each byte count to the
 * inherited dataLength before commitSerialization; parse reads them back in the same order.
 * getBundleUnitsPerPackage multiplies the two values. calcPackageCountForBundleUnits divides a
 * unit count by that product.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Packaging extends Appendable {
    private Double packageUnitValue;
    private Double bundleUnitsInPackageUnit;
    private String measurementUnitId;

    @Override
    public DTOType getType() {
        return DTOType.PACKAGING;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.PACKAGING.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Both Double fields are unboxed here, so they must be set before serialize is called.
        dataLength += buffer.putDouble(packageUnitValue);
        dataLength += buffer.putDouble(bundleUnitsInPackageUnit);
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        packageUnitValue = buffer.getDouble();
        bundleUnitsInPackageUnit = buffer.getDouble();
        measurementUnitId = buffer.getString();
    }

    public Double getBundleUnitsPerPackage() {
        // For example, packageUnitValue 2 and bundleUnitsInPackageUnit 6 give 12 bundle units per
        // package. Both fields must be non-null.
        return bundleUnitsInPackageUnit * packageUnitValue;
    }

    public Double calcPackageCountForBundleUnits(Double units) {
        if (units == null) {
            return 0d;
        }
        // With 12 units per package, 30 units gives 2.5 packages. A product of zero gives an
        // infinite or NaN double rather than an exception. A null count returns 0 before any
        // division.
        return units / getBundleUnitsPerPackage();
    }

    public Double getPackageUnitValue() {
        return packageUnitValue;
    }

    public void setPackageUnitValue(Double packageUnitValue) {
        this.packageUnitValue = packageUnitValue;
    }

    public Double getBundleUnitsInPackageUnit() {
        return bundleUnitsInPackageUnit;
    }

    public void setBundleUnitsInPackageUnit(Double bundleUnitsInPackageUnit) {
        this.bundleUnitsInPackageUnit = bundleUnitsInPackageUnit;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        Packaging aPackage = (Packaging) o;

        return Objects.equals(getId(), aPackage.getId()) &&
                Objects.equals(packageUnitValue, aPackage.packageUnitValue) &&
                Objects.equals(bundleUnitsInPackageUnit, aPackage.bundleUnitsInPackageUnit) &&
                Objects.equals(measurementUnitId, aPackage.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), packageUnitValue, bundleUnitsInPackageUnit, measurementUnitId);
    }

}
