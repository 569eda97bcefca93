/*
 * Describes a QC record: its number, name, description, a timestamp and its attributes. Unlike
 * ResponseItem, it carries the QC number and a timestamp, and it has no ignoreUnknown annotation;
 * the attribute list is the only part it shares in shape with the service's item.
 */
package com.cytatix.rpc.central.qc;

import java.util.Date;
import java.util.List;

/**
 * A QC record as /api/pra returns it.
 */
public class QcBean {
    /**
     * The number the record is looked up by, such as the one after /api/pra/ in the data-review
     * test.
     */
    private String qcNumber;
    private String name;
    private String description;
    private Date timestamp;
    private List<QcAttrBean> attributes;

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

    public List<QcAttrBean> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<QcAttrBean> attributes) {
        this.attributes = attributes;
    }
}
