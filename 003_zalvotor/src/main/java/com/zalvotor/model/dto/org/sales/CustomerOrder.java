/*
 * Gives a customer order its own DTOType while adding no fields. serialize writes only the
 * inherited OrganizationObject fields and then commits, and parse is inherited unchanged.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

/**
 * A customer's order, known to DTOType; it carries only the organization object fields.
 */
public class CustomerOrder extends OrganizationObject {

    @Override
    public DTOType getType() {
        return DTOType.CUSTOMER_ORDER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        commitSerialization(buffer);
    }
}
