/*
 * Reply-side counterpart of DataViewParam: it echoes limit, offset, the sort fields and moduleIds,
 * and adds totalCount, the resource name and the PraAttribute columns in praConfig.
 */
package com.cytatix.rpc.central.dr;

import java.util.List;

/**
 * Paging and sort details sent back with a data review page as _metadata.
 */
public class DrMetadata {
    private Integer limit;
    private Integer offset;
    /**
     * A primitive long, so it reads 0 until set, unlike the nullable paging fields; with
     * totalCount 95 and limit 20 there are 5 pages, the last holding 15 rows.
     */
    private long totalCount;
    private String resource;
    private List<Long> moduleIds;
    private String sortDir;
    private String sortName;
    private Long sortId;
    /**
     * Holds plain id and name pairs of attributes, not the PraSelected rows themselves.
     */
    private List<PraAttribute> praConfig;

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

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<Long> getModuleIds() {
        return moduleIds;
    }

    public void setModuleIds(List<Long> moduleIds) {
        this.moduleIds = moduleIds;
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

    public List<PraAttribute> getPraConfig() {
        return praConfig;
    }

    public void setPraConfig(List<PraAttribute> praConfig) {
        this.praConfig = praConfig;
    }
}
