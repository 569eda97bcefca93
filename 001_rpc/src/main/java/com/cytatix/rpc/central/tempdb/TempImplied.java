/*
 * JPA entity for a staged implied record: a connection id, a module id, a port number, a face and
 * a scan timestamp under a database-generated key. Unlike TempConn it declares no column
 * constraints, so every field except the primitive id may be null.
 */
package com.cytatix.rpc.central.tempdb;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;

@Entity
public class TempImplied {
    
    /**
     * The primitive id reads 0 until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    private Long conn_id;

    private Long moduleId;

    private Long portNumber;

    private Date scanTS;

    private Integer face;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getConn_id() {
        return conn_id;
    }

    public void setConn_id(Long conn_id) {
        this.conn_id = conn_id;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }

    public Date getScanTS() {
        return scanTS;
    }

    public void setScanTS(Date scanTS) {
        this.scanTS = scanTS;
    }

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }
}
