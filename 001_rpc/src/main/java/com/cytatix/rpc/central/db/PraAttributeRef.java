/*
 * Local registry of QC attribute ids: attributeId is the id used by the QC service, while id is
 * this database's own key, which PraSelected rows point at.
 */
package com.cytatix.rpc.central.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * One row per QC attribute id seen from the QC service, with its latest name.
 */
@Entity
public class PraAttributeRef {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Nothing here makes attributeId unique; keeping one row per id is left to the code that
     * writes these rows.
     */
    private Long attributeId;

    private String attributeName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }
}
