/*
 * Plain bean holding one QC record's number, name, description, timestamp and attribute list, with
 * a getter and setter for each field.
 */
package com.cytatix.rpc.central.dr;

import java.util.Date;
import java.util.List;

public class PraDataView {
	private String qcNumber;
	private String name;
	private String description;
	/**
	 * The setter stores the given list reference, so later changes the caller makes to that list
	 * show up here.
	 */
	private List<QcAttrBean> attributes;
	private Date timestamp;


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
	public List<QcAttrBean> getAttributes() {
		return attributes;
	}
	public void setAttributes(List<QcAttrBean> attributes) {
		this.attributes = attributes;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

}
