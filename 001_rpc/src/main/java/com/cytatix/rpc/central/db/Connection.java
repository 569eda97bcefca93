/*
 * JPA entity, mapped under the entity name Conn, recording a connection at a position on a module
 * given by module, face and port number; a unique index allows only one row per such triple. Each
 * row also stores a barcode with its cIndex, a cable id and one-letter cable type, scan and change
 * timestamps, and a user UUID. Jackson leaves out null fields and the owning module when
 * serialising. locationId is not persisted, so it holds a value only after a caller sets it.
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
import java.util.UUID;

/**
 * Queries must use the entity name Conn, as ConnectionRepository does. Saving a second row for the
 * same module, face and port number breaks the unique index connIdx_1.
 */
@Entity(name="Conn")
@Table(indexes={
        @Index(name="connIdx_2", columnList="barcode,cIndex"),
        @Index(name="connIdx_3", columnList="cableId"),
        @Index(name="connIdx_4", columnList="module_id,barcode"),
        @Index(name="connIdx_0", columnList="module_id, id", unique=true),
        @Index(name="connIdx_1", columnList = "module_id,face,portNumber", unique = true),
       })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Connection {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Required, and hidden from JSON so that serialised connections do not nest their module.
    @ManyToOne
    @JoinColumn(nullable = false)
    @JsonIgnore
    private Module module;

    @Column(nullable = false)
    private Long portNumber;

    // Defaults to an empty string rather than null; countConnections treats an empty barcode as no
    // connection.
    @Column(nullable = false,length=14)
    private String barcode = "";

    // Has no default while its column is not-null, so it must be set before saving or the insert
    // is rejected.
    @Column(nullable=false)
    private Integer cIndex;

    // Not persisted: it is null after loading from the database until a caller sets it.
    @Transient
    private String locationId;

    // Defaults to an empty string and holds at most 15 characters.
    @Column(nullable=false, length=15)
    private String cableId="";

    @Column(length=1)
    private String cableType;

    private ZonedDateTime scanTS;

    private ZonedDateTime changeTS;

    // Defaults to 0, so face still fills its place in the unique module, face and port triple when
    // callers never set it.
    @Column(nullable=false)
    private Integer face=0;

    // Stored as a bare UUID; no relation to User is mapped.
    private UUID userId;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId(){
        return id;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }
    public Long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }


    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Integer getcIndex() {
        return cIndex;
    }

    public void setcIndex(Integer cIndex) {
        this.cIndex = cIndex;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getCableId() {
        return cableId;
    }

    public void setCableId(String cableId) {
        this.cableId = cableId;
    }

    public String getCableType() {
        return cableType;
    }

    public void setCableType(String cableType) {
        this.cableType = cableType;
    }

    public ZonedDateTime getScanTS() {
        return scanTS;
    }

    public void setScanTS(ZonedDateTime scanTS) {
        this.scanTS = scanTS;
    }

    public ZonedDateTime getChangeTS() {
        return changeTS;
    }

    public void setChangeTS(ZonedDateTime changeTS) {
        this.changeTS = changeTS;
    }

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

}
