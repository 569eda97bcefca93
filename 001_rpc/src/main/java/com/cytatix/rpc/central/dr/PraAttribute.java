/*
 * Plain id and name pair; the no-argument constructor plus setters let a JSON library build it,
 * and the two-argument one builds entries for lists such as DrMetadata.praConfig.
 */
package com.cytatix.rpc.central.dr;

/**
 * A QC attribute as the data review lists it: its attribute id and name.
 */
public class PraAttribute {
    private Long id;
    private String name;

    public PraAttribute() {
    }

    public PraAttribute(Long id, String name) {
        this.id = id;
        this.name = name;
    }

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
}
