/*
 * Flat projection of a module that gives its zone and rack only as ids, so serializing it does not
 * pull in the ZoneEntity or Rack objects.
 */
package com.cytatix.rpc.central.dr;

/**
 * Module of a connection in the data review.
 */
public class ModuleBean {
    private Long id;
    private Long zoneId;
    private Long rackId;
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

    public Long getRackId() {
        return rackId;
    }

    public void setRackId(Long rackId) {
        this.rackId = rackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
