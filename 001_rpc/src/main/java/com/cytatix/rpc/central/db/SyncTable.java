/*
 * Persisted per-client sync record: clientId names the client, syncId and syncStarted describe the
 * run under way, and lastSync the run last completed.
 */
package com.cytatix.rpc.central.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * Synchronization state of one client: its last completed sync and the one in progress.
 */
@Entity
public class SyncTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private UUID clientId;

    private UUID syncId;

    /**
     * equals on ZonedDateTime also compares the zone, so two values naming the same instant can be
     * unequal; isBefore and isAfter compare instants.
     */
    private ZonedDateTime lastSync;

    private ZonedDateTime syncStarted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UUID getClientId() {
        return clientId;
    }

    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    /**
     * UUID.fromString throws on null or malformed text, so a bad client id fails here rather than
     * being stored: "123e4567-e89b-12d3-a456-426614174000" parses, "abc" throws.
     */
    public void setClientId(String clientId) {
        this.clientId = UUID.fromString(clientId);
    }

    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    public ZonedDateTime getLastSync() {
        return lastSync;
    }

    public void setLastSync(ZonedDateTime lastSync) {
        this.lastSync = lastSync;
    }

    public ZonedDateTime getSyncStarted() {
        return syncStarted;
    }

    public void setSyncStarted(ZonedDateTime syncStarted) {
        this.syncStarted = syncStarted;
    }
}
