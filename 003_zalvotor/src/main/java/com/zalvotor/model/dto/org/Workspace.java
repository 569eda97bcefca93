/*
 * Describes a workspace that belongs to an organization and carries it through the binary buffer.
 * serialize writes the inherited organization header, then name, sortOrder, parentMenuId, the
 * one-byte type code and the two integer lists, each turned into an int array for putVarInts.
 * parse reads them back in that order and maps the type byte through WorkspaceType.reverse. equals
 * and hashCode cover getId and the workspace's own fields but not organizationId.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Workspace extends OrganizationObject {

    /**
     * Each constant carries the byte written to the buffer: DEFAULT is 0 and POS is 3. These
     * codes, not the ordinals, are what go on the wire.
     */
    public enum WorkspaceType {

        DEFAULT(0),
        POS(3);

        final byte workspaceType;

        WorkspaceType(int value) {
            workspaceType = (byte) value;
        }

        public byte getWorkspaceType() {
            return workspaceType;
        }

        /**
         * The Short is unboxed and compared with the byte code: 3 gives POS, while null, 0 or any
         * other value such as 7 gives DEFAULT.
         */
        public static WorkspaceType reverse(Short workspaceType) {
            if (workspaceType == null)
                return DEFAULT;

            return workspaceType == POS.getWorkspaceType() ? POS : DEFAULT;
        }
    }

    private String name;
    private int sortOrder;
    private String parentMenuId;
    /**
     * Starts as DEFAULT so serialize has a type code to write when none was set.
     */
    private WorkspaceType workspaceType = WorkspaceType.DEFAULT;
    private List<Integer> appendableComponentList = new ArrayList<>();
    private List<Integer> filterComponentList = new ArrayList<>();

    @Override
    public DTOType getType() {
        return DTOType.WORKSPACE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putVarInt(sortOrder);
        dataLength += buffer.putString(parentMenuId);
        dataLength += buffer.put8bits((short) workspaceType.getWorkspaceType());

        // Unboxes each Integer so the whole list can be written as a single varint array.
        int[] tmpArray = appendableComponentList.stream()
                .mapToInt(i -> i)
                .toArray();
        dataLength += buffer.putVarInts(tmpArray);

        tmpArray = filterComponentList.stream()
                .mapToInt(i -> i)
                .toArray();
        dataLength += buffer.putVarInts(tmpArray);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        // sortOrder comes back as a long varint and is cast to int.
        sortOrder = (int) buffer.getVarInt();
        parentMenuId = buffer.getString();
        workspaceType = WorkspaceType.reverse(buffer.get8bits());
        // Parsed values are added to the list this object already holds, which starts empty for a
        // new instance.
        Arrays.stream(buffer.getVarInts()).forEach(appendableComponentList::add);
        Arrays.stream(buffer.getVarInts()).forEach(filterComponentList::add);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getParentMenuId() {
        return parentMenuId;
    }

    public void setParentMenuId(String parentMenuId) {
        this.parentMenuId = parentMenuId;
    }

    public WorkspaceType getWorkspaceType() {
        return workspaceType;
    }

    public void setWorkspaceType(WorkspaceType workspaceType) {
        this.workspaceType = workspaceType;
    }

    public List<Integer> getAppendableComponentList() {
        return appendableComponentList;
    }

    public void setAppendableComponentList(List<Integer> appendableComponentList) {
        this.appendableComponentList = appendableComponentList;
    }

    public List<Integer> getFilterComponentList() {
        return filterComponentList;
    }

    public void setFilterComponentList(List<Integer> filterComponentList) {
        this.filterComponentList = filterComponentList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Workspace workspace = (Workspace) o;
        return Objects.equals(getId(), workspace.getId()) &&
                this.sortOrder == workspace.sortOrder &&
                Objects.equals(name, workspace.name) &&
                Objects.equals(parentMenuId, workspace.parentMenuId) &&
                Objects.equals(workspaceType, workspace.workspaceType) &&
                Objects.equals(appendableComponentList, workspace.appendableComponentList) &&
                Objects.equals(filterComponentList, workspace.filterComponentList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, sortOrder, parentMenuId, workspaceType, appendableComponentList, filterComponentList);
    }
}
