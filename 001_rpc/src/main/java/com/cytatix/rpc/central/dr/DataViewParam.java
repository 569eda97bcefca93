/*
 * Holds the request values as objects, so any field a client leaves out arrives as null rather
 * than as zero or an empty list, and code reading limit, offset or moduleIds must handle that.
 */
package com.cytatix.rpc.central.dr;

import java.util.List;

/**
 * Request body of the data review view: paging, sort and the modules to show.
 */
public class DataViewParam {
    /**
     * With limit 20 and offset 40, the page holds the 41st to 60th rows.
     */
    private Integer limit;
    private Integer offset;
    private String sortDir;
    private String sortName;
    private Long sortId;
    private List<Long> moduleIds;

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public Long getSortId() {
        return sortId;
    }

    public void setSortId(Long sortId) {
        this.sortId = sortId;
    }

    public List<Long> getModuleIds() {
        return moduleIds;
    }

    public void setModuleIds(List<Long> moduleIds) {
        this.moduleIds = moduleIds;
    }
}
