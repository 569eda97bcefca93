/*
 * JPA entity for a named module inside a zone and, optionally, a rack. It carries a UUID, a
 * barcode, an in-session flag and creation, modification and sync timestamps. Unique indexes
 * forbid two modules with the same uuid and two with the same name, zone and rack.
 * ModuleRepository compares dateModified and dateSync against a cutoff, so these two fields decide
 * which modules its incremental queries return. The connections list is not persisted and stays
 * null after loading until setConnections is called.
 */
package com.cytatix.rpc.central.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

@Entity
@Table(indexes={
        @Index(name = "ModuleIdx_1", columnList = "zone_id, id", unique = true),
        @Index(name = "ModuleIdx_2", columnList = "zone_id, rack_id, name", unique = true),
        @Index(name = "ModuleIdx_3", columnList = "zone_id, rack_id, id", unique = true),
        @Index(name = "ModuleIdx_4", columnList = "rack_id, id"),
        @Index(name = "ModuleIdx_5", columnList = "uuid", unique = true),
        @Index(name = "ModuleBarcodeIdx", columnList = "barcode, id" )
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Module {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Required and hidden from JSON, unlike rack, which is nullable and is serialised.
    @ManyToOne
    @JoinColumn(name="zone_id", nullable = false )
    @JsonIgnore
    private ZoneEntity zone;

    @Column(nullable=false, length=44 )
    private String name;

    // A primitive boolean, so it defaults to false and is never null.
    @Column(nullable=false)
    private boolean inSession;

    @ManyToOne
    @JoinColumn(name="rack_id",nullable=true)
    private Rack rack;

    // No generator is declared, so uuid stays null unless it is set before saving; the unique
    // index ModuleIdx_5 rejects duplicate values.
    private UUID uuid;

    private ZonedDateTime dateCreated;

    private ZonedDateTime dateModified;

    // Defaults to an empty string and holds up to 14 characters, the same limit as Connection's
    // barcode.
    @Column(length=14)
    private String barcode="";

    // Hidden from JSON; ModuleRepository.findByDateSync compares it against a cutoff.
    @JsonIgnore
    private ZonedDateTime dateSync;

    // Not persisted, so it is null after loading until setConnections is called.
    @Transient
    private List<Connection> connections;

    // Sets only zone and name: rack, uuid, barcode-independent timestamps stay null and inSession
    // stays false.
    public Module(ZoneEntity zone, String name){
        this.zone = zone;
        this.name = name;
    }

    // JPA needs a no-argument constructor to build instances when it loads rows.
    public Module() {
    }

    public ZoneEntity getZone() {
        return zone;
    }

    public void setZone(ZoneEntity zone) {
        this.zone = zone;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public boolean isInSession(){
        return inSession;
    }

    public void setInSession(boolean inSession){
        this.inSession = inSession;
    }

    public List<Connection> getConnections(){
        return connections;
    }

    public void setConnections(List<Connection> connections){
        this.connections = connections;
    }

    public Rack getRack() {
        return rack;
    }

    public void setRack(Rack rack) {
        this.rack = rack;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public ZonedDateTime getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(ZonedDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public ZonedDateTime getDateModified() {
        return dateModified;
    }

    public void setDateModified(ZonedDateTime dateModified) {
        this.dateModified = dateModified;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public ZonedDateTime getDateSync() {
        return dateSync;
    }

    public void setDateSync(ZonedDateTime dateSync) {
        this.dateSync = dateSync;
    }
}
