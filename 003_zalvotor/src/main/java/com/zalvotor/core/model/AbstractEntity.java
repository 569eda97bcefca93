/*
 * Mapped superclass that gives each cached entity a database-generated local id plus the server's
 * record id and timestamps. One constructor copies these from a DTO, and setDTOWithIdData copies
 * them back.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.DTOWithId;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Base of the locally cached rows: a local id (0 until stored), the server's record id (rid) and
 * the server's creation and update times.
 */
@MappedSuperclass
public abstract class AbstractEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    private String rid;
    private long createdAt;
    private long updatedAt;

    protected AbstractEntity() {
    }

    protected AbstractEntity(DTOWithId dto) {
        this.rid = dto.getId();
        this.createdAt = dto.getCreatedAt();
        this.updatedAt = dto.getUpdatedAt();
    }

    /**
     * Copies the server's id data into the DTO.
     */
    public void setDTOWithIdData(DTOWithId dto) {
        dto.setId(rid);
        dto.setCreatedAt(createdAt);
        // createdBy is not kept here, so the DTO keeps whatever creator id it already had.
        dto.setUpdatedAt(updatedAt);
    }

    public Long getId() {
        // Boxes the primitive field, so it never returns null.
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
