/*
 * Persisted attribute value that belongs to one QcMaster row through a many-to-one link, so a
 * record's attributes are found by querying rows with that master. Each row carries its own name
 * and timestamp alongside attributeId.
 */
package com.cytatix.rpc.central.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Date;

/**
 * One attribute value of a QC record, table qc_attribute.
 */
@Entity
public class QcAttribute {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private QcMaster qcMaster;

    /**
     * A plain id, not a link to PraAttributeRef; matching the two is done by value.
     */
    private Long attributeId;

    private String name;

    /**
     * Stored as text whatever its kind, so numeric sorting or comparison needs the reader to
     * convert it.
     */
    private String value;

    private Date timestamp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public QcMaster getQcMaster() {
        return qcMaster;
    }

    public void setQcMaster(QcMaster qcMaster) {
        this.qcMaster = qcMaster;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
