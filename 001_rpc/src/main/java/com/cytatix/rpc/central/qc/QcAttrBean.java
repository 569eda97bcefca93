/*
 * Holds one attribute of a QC record as id, name and value; both ResponseItem and QcBean use it in
 * their attribute lists, so reply and record share this shape.
 */
package com.cytatix.rpc.central.qc;

/**
 * A QC attribute value, as the QC service sends it and /api/pra returns it.
 */
public class QcAttrBean {
    private Long id;
    private String name;
    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
