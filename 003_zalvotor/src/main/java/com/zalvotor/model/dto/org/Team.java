/*
 * Describes a team as a node in a tree of teams. The parent id, exposed through Treeable, links it
 * to its parent team, and the workspace id ties it to one workspace. Its four strings follow the
 * OrganizationObject fields on the wire, written by serialize and read by parse in the same order:
 * parent, name, description, workspace.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

/**
 * A team of an organization in a tree of teams, working in one workspace.
 */
public class Team extends OrganizationObject implements Treeable {
    private String parentId;
    private String name;
    private String description;
    private String workspaceId;

    @Override
    public DTOType getType() {
        return DTOType.TEAM;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(parentId);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(workspaceId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Reads must follow the write order exactly. Each getString takes the next string in the
        // buffer, so a reordered read silently swaps fields.
        parentId = buffer.getString();
        name = buffer.getString();
        description = buffer.getString();
        workspaceId = buffer.getString();
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }
}
