/*
 * Persisted zone row, linked up to its Site by site_id, and down only from Rack rows through their
 * zone_id column. racks and modules are transient lists that JPA neither stores nor loads; they
 * stay null until code fills them, and while null NON_NULL keeps them out of JSON.
 */
package com.cytatix.rpc.central.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

/**
 * A zone of a site, entity and table "zone". Its racks and modules travel only in the
 * synchronization files.
 */
@Entity(name = "zone")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZoneEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private UUID uuid;

    private ZonedDateTime dateModified;

    /**
     * A server-side marker kept out of JSON, like the dateSync of Site and Rack.
     */
    @JsonIgnore
    private ZonedDateTime dateSync;

    /**
     * Ignored in JSON in both directions, which breaks the site, zones, site loop when a filled
     * Site is serialized, and leaves site null on a zone read from JSON.
     */
    @ManyToOne
    @JoinColumn(name = "site_id")
    @JsonIgnore
    private Site site;

    @Transient
    private List<Rack> racks;

    /**
     * Module is used without an import, so it resolves to a class in this same package.
     */
    @Transient
    private List<Module> modules;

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

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public List<Rack> getRacks() {
        return racks;
    }

    public void setRacks(List<Rack> racks) {
        this.racks = racks;
    }

    public List<Module> getModules() {
        return modules;
    }

    public void setModules(List<Module> modules) {
        this.modules = modules;
    }
}
