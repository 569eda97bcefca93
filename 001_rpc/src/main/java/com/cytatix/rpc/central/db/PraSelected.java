/*
 * Join row recording that one User picked one PraAttributeRef; a user's whole selection is the set
 * of rows pointing at that user, one per chosen attribute.
 */
package com.cytatix.rpc.central.db;

import com.cytatix.rpc.central.authentication.User;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * A QC attribute that a user chose to see in the data review.
 */
@Entity
public class PraSelected {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private User user;

    /**
     * Points at the local PraAttributeRef row, not at the QC service's attribute id, so an
     * attribute must be registered there before it can be selected.
     */
    @ManyToOne
    private PraAttributeRef praAttribute;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public PraAttributeRef getPraAttribute() {
        return praAttribute;
    }

    public void setPraAttribute(PraAttributeRef praAttribute) {
        this.praAttribute = praAttribute;
    }
}
