/*
 * Carries eight optional Integer counts with plain getters and setters and no logic of its own;
 * the field names pair counts found in a file with counts marked to drop for sites, zones and
 * modules, plus two module-name counts. Every count is a boxed Integer, so a field stays null
 * until its setter is called.
 */
package com.cytatix.rpc.central.upload;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * With NON_NULL, Jackson leaves out any count that was never set or was set to null, so a JSON
 * reader sees a missing key rather than 0.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Analysis {
	private Integer numSitesToDrop;
	private Integer numZonesToDrop;
	private Integer numModulesToDrop;

	private Integer numSitesInFile;
	private Integer numZonesInFile;
	private Integer numModulesInFile;

	private Integer numNewModuleNames;

	private Integer numModuleNamesInFile;

	public Integer getNumSitesToDrop() {
		return numSitesToDrop;
	}

	public void setNumSitesToDrop(Integer numSitesToDrop) {
		this.numSitesToDrop = numSitesToDrop;
	}

	public Integer getNumZonesToDrop() {
		return numZonesToDrop;
	}

	public void setNumZonesToDrop(Integer numZonesToDrop) {
		this.numZonesToDrop = numZonesToDrop;
	}

	public Integer getNumModulesToDrop() {
		return numModulesToDrop;
	}

	public void setNumModulesToDrop(Integer numModulesToDrop) {
		this.numModulesToDrop = numModulesToDrop;
	}

	public Integer getNumSitesInFile() {
		return numSitesInFile;
	}

	public void setNumSitesInFile(Integer numSitesInFile) {
		this.numSitesInFile = numSitesInFile;
	}

	public Integer getNumZonesInFile() {
		return numZonesInFile;
	}

	public void setNumZonesInFile(Integer numZonesInFile) {
		this.numZonesInFile = numZonesInFile;
	}

	public Integer getNumModulesInFile() {
		return numModulesInFile;
	}

	public void setNumModulesInFile(Integer numModulesInFile) {
		this.numModulesInFile = numModulesInFile;
	}

	public Integer getNumNewModuleNames() {
		return numNewModuleNames;
	}

	public void setNumNewModuleNames(Integer numNewModuleNames) {
		this.numNewModuleNames = numNewModuleNames;
	}

	public Integer getNumModuleNamesInFile() {
		return numModuleNamesInFile;
	}

	public void setNumModuleNamesInFile(Integer numModuleNamesInFile) {
		this.numModuleNamesInFile = numModuleNamesInFile;
	}
}
