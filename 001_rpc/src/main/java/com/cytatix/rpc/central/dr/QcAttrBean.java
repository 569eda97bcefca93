/*
 * Flat id, name and value triple with no QcMaster link and no timestamp; whether id holds the row
 * id or the attributeId depends on the code that fills it.
 */
package com.cytatix.rpc.central.dr;

/**
 * A QC attribute value shown with a connection in the data review.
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
