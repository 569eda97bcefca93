/*
 * Holds one sales order line (price, discount, measurement unit value, bundle and inventory
 * references, and a timestamp) and converts it to and from the shared binary buffer. serialize
 * lets the parent write first, then appends these fields and adds each write's size to dataLength
 * before calling commitSerialization; parse reads the same fields in the same order. The warehouse
 * id, tax rate, instance set and transmitted flag exist only in memory: they are never written or
 * read, and equals and hashCode ignore them.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SalesOrderItem extends AbstractDTO {
    /**
     * Both amounts start at zero, so they can be serialized without being set.
     */
    private java.math.BigDecimal price = BigDecimal.ZERO, discount = BigDecimal.ZERO;
    private Double measurementUnitValue, taxRate = null;
    /**
     * Stays null until setInstanceSet or the first addInstance call.
     */
    private Set<RID> instanceSet;
    private RID bundleId, inventoryId;
    private String whId;
    private long timestamp;

    /**
     * An AtomicBoolean makes the flag's reads and writes visible across threads, and because the
     * field is final, setTransmitted changes the value, not the object.
     */
    private final AtomicBoolean transmitted = new AtomicBoolean(false);

    @Override
    public DTOType getType() {
        return DTOType.SALES_ORDER_ITEM;
    }

    @Override
    public void serialize( final ByteBuffer buffer ) throws Exception {
        super.serialize( buffer );
        // On the wire each amount is a double, so doubleValue may round it; parse rebuilds it with
        // BigDecimal.valueOf, so a price of 10.50 comes back as 10.5 with scale 1.
        this.dataLength += buffer.putDouble( price.doubleValue() );
        this.dataLength += buffer.putDouble( discount.doubleValue() );
        this.dataLength += buffer.putDouble( measurementUnitValue );
        // bundleId and inventoryId must be set before serializing, because serializeHeadless is
        // called on them directly.
        this.dataLength += bundleId.serializeHeadless( buffer );
        this.dataLength += inventoryId.serializeHeadless( buffer );
        this.dataLength += buffer.put64bits( timestamp );

        commitSerialization( buffer );
    }

    @Override
    public void parse( final ByteBuffer buffer ) throws Exception {
        super.parse( buffer );
        // The order here must match serialize exactly, or every later field is read from the wrong
        // offset.
        this.price = BigDecimal.valueOf( buffer.getDouble() );
        this.discount = BigDecimal.valueOf( buffer.getDouble() );
        this.measurementUnitValue = buffer.getDouble();
        this.bundleId = new RID().parseHeadless( buffer );
        this.inventoryId = new RID().parseHeadless( buffer );
        this.timestamp = buffer.get64bits();
    }

    public RID bundleRid() {
        return bundleId;
    }

    public String getBundleId() {
        // Throws NullPointerException until a bundle id has been set or parsed, because toString
        // is called on the field; getInventoryId behaves the same way.
        return bundleId.toString();
    }

    public void setBundleId( final String bundleId ) {
        this.bundleId = new RID( bundleId );
    }

    public String getInventoryId() {
        return inventoryId.toString();
    }

    public void setInventoryId( final String inventoryId ) {
        this.inventoryId = new RID( inventoryId );
    }

    public String getWhId() {
        return whId;
    }

    public void setWhId( final String whId ) {
        this.whId = whId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice( final BigDecimal price ) {
        this.price = price;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount( final BigDecimal discount ) {
        this.discount = discount;
    }

    public Double getMeasurementUnitValue() {
        return measurementUnitValue;
    }

    public void setMeasurementUnitValue( final Double measurementUnitValue ) {
        this.measurementUnitValue = measurementUnitValue;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate( final Double taxRate ) {
        this.taxRate = taxRate;
    }

    public Set<RID> getInstanceSet() {
        return instanceSet;
    }

    public void setInstanceSet( final Set<RID> instanceSet ) {
        this.instanceSet = instanceSet;
    }

    /**
     * The set is created even when the argument is null, so getInstanceSet is non-null after any
     * call; duplicates collapse according to RID's own equality.
     */
    public void addInstance( final Instance instance ) {
        if ( instanceSet == null ) {
            instanceSet = new HashSet<>();
        }
        if ( instance != null ) {
            instanceSet.add( instance.rid() );
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp( final long timestamp ) {
        this.timestamp = timestamp;
    }

    public boolean isTransmitted() {
        return transmitted.get();
    }

    public void setTransmitted( final boolean transmitted ) {
        this.transmitted.set( transmitted );
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        final SalesOrderItem that = (SalesOrderItem) o;
        // Items with the same references, amounts and unit value are equal even if their
        // timestamps or warehouse ids differ; BigDecimal equality is scale-sensitive, so 10.5 and
        // 10.50 differ.
        return Objects.equals( bundleId, that.bundleId ) &&
                Objects.equals( inventoryId, that.inventoryId ) &&
                Objects.equals( price, that.price ) &&
                Objects.equals( discount, that.discount ) &&
                Objects.equals( measurementUnitValue, that.measurementUnitValue );
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash( bundleId, inventoryId, price, discount, measurementUnitValue );
    }
}
