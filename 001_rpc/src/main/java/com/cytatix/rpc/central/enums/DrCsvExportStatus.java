/*
 * Enumerates the states an export job moves through, from request to abort.
 */
package com.cytatix.rpc.central.enums;

public enum DrCsvExportStatus {
	requested,
	processing,
	fulfilled,
	failed,
	aborting,
	aborted
}
