/*
 * Persisted QC record; its QcAttribute rows point back at it, while it holds no list of them.
 */
package com.cytatix.rpc.central.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;

/**
 * A QC (part) record, table qc_master. The QC number is the first 8 characters of a barcode.
 */
@Entity
public class QcMaster {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds the barcode prefix: for the 14-character barcode ABCD1234XYZ001 it would be ABCD1234.
     * No length check is made here.
     */
    private String qcNumber;

    private String name;

    private String description;

    /**
     * A java.util.Date, unlike the ZonedDateTime of the site tree, so no zone is stored with it.
     */
    private Date timestamp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getQcNumber() {
        return qcNumber;
    }

    public void setQcNumber(String qcNumber) {
        this.qcNumber = qcNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
