/*
 * Holds one item of the QC service reply: its name, description and attribute values. Unknown
 * properties are ignored on read, and the class has no field for a QC number, so any number sent
 * within an item is dropped.
 */
package com.cytatix.rpc.central.qc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * One item of the QC service reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseItem {
    private String name;
    private String description;
    private List<QcAttrBean> attributes;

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

    public List<QcAttrBean> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<QcAttrBean> attributes) {
        this.attributes = attributes;
    }
}
