/*
 * Pairs the uuid the central server now uses for a site, zone, rack or module with the client's
 * own id and optional uuid, so the client can match each entry to its local record. Fields are set
 * once in the constructor and only read afterwards; srcUuid is null when the client sent none.
 */
package com.cytatix.rpc.central.sync;

import com.cytatix.rpc.central.enums.ReferenceType;

import java.util.UUID;

/**
 * Tells a client which central uuid one of its sites, zones, racks or modules now has: srcId is
 * the client's id and srcUuid the uuid it sent, if any.
 */
public class SZRMResponseDetails {
    private UUID uuid;
    private String name;
    private ReferenceType type;
    private UUID srcUuid;
    private Long srcId;

    public SZRMResponseDetails(UUID uuid, String name, ReferenceType type, UUID srcUuid, Long srcId) {
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        this.srcUuid = srcUuid;
        this.srcId = srcId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public ReferenceType getType() {
        return type;
    }

    public UUID getSrcUuid() {
        return srcUuid;
    }

    public Long getSrcId() {
        return srcId;
    }
}
