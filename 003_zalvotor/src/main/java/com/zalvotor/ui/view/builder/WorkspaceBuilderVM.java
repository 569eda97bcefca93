/*
 * Holds the form state for building a workspace entry: name, sort order, workspace type, parent
 * deliverable type, and the chosen appendable and filter components. Selecting a WorkspaceItem
 * copies its values into the form. updateAndGetSelectedItem writes the form back into that item,
 * while create builds a new Workspace from the form and sends it through the network module tagged
 * ORG. initializeData must run before any selection so that the listener filling the form is in
 * place. The workspace list, item map and type list come from the UI module, and the deliverable
 * types come from the parameter module's registry.
 */
package com.zalvotor.ui.view.builder;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.TreeItem;

public class WorkspaceBuilderVM implements ViewModel, DTOListVM<Workspace> {

    private final StringProperty workspaceName = new SimpleStringProperty();

    /**
     * Held as a boxed Integer; the form resets it to 0 rather than null.
     */
    private final ObjectProperty<Integer> sortOrder = new SimpleObjectProperty<>();

    /**
     * Parent for new workspaces: create reads the id of this tree item's value, so a deliverable
     * type has to be chosen before create is called.
     */
    private final ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableType = new SimpleObjectProperty<>();
    private final ObjectProperty<Workspace.WorkspaceType> selectedWorkspaceType = new SimpleObjectProperty<>();
    private final ObjectProperty<WorkspaceItem> selectedWorkspaceItem = new SimpleObjectProperty<>();

    /**
     * Form-side copies of the selected item's component lists; edits here reach the item only
     * through updateAndGetSelectedItem.
     */
    private final ObservableList<AppendableComponent> selectedAppendableList = FXCollections.observableArrayList();
    private final ObservableList<FilterComponent> selectedFilterList = FXCollections.observableArrayList();

    @Override
    public void initializeData() {

        // Copies every field of a newly selected item into the form, replacing the lists rather
        // than merging them. Deselecting blanks the name, sets sort order to 0 and empties both
        // lists, but the workspace type and deliverable type keep their previous values.
        selectedWorkspaceItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                workspaceName.set(newValue.getName());
                selectedWorkspaceType.set(newValue.getWorkspace().getWorkspaceType());
                sortOrder.set(newValue.getSortOrder());

                selectedAppendableList.clear();
                selectedAppendableList.addAll(newValue.getAppendableComponentList());
                selectedFilterList.clear();
                selectedFilterList.addAll(newValue.getFilterComponentList());
            } else {
                workspaceName.set(null);
                sortOrder.set(0);

                selectedAppendableList.clear();
                selectedFilterList.clear();
            }
        });
    }

    @Override
    public ObservableList<Workspace> getDataList() {

        return context().getUiModule().getWorkspaceList();
    }

    @Override
    public DTOType getModelType() {

        return DTOType.WORKSPACE;
    }

    @Override
    public SignalingType.Tag getTag() {

        return SignalingType.Tag.ORG;
    }

    @Override
    public Workspace getSelectedItem() {

        // Returns the wrapped Workspace without applying pending form edits;
        // updateAndGetSelectedItem applies them first.
        if (selectedWorkspaceItem.isNull().get()) {
            return null;
        } else {
            return selectedWorkspaceItem.get().getWorkspace();
        }
    }

    @Override
    public Workspace updateAndGetSelectedItem() {

        // Name and sort order go onto the item, the type goes onto its Workspace, and both
        // component lists are cleared and then refilled from the form. With nothing selected,
        // nothing is written and null is returned.
        if (selectedWorkspaceItem.isNotNull().get()) {
            WorkspaceItem item = selectedWorkspaceItem.get();
            item.setSortOrder(sortOrder.get());
            item.setName(workspaceName.get());
            item.getWorkspace().setWorkspaceType(selectedWorkspaceType.get());
            item.getAppendableComponentList().clear();
            item.getFilterComponentList().clear();
            item.getAppendableComponentList().addAll(selectedAppendableList);
            item.getFilterComponentList().addAll(selectedFilterList);
            return item.getWorkspace();
        }
        return null;
    }

    @Override
    public void create(Callback<Workspace> callback) {

        // Unlike update, the new Workspace stores only component ids; for example, two chosen
        // filters add their two ids in list order.
        Workspace workspace = new Workspace();
        workspace.setParentMenuId(selectedDeliverableType.get().getValue().getId());
        workspace.setName(workspaceName.get());
        workspace.setWorkspaceType(selectedWorkspaceType.get());
        workspace.setSortOrder(sortOrder.get());
        selectedAppendableList.forEach(component -> workspace.getAppendableComponentList().add(component.getId()));
        selectedFilterList.forEach(component -> workspace.getFilterComponentList().add(component.getId()));

        // The form is cleared right after the create call returns, whatever the callback later
        // receives.
        network().create(workspace, getTag(), callback);
        clearFormData();
    }

    /**
     * Resets the name, sort order and both component lists; the workspace type, deliverable type
     * and selected item keep their values.
     */
    @Override
    public void clearFormData() {

        workspaceName.set(null);
        sortOrder.set(0);

        selectedAppendableList.clear();
        selectedFilterList.clear();
    }

    public StringProperty workspaceNameProperty() {

        return workspaceName;
    }

    public ObjectProperty<Integer> sortOrderProperty() {

        return sortOrder;
    }

    public ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableTypeProperty() {

        return selectedDeliverableType;
    }

    public ObjectProperty<Workspace.WorkspaceType> selectedWorkspaceTypeProperty() {

        return selectedWorkspaceType;
    }

    public ObjectProperty<WorkspaceItem> selectedWorkspaceItemProperty() {

        return selectedWorkspaceItem;
    }

    public ObservableList<AppendableComponent> getSelectedAppendableList() {

        return selectedAppendableList;
    }

    public ObservableList<FilterComponent> getSelectedFilterList() {

        return selectedFilterList;
    }

    /**
     * Registry of deliverable type tree items from the parameter module; selectedDeliverableType
     * holds tree items of the same type.
     */
    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {

        return parameter().getDeliverableTypeRegistry();
    }

    /**
     * Workspace items keyed by string, taken from the UI module on each call.
     */
    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {

        return context().getUiModule().getWorkspaceItemMap();
    }

    public ObservableList<Workspace.WorkspaceType> getWorkspaceTypeList() {

        return context().getUiModule().getWorkspaceTypeList();
    }
}
