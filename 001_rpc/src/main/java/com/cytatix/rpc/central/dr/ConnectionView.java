/*
 * Plain data holder for one connection row: a site, zone, module, rack, face, port number, barcode
 * and note, plus a second fe-prefixed set of the same location fields without a note, a scan time
 * and a PraDataView. DataView carries a list of these. No field is checked or derived here, so any
 * value may be null.
 */
package com.cytatix.rpc.central.dr;

import java.time.ZonedDateTime;

public class ConnectionView {
    private SiteBean site;
    private ZoneBean zone;
    private ModuleBean module;
    private RackBean rack;
    /**
     * Face and port are boxed types, so a missing value is null rather than 0, and unboxing it
     * would throw.
     */
    private Integer face;
    private Long portNumber;
    private String barcode;
    private NoteBean note;

    /**
     * Mirrors the site-to-barcode fields above with an fe prefix. There is no fe note, so a row
     * carries only one note.
     */
    private SiteBean feSite;
    private ZoneBean feZone;
    private ModuleBean feModule;
    private RackBean feRack;
    private Integer feFace;
    private Long fePortNumber;
    private String feBarcode;

    /**
     * Stored as a ZonedDateTime, so the zone or offset travels with the scan time.
     */
    private ZonedDateTime scanTS;


    /**
     * Null unless the code building the row sets it.
     */
    private PraDataView pra;

    public SiteBean getSite() {
        return site;
    }

    public void setSite(SiteBean site) {
        this.site = site;
    }


    public ZoneBean getZone() {
        return zone;
    }

    public void setZone(ZoneBean zone) {
        this.zone = zone;
    }


    public ModuleBean getModule() {
        return module;
    }

    public void setModule(ModuleBean module) {
        this.module = module;
    }


    public Long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }


    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public NoteBean getNote() {
        return note;
    }

    public void setNote(NoteBean note) {
        this.note = note;
    }


    public SiteBean getFeSite() {
        return feSite;
    }

    public void setFeSite(SiteBean feSite) {
        this.feSite = feSite;
    }


    public ZoneBean getFeZone() {
        return feZone;
    }

    public void setFeZone(ZoneBean feZone) {
        this.feZone = feZone;
    }


    public ModuleBean getFeModule() {
        return feModule;
    }

    public void setFeModule(ModuleBean feModule) {
        this.feModule = feModule;
    }


    public Long getFePortNumber() {
        return fePortNumber;
    }

    public void setFePortNumber(Long fePortNumber) {
        this.fePortNumber = fePortNumber;
    }


    public String getFeBarcode() {
        return feBarcode;
    }

    public void setFeBarcode(String feBarcode) {
        this.feBarcode = feBarcode;
    }


    public PraDataView getPra() {
        return pra;
    }

    public void setPra(PraDataView pra) {
        this.pra = pra;
    }


    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }

    public Integer getFeFace() {
        return feFace;
    }

    public void setFeFace(Integer feFace) {
        this.feFace = feFace;
    }

    public RackBean getRack() {
        return rack;
    }

    public void setRack(RackBean rack) {
        this.rack = rack;
    }

    public RackBean getFeRack() {
        return feRack;
    }

    public void setFeRack(RackBean feRack) {
        this.feRack = feRack;
    }

    public ZonedDateTime getScanTS() {
        return scanTS;
    }

    public void setScanTS(ZonedDateTime scanTS) {
        this.scanTS = scanTS;
    }
}
