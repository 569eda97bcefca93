/*
 * Editable wrapper for a Workspace. fromWorkspace copies the stored fields and turns stored
 * component ids into component values, the setters change these copies, and getWorkspace writes
 * the copies back into the same wrapped Workspace object. Between those calls the wrapped
 * Workspace keeps its old values.
 */
package com.zalvotor.ui.util;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceItem implements ModuleApi {
    private final List<AppendableComponent> appendableComponentList = new ArrayList<>();
    private final List<FilterComponent> filterComponentList = new ArrayList<>();
    private final Workspace workspace;
    private String name;
    /**
     * Stays 0 when only the constructor is used; fromWorkspace overwrites it with the stored
     * order.
     */
    private Integer sortOrder = 0;
    private String deliverableTypeId;

    public WorkspaceItem(Workspace workspace) {
        this.workspace = workspace;
        this.name = workspace.getName();
    }

    /**
     * The workspace's parent menu id is read as the deliverable type id. A component id that
     * reverse rejects is printed and skipped, so the lists can hold fewer entries than the stored
     * id lists.
     */
    public static WorkspaceItem fromWorkspace(Workspace workspace) {
        WorkspaceItem item = new WorkspaceItem(workspace);
        item.setSortOrder(workspace.getSortOrder());
        item.setDeliverableTypeId(workspace.getParentMenuId());
        workspace.getAppendableComponentList().forEach(componentId ->
        {
            try {
                AppendableComponent c = AppendableComponent.reverse(componentId);
                item.getAppendableComponentList().add(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        workspace.getFilterComponentList().forEach(componentId ->
        {
            try {
                FilterComponent c = FilterComponent.reverse(componentId);
                item.getFilterComponentList().add(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return item;
    }

    /**
     * Changes and returns the wrapped object rather than a copy. Its id lists are cleared and
     * rebuilt from the current components in list order, so calling it twice gives the same
     * result.
     */
    public Workspace getWorkspace() {
        workspace.setName(name);
        workspace.setSortOrder(sortOrder);
        workspace.setParentMenuId(deliverableTypeId);
        workspace.getAppendableComponentList().clear();
        workspace.getFilterComponentList().clear();
        appendableComponentList.forEach(component -> workspace.getAppendableComponentList().add(component.getId()));
        filterComponentList.forEach(component -> workspace.getFilterComponentList().add(component.getId()));
        return workspace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the live list, so changes made through it reach the next getWorkspace call.
     */
    public List<AppendableComponent> getAppendableComponentList() {
        return appendableComponentList;
    }

    public List<FilterComponent> getFilterComponentList() {
        return filterComponentList;
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(String deliverableTypeId) {
        this.deliverableTypeId = deliverableTypeId;
    }

    /**
     * Uses List.toString, which gives a bracketed, comma-separated list of each component's
     * toString.
     */
    public String getAppendableComponentNames() {
        return appendableComponentList.toString();
    }

    public String getFilterComponentNames() {
        return filterComponentList.toString();
    }

    /**
     * Looks the deliverable type up in the parameter registry and returns its name, or nf when no
     * type matches the id.
     */
    public String getParentGroupName() {
        DeliverableType type = parameter().getDeliverableTypeRegistry().get(deliverableTypeId);
        return type != null ? type.getName() : "nf";
    }
}
