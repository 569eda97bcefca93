/*
 * Decodes a buffer of back-to-back DTO records, up to its capacity, into a map keyed by type, so a
 * later record of the same type replaces an earlier one.
 */
package com.zalvotor.model.dto;

import com.zalvotor.logging.Log;
import com.zalvotor.util.ByteBuffer;

import java.util.EnumMap;
import java.util.Map;

public class DTOFactory {

    private static final String TAG = DTOFactory.class.getSimpleName();

    public static Map<DTOType, AbstractDTO> getDTOs(final ByteBuffer byteBuffer) {
        Map<DTOType, AbstractDTO> dtoMap = new EnumMap<>(DTOType.class);
        while (byteBuffer.getPosition() < byteBuffer.getCapacity()) {
            short dtoType = (short) byteBuffer.get16bits();
            int dataLengthPos = byteBuffer.getPosition();
            try {
                DTOType type = DTOType.reverse(dtoType);
                AbstractDTO dto = type.createInstance();
                dto.parse(byteBuffer);
                dtoMap.put(type, dto);
            } catch (Exception e) {
                int dataLength = byteBuffer.get16bits(dataLengthPos);
                // A record that fails to decode is skipped using its stored length, counted from
                // two bytes past the length slot, so decoding resumes at the next record.
                byteBuffer.setPosition(dataLengthPos + 2 + dataLength);
                Log.w(TAG, String.format("Found unsupported DTO type={%d}, skipping {%d} bytes", dtoType, 2 + dataLength), e);
            }
        }
        return dtoMap;
    }
}
