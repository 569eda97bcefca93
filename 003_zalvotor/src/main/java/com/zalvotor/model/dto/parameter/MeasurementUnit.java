package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithName;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * A named measurement unit tagged with the physical quantity it measures.
 */
public class MeasurementUnit extends DTOWithName {

    // Serialized by ordinal, so the order of the constants must stay stable
    public static enum UnitType {
        ANGLE,
        AREA,
        DATA,
        CURRENT,
        ENERGY,
        FORCE,
        LENGTH,
        MASS,
        PRESSURE,
        SPEED,
        TEMPERATURE,
        TIME,
        VOLUME,
        VOLTAGE,
        WORK,
        GENERAL,
        NOT_DEFINED;

        /**
         * Unknown, negative or null ordinals map to NOT_DEFINED instead of failing, so data from a
         * longer enum still parses.
         */
        public static UnitType fromOrdinal(Short ordinal) {
            if (ordinal == null) {
                return NOT_DEFINED;
            }
            var values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return NOT_DEFINED;
            }
            return values[ordinal];
        }
    }
        /**
         * Never null: the setter and parse both fall back to NOT_DEFINED.
         */
        private UnitType unitType = UnitType.NOT_DEFINED;

        // ---------------------------------------------------------------------------------
        //  Constructor
        // ---------------------------------------------------------------------------------
        public MeasurementUnit() {
        }

        @Override
        public DTOType getType() {
            return DTOType.UNIT;
        }

        @Override
        public void serialize(ByteBuffer buffer) throws Exception {
            // Serialize inherited DTOWithName fields
            super.serialize(buffer);

            // Serialize the unique unitType field
            this.dataLength += buffer.put8bits((short) this.unitType.ordinal());

            commitSerialization(buffer);
        }

        @Override
        public void parse(ByteBuffer buffer) throws Exception {
            // Parse the inherited DTOWithName fields first
            super.parse(buffer);

            // Parse the unique unitType field
            this.unitType = UnitType.fromOrdinal(buffer.get8bits());
        }

        // ---------------------------------------------------------------------------------
        //  Getters and Setters
        // ---------------------------------------------------------------------------------

        public UnitType getUnitType() {
            return this.unitType;
        }

        public void setUnitType(UnitType unitType) {
            // A null argument is stored as NOT_DEFINED so serialize can always take the ordinal.
            this.unitType = (unitType != null) ? unitType : UnitType.NOT_DEFINED;
        }

        // ---------------------------------------------------------------------------------
        //  Object Overrides
        // ---------------------------------------------------------------------------------

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MeasurementUnit that = (MeasurementUnit) o;
            // Compares the id, unit type, name and description.
            return Objects.equals(this.getId(), that.getId()) &&
                    this.unitType == that.unitType &&
                    Objects.equals(this.getName(), that.getName()) &&
                    Objects.equals(this.getDescription(), that.getDescription());
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.getId(), this.unitType, this.getName(), this.getDescription());
        }

        @Override
        public String toString() {
            return getName();
        }
    }
