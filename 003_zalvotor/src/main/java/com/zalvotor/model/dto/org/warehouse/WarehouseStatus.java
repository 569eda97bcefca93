/*
 * The stock status of one inventory item within a bundle: units that came in, units that went out,
 * and reserved units. An optional purchase unit lets quantities be converted between units.
 * Serialization writes three headless RIDs and then four doubles, and parse reads them in that
 * same order. salesCount stays in memory only: it is not written, parsed, or part of equals or
 * hashCode. The conversion helpers all derive from whiUnit and purchaseUnitValue.
 */
package com.zalvotor.model.dto.org.warehouse;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class WarehouseStatus extends AbstractDTO {
	private RID bundleId;
	private RID inventoryId;
	private RID purchaseUnitId;
	private double purchaseUnitValue;
	private double whiUnit;
	private double whoUnit;
	private double reservationUnit;
	private int salesCount;

	public WarehouseStatus() {
	}

	/**
	 * purchaseUnitId starts as a RID built from null, with a purchase value of 0, so
	 * hasDifferentPurchaseUnit reports false.
	 */
	public WarehouseStatus(String bundleId, String inventoryId, double whiUnit, double whoUnit) {
		this.bundleId = new RID(bundleId);
		this.inventoryId = new RID(inventoryId);
		this.purchaseUnitId = new RID(null);
		this.purchaseUnitValue = 0d;
		this.whiUnit = whiUnit;
		this.whoUnit = whoUnit;
		this.reservationUnit = 0;
	}

	@Override
	public DTOType getType() {
		return DTOType.WAREHOUSE_STATUS;
	}

	@Override
	public void serialize(ByteBuffer buffer) throws Exception {
		super.serialize(buffer);
		// Headless RIDs are written back to back. The order here must match parse exactly.
		this.dataLength += this.bundleId.serializeHeadless(buffer);
		this.dataLength += this.inventoryId.serializeHeadless(buffer);
		this.dataLength += this.purchaseUnitId.serializeHeadless(buffer);
		this.dataLength += buffer.putDouble(purchaseUnitValue);
		this.dataLength += buffer.putDouble(whiUnit);
		this.dataLength += buffer.putDouble(whoUnit);
		this.dataLength += buffer.putDouble(reservationUnit);
		commitSerialization(buffer);
	}

	@Override
	public void parse(ByteBuffer buffer) throws Exception {
		super.parse(buffer);
		bundleId = new RID().parseHeadless(buffer);
		inventoryId = new RID().parseHeadless(buffer);
		purchaseUnitId = new RID().parseHeadless(buffer);
		purchaseUnitValue = buffer.getDouble();
		whiUnit = buffer.getDouble();
		whoUnit = buffer.getDouble();
		reservationUnit = buffer.getDouble();
	}

	public Double remainingUnits() {
		// For example, 10 in, 3 out and 2 reserved leave 5.
		return whiUnit - whoUnit - reservationUnit;
	}

	public boolean hasDifferentPurchaseUnit() {
		// A positive value marks that a separate purchase unit is set.
		return purchaseUnitValue > 0;
	}

	public Double unitsInPurchaseUnit() {
		// With 10 units in and a purchase value of 2, this gives 5.
		return whiUnit / purchaseUnitValue;
	}

	public Double purchaseUnitsInUnit() {
		// The inverse ratio: 2 / 10 = 0.2 for the same numbers.
		return purchaseUnitValue / whiUnit;
	}

	public Double remainingPurchaseUnits() {
		// Equals remaining × purchaseUnitValue / whiUnit. With 5 remaining, 10 in and value 2,
		// this gives 5 / 5 = 1.
		return remainingUnits() / unitsInPurchaseUnit();
	}

	public Double calcPurchaseUnitsForUnit(final Double unit) {
		// A null unit yields 0. Otherwise, 5 units at a ratio of 0.2 give 1.
		if (unit == null) {
			return 0d;
		}
		return purchaseUnitsInUnit() * unit;
	}

	// --- Getters and Setters ---
	public String getBundleId() { return bundleId.toString(); }
	/**
	 * Each id setter wraps the string in a new RID, and the getters return the RID's toString.
	 */
	public void setBundleId(String bundleId) { this.bundleId = new RID(bundleId); }
	public String getInventoryId() { return inventoryId.toString(); }
	public void setInventoryId(String inventoryId) { this.inventoryId = new RID(inventoryId); }
	public String getPurchaseUnitId() { return purchaseUnitId.toString(); }
	public void setPurchaseUnitId(String purchaseUnitId) { this.purchaseUnitId = new RID(purchaseUnitId); }

	public double getPurchaseUnitValue() {
		return purchaseUnitValue;
	}

	public void setPurchaseUnitValue(double purchaseUnitValue) {
		this.purchaseUnitValue = purchaseUnitValue;
	}

	public double getWhiUnit() {
		return whiUnit;
	}

	public void setWhiUnit(double whiUnit) {
		this.whiUnit = whiUnit;
	}

	public double getWhoUnit() {
		return whoUnit;
	}

	public void setWhoUnit(double whoUnit) {
		this.whoUnit = whoUnit;
	}

	public double getReservationUnit() {
		return reservationUnit;
	}

	public void setReservationUnit(double reservationUnit) {
		this.reservationUnit = reservationUnit;
	}

	public int getSalesCount() {
		return salesCount;
	}

	public void setSalesCount(int salesCount) {
		this.salesCount = salesCount;
	}

	// --- equals, hashCode ---
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		WarehouseStatus that = (WarehouseStatus) obj;
		// Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==.
		return Double.compare(whiUnit, that.whiUnit) == 0 &&
				Double.compare(whoUnit, that.whoUnit) == 0 &&
				Double.compare(purchaseUnitValue, that.purchaseUnitValue) == 0 &&
				Double.compare(reservationUnit, that.reservationUnit) == 0 &&
				Objects.equals(bundleId, that.bundleId) &&
				Objects.equals(inventoryId, that.inventoryId) &&
				Objects.equals(purchaseUnitId, that.purchaseUnitId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bundleId, inventoryId, purchaseUnitId, purchaseUnitValue, whiUnit, whoUnit, reservationUnit);
	}
}
