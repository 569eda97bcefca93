/*
 * Persisted root of the tree, reached by ZoneEntity rows through their site_id column. The zones
 * list is transient, so JPA never stores or loads it and it stays null until code fills it;
 * NON_NULL then leaves it out of JSON, while filling it puts the zones, with their racks and
 * modules, into the output.
 */
package com.cytatix.rpc.central.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

/**
 * Top level of the site, zone, rack and module tree. The entity name is "site", as the queries
 * say; its zones travel only in the synchronization files.
 */
@Entity(name = "site")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Site {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Not generated by JPA; it stays null until a caller sets it.
     */
    private UUID uuid;

    private ZonedDateTime dateModified;

    // Not in JSON; it marks what changed on this server since a client's last sync.
    @JsonIgnore
    private ZonedDateTime dateSync;

    /**
     * Each zone is stored through its own site link, so saving a site never saves the zones in
     * this list.
     */
    @Transient
    private List<ZoneEntity> zones;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public ZonedDateTime getDateModified() {
        return dateModified;
    }

    public void setDateModified(ZonedDateTime dateModified) {
        this.dateModified = dateModified;
    }

    public ZonedDateTime getDateSync() {
        return dateSync;
    }

    public void setDateSync(ZonedDateTime dateSync) {
        this.dateSync = dateSync;
    }

    public List<ZoneEntity> getZones() {
        return zones;
    }

    public void setZones(List<ZoneEntity> zones) {
        this.zones = zones;
    }
}
