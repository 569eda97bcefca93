/*
 * Maps a source module id to a destination module id through a UUID. Rows start with srcModuleId
 * and uuid. TempModuleRefRepository.setDstModuleIds later fills dstModuleId from the Module with
 * the same uuid, and TempConnRepository then uses each pair to rewrite staged module ids.
 */
package com.cytatix.rpc.central.tempdb;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * The unique index on uuid lets each UUID appear at most once, so inserting a second ref with the
 * same UUID fails.
 */
@Entity
@Table(indexes = {@Index(columnList = "uuid", unique = true)})
public class TempModuleRef {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long srcModuleId;

    private UUID uuid;

    private Long dstModuleId;

    // This constructor leaves dstModuleId null until setDstModuleIds fills it.
    public TempModuleRef(Long id, Long srcModuleId, UUID uuid) {
        this.srcModuleId =srcModuleId;
        this.uuid = uuid;
        this.id = id;
    }

    public TempModuleRef() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSrcModuleId() {
        return srcModuleId;
    }

    public void setSrcModuleId(Long srcModuleId) {
        this.srcModuleId = srcModuleId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Long getDstModuleId() {
        return dstModuleId;
    }

    public void setDstModuleId(Long dstModuleId) {
        this.dstModuleId = dstModuleId;
    }
}
