/*
 * Bundles a set of other DTOs into one record whose body holds each child's full encoding, header
 * included. serialize writes each child in turn and grows its own length by the child's body plus
 * four header bytes. parse reads children until its declared length is used up, skipping any child
 * that fails to decode.
 */
package com.zalvotor.model.dto;

import com.zalvotor.logging.Log;
import com.zalvotor.util.ByteBuffer;

import java.util.HashSet;
import java.util.Set;

public class Container extends AbstractDTO {

    private static final String TAG = Container.class.getSimpleName();

    /**
     * Because this is a HashSet, equal children collapse into one and the write order is not
     * fixed.
     */
    private final Set<AbstractDTO> dtoSet = new HashSet<>();

    @Override
    public DTOType getType() {
        return DTOType.CONTAINER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        for (AbstractDTO dto : this.dtoSet) {
            dto.serialize(buffer);
            // The 4 covers each child's 2-byte type and 2-byte length, so a child with a 10-byte
            // body adds 14.
            this.dataLength += dto.getDataLength() + 4;
        }
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        long limit = buffer.getPosition() + this.dataLength;
        while (buffer.getPosition() < limit) {
            short dtoType = (short) buffer.get16bits();
            int dataLengthPos = buffer.getPosition();
            try {
                DTOType type = DTOType.reverse(dtoType);
                AbstractDTO dto = type.createInstance();
                dto.parse(buffer);
                this.dtoSet.add(dto);
            } catch (Exception e) {
                int dataLength = buffer.get16bits(dataLengthPos);
                // Skips the failed child using its own length: a type at position 10 puts the
                // length at 12, and a length of 20 resumes reading at 34.
                buffer.setPosition(dataLengthPos + 2 + dataLength);
                Log.w(TAG, String.format("Found unsupported DTO type={%d}, skipping {%d} bytes", dtoType, 2 + dataLength), e);
            }
        }
    }

    public Set<AbstractDTO> getDtoSet() {
        return this.dtoSet;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Container container = (Container) o;
        return this.dtoSet.equals(container.dtoSet);
    }

    @Override
    public int hashCode() {
        return this.dtoSet.hashCode();
    }
}
