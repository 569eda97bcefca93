/*
 * JPA entity for one sync record: a unique sync UUID, a client UUID, the covered period, desktop
 * and server capture counts, start and end times and a SyncStatus. It has only plain accessors, so
 * any rule on which fields get filled lives in the code that saves it.
 */
package com.cytatix.rpc.central.db;

import com.cytatix.rpc.central.sync.SyncStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;
import java.util.UUID;

@Entity
public class SyncHistory {
    /**
     * Database identity column. The value is null on a new instance and is filled in when JPA
     * inserts the row; SyncHistoryRepository treats the highest id as the newest entry.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Not null and unique in the schema, so saving a second row with the same syncId fails; that
     * is what lets findBySyncId return a single entity.
     */
    @Column(nullable = false, unique = true)
    private UUID syncId;
    /**
     * The remaining columns carry no constraints and may be null. The counts are Integer, so an
     * unset count is null rather than 0.
     */
    private UUID clientId;
    private ZonedDateTime datePeriodStart;
    private ZonedDateTime datePeriodEnd;
    private Integer desktopCaptures;
    private Integer serverCaptures;
    private ZonedDateTime syncStart;
    private ZonedDateTime syncEnd;
    private SyncStatus syncStatus;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    public UUID getClientId() {
        return clientId;
    }

    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    public ZonedDateTime getDatePeriodStart() {
        return datePeriodStart;
    }

    public void setDatePeriodStart(ZonedDateTime datePeriodStart) {
        this.datePeriodStart = datePeriodStart;
    }

    public ZonedDateTime getDatePeriodEnd() {
        return datePeriodEnd;
    }

    public void setDatePeriodEnd(ZonedDateTime datePeriodEnd) {
        this.datePeriodEnd = datePeriodEnd;
    }

    public Integer getDesktopCaptures() {
        return desktopCaptures;
    }

    public void setDesktopCaptures(Integer desktopCaptures) {
        this.desktopCaptures = desktopCaptures;
    }

    public Integer getServerCaptures() {
        return serverCaptures;
    }

    public void setServerCaptures(Integer serverCaptures) {
        this.serverCaptures = serverCaptures;
    }

    public ZonedDateTime getSyncStart() {
        return syncStart;
    }

    public void setSyncStart(ZonedDateTime syncStart) {
        this.syncStart = syncStart;
    }

    public ZonedDateTime getSyncEnd() {
        return syncEnd;
    }

    public void setSyncEnd(ZonedDateTime syncEnd) {
        this.syncEnd = syncEnd;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }
}
