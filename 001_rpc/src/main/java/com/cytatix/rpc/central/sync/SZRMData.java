/*
 * Holds what one site, zone, rack and module file carries: the list of sites and the list of
 * deleted references. Both are plain mutable lists, null until set, so a reader must allow for a
 * file with either one missing.
 */
package com.cytatix.rpc.central.sync;

import com.cytatix.rpc.central.db.DeletedReference;
import com.cytatix.rpc.central.db.Site;

import java.util.List;

/**
 * Content of a site, zone, rack and module file: the site tree and the deletions.
 */
public class SZRMData {
    private List<Site> sites;
    private List<DeletedReference> deletedReferences;

    public List<Site> getSites() {
        return sites;
    }

    public void setSites(List<Site> sites) {
        this.sites = sites;
    }

    public List<DeletedReference> getDeletedReferences() {
        return deletedReferences;
    }

    public void setDeletedReferences(List<DeletedReference> deletedReferences) {
        this.deletedReferences = deletedReferences;
    }
}
