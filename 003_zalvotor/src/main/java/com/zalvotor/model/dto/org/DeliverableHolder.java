/*
 * Organization object with no fields of its own; it only reports the DELIVERABLE_HOLDER type.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;

public class DeliverableHolder extends OrganizationObject {

    @Override
    public DTOType getType() {
        return DTOType.DELIVERABLE_HOLDER;
    }
}
