/*
 * Organization object with no fields of its own, typed INSTANCE_HOLDER.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;

public class InstanceHolder extends OrganizationObject {

    @Override
    public DTOType getType() {
        return DTOType.INSTANCE_HOLDER;
    }
}
