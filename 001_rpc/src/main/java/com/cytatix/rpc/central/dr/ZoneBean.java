/*
 * Holds a zone's id, the id of its parent site and its name; siteId ties a zone to a site in the
 * same way RackBean's zoneId ties a rack to a zone.
 */
package com.cytatix.rpc.central.dr;

/**
 * Zone of a connection in the data review.
 */
public class ZoneBean {
    private Long id;
    private Long siteId;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
