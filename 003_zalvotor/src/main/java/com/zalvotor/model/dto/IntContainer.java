/*
 * Holds a set of ints and moves it as one varint array. serialize copies the set into an int[] in
 * HashSet iteration order, and parse adds each value it reads back into the set. Duplicates
 * collapse, and the order values were added in is not kept.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IntContainer extends AbstractDTO {
    private final Set<Integer> stream = new HashSet<>();

    @Override
    public DTOType getType() {
        return DTOType.INT_CONTAINER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        int[] tmpArray = stream.stream().mapToInt(i -> i).toArray();
        dataLength += buffer.putVarInts(tmpArray);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Adds to whatever the set already holds, so parsing into a non-empty instance merges the
        // values rather than replacing them.
        Arrays.stream(buffer.getVarInts()).forEach(stream::add);
    }

    /**
     * Returns the live set; callers fill it before calling serialize.
     */
    public Set<Integer> getStream() {
        return stream;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IntContainer container = (IntContainer) o;
        return stream.equals(container.stream);
    }

    @Override
    public int hashCode() {
        return stream.hashCode();
    }
}
