/*
 * Wraps the PraAttribute list that DataViewQuery scans to match a sort id.
 */
package com.cytatix.rpc.central.dr;

import java.util.List;

public class PraAttributes {
	List<PraAttribute> attributes;

	public List<PraAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<PraAttribute> attributes) {
		this.attributes = attributes;
	}
}
