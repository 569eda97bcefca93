/*
 * Persisted rack row, linked to its zone by the zone_id column. JSON output drops null fields and
 * never includes zone or dateSync, so a serialized rack carries only its id, name, uuid,
 * dateModified and barcode, and a rack built from JSON has a null zone.
 */
package com.cytatix.rpc.central.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * A rack in a zone. Modules serialize their rack, so the rack does not serialize its zone.
 */
@Entity
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rack {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private UUID uuid;

    /**
     * Sent to clients, while dateSync is kept out of JSON in both directions.
     */
    private ZonedDateTime dateModified;

    @JsonIgnore
    private ZonedDateTime dateSync;

    // "" means no barcode, at most 14 characters like the other barcodes.
    @Column(length = 14)
    private String barcode = "";

    /**
     * No cascade is set, so a new zone must be persisted before a rack that points at it.
     * ZoneEntity lists racks only in a transient field, so this column is the only stored link.
     */
    @ManyToOne
    @JoinColumn(name = "zone_id")
    @JsonIgnore
    private ZoneEntity zone;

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

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public ZoneEntity getZone() {
        return zone;
    }

    public void setZone(ZoneEntity zone) {
        this.zone = zone;
    }
}
