/*
 * Names the four location levels: site, zone, rack and module.
 */
package com.cytatix.rpc.central.enums;

public enum ReferenceType {
	SITE,
	ZONE,
	RACK,
	MODULE
}
