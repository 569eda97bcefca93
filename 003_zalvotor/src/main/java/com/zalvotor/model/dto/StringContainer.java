/*
 * Holds a set of strings and writes it as a variable-length count followed by each string, reading
 * it back the same way. Because the set is a HashSet, duplicates collapse and the strings go out
 * in whatever order the set iterates.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.HashSet;
import java.util.Set;

/**
 * The string counterpart of IntContainer: a count, then each string.
 */
public class StringContainer extends AbstractDTO {

    private final Set<String> stream = new HashSet<>();

    @Override
    public DTOType getType() {
        return DTOType.STRING_CONTAINER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(stream.size());
        for (String value : stream) {
            dataLength += buffer.putString(value);
        }
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // The count is read once as the loop's start value and counts down, so a count of 0 adds
        // nothing.
        for (long i = buffer.getVarInt(); i > 0; i--) {
            stream.add(buffer.getString());
        }
    }

    public Set<String> getStream() {
        return stream;
    }
}
