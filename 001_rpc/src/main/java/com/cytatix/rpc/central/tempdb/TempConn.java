/*
 * JPA entity for a staged connection record. It holds a module id, a barcode, a face, port and
 * index numbers, a cable id and type, scan and change timestamps, and a user UUID. Its module_id
 * is rewritten in bulk by TempConnRepository.updateAllModuleIds through the TempModuleRef mapping,
 * so before that call it holds a source module id.
 */
package com.cytatix.rpc.central.tempdb;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;
import java.util.UUID;

@Entity
public class TempConn {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    private Long module_id;

    /**
     * The length of 14 and the not-null rule apply to the generated column; the empty default
     * keeps a new object insertable without a barcode being set.
     */
    @Column(length = 14, nullable = false)
    private String barcode = "";

    /**
     * The default of 0 satisfies the not-null column when face is never set.
     */
    @Column(nullable = false)
    private Integer face = 0;
    private Long portNumber;
    private Integer cIndex;

    /**
     * Like barcode, this defaults to empty to fill a not-null column, here 15 characters long.
     */
    @Column(length = 15, nullable = false)
    private String cableId = "";

    /**
     * The column holds a single-character code.
     */
    @Column(length = 1)
    private String cableType;

    private Date scanTS;

    private Date changeTS;

    private UUID userId;

    public Long getModule_id() {
        return module_id;
    }

    public void setModule_id(Long module_id) {
        this.module_id = module_id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }

    public Integer getcIndex() {
        return cIndex;
    }

    public void setcIndex(Integer cIndex) {
        this.cIndex = cIndex;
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

    public Date getScanTS() {
        return scanTS;
    }

    public void setScanTS(Date scanTS) {
        this.scanTS = scanTS;
    }

    public Date getChangeTS() {
        return changeTS;
    }

    public void setChangeTS(Date changeTS) {
        this.changeTS = changeTS;
    }

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }
}
