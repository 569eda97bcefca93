/*
 * A named warehouse with a description, built on the common organization object fields. It writes
 * and reads those two strings after the inherited fields, and compares by id plus both strings.
 */
package com.zalvotor.model.dto.org.warehouse;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Warehouse extends OrganizationObject {
    private String name;
    private String description;

    public Warehouse() {}

    @Override
    public DTOType getType() {
        return DTOType.WAREHOUSE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // The base fields go first, then name and description. parse reads them back in the same
        // order, so the two methods must change together.
        super.serialize(buffer);
        this.dataLength += buffer.putString(name);
        this.dataLength += buffer.putString(description);
        // Called only after every field has been added to dataLength.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.name = buffer.getString();
        this.description = buffer.getString();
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

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null || getClass() != obj.getClass()) return false;
        Warehouse wh = (Warehouse) obj;
        // hashCode hashes the same three values, keeping it consistent with equals.
        return Objects.equals(getId(), wh.getId()) &&
                Objects.equals(name, wh.name) &&
                Objects.equals(description, wh.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description);
    }
}
