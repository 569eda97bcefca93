package com.zalvotor.model.dto;

/**
 * Final class that represents the DTO without any data.
 * This class extends class {@link AbstractDTO}
 */
public final class VoidDTO extends AbstractDTO {

    /**
     * Writes and reads only the header, since there are no fields of its own.
     */
    @Override
    public DTOType getType() {
        return DTOType.RESERVED;
    }
}
