/*
 * Persisted role row with a database-generated id; it holds no reference to its users, who are
 * joined to it only through UserRole rows.
 */
package com.cytatix.rpc.central.authentication;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * A named role; its name is the authority checked by the security rules (admin, user, sync).
 */
@Entity
public class Role {

    /**
     * Stays null until the row is first saved, when the IDENTITY column assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
