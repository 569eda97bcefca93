/*
 * Tags a gender with its DTOType. It writes only the inherited id, name and description and then
 * calls commitSerialization.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithName;
import com.zalvotor.util.ByteBuffer;

/**
 * A gender, by name and description.
 */
public class Gender extends DTOWithName {

    @Override
    public DTOType getType() {
        return DTOType.GENDER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        commitSerialization(buffer);
    }
}
