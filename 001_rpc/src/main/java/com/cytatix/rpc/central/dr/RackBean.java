/*
 * Plain holder for a rack's id, the id of the zone it sits in, and its name, set through setters
 * and read through getters, with no checks or defaults.
 */
package com.cytatix.rpc.central.dr;

/**
 * Rack of a connection in the data review.
 */
public class RackBean {
    private Long id;
    private Long zoneId;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
