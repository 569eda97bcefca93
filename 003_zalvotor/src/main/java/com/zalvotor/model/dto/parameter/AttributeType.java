/*
 * Tags a named attribute kind with its DTOType. Its wire form is just the id, name and description
 * inherited from DTOWithName, finished by commitSerialization.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithName;
import com.zalvotor.util.ByteBuffer;

/**
 * A named kind of attribute (e.g. "color") that deliverables can carry.
 */
public class AttributeType extends DTOWithName {

    @Override
    public DTOType getType() {
        return DTOType.ATTRIBUTE_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        commitSerialization(buffer);
    }
}
