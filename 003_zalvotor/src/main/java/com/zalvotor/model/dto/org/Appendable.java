/*
 * Abstract base for organization objects tied to a bundle: it adds a bundleId to the inherited
 * wire format and defines the Type catalogue of numeric appendable kinds. serialize and parse each
 * run the superclass step first and then handle bundleId, so the field order on write and read
 * stays mirrored.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.util.ByteBuffer;

import java.util.HashMap;
import java.util.Map;

public abstract class Appendable extends OrganizationObject {

    private String bundleId;

    public abstract int getAppendableTypeId();

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(bundleId);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Must come after super.parse, because serialize writes bundleId after the superclass
        // fields.
        bundleId = buffer.getString();

    }

    /**
     * Ids are sparse and do not follow declaration order (COMPONENT 131 is declared after COMMENT
     * 133), so store getId, not ordinal().
     */
    public enum Type {

        ATTACHMENT(101),
        ATTRIBUTE(102),
        INSTANCE(103),

        COLOR(130),
        COMMENT(133),
        COMPONENT(131),
        COST(134),
        DELIVERY_INFO(153),
        DESCRIPTION(154),
        DIMENSION(135),
        PICTURE(138),
        PACKAGING(139),
        PRICE(140),
        PRIORITY(141),
        PUBLISHER(200),
        STATUS_REPORT(142),
        SIZE(143),
        TAX(144),
        THICKNESS(145),

        INVENTORY(174),
        WAREHOUSE_IN(175),
        WAREHOUSE_OUT(176),

        WEIGHT(180);

        /**
         * Filled once by the static block below, after all constants exist; every id listed is
         * distinct, so no entry overwrites another.
         */
        private static final Map<Integer, Type> lookup = new HashMap<>();

        static {
            for (Type t : Type.values()) {
                lookup.put(t.getId(), t);
            }
        }

        private final int id;

        Type(final int id) {
            this.id = id;
        }

        /**
         * Returns null for an id with no constant, such as 132, and for a null id.
         */
        public static Type reverse(Integer id) {
            return lookup.get(id);
        }

        public int getId() {
            return id;
        }
    }

}
