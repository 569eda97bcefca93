/*
 * JPA entity pairing two connection ids, conn_id and tconn_id, under a database-generated key,
 * with no behaviour beyond getters and setters.
 */
package com.cytatix.rpc.central.tempdb;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity
public class TempCheck {

    /**
     * IDENTITY generation leaves the id null until the row is inserted, and the database assigns
     * it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;
    private Long conn_id;
    private Long tconn_id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getConn_id() {
        return conn_id;
    }

    public void setConn_id(Long conn_id) {
        this.conn_id = conn_id;
    }

    public Long getTconn_id() {
        return tconn_id;
    }

    public void setTconn_id(Long tconn_id) {
        this.tconn_id = tconn_id;
    }

}
