/*
 * Holds the form state for one deliverable and keeps it in step with the tree selection. A
 * listener installed by initializeData copies the selected deliverable's fields into the string
 * and integer properties and rebuilds the list of deliverable types the form may offer. The view
 * binds these properties both ways. It then calls create to send a new deliverable over the
 * network, or updateAndGetSelectedItem to write the edited fields back into the selected object.
 * Peer notices of updates and deletions save the whole deliverable registry on the JavaFX thread,
 * and a deletion also drops bundles that point at the removed deliverable.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.DeliverableEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.TreeItem;

public class DeliverableVM implements ViewModel, DTOTreeVM<Deliverable> {

    /**
     * Id of the current workspace, used as the key into the workspace item map to find the root
     * deliverable type when nothing is selected.
     */
    private final StringProperty workspaceId = new SimpleStringProperty();
    private final StringProperty shortCode = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    /**
     * An empty string rather than null stands for no parent, so updateAndGetSelectedItem can test
     * it with isNotEmpty.
     */
    private final StringProperty parentId = new SimpleStringProperty();
    private final ObjectProperty<Integer> sortOrder = new SimpleObjectProperty<>();
    private final StringProperty externalNumber = new SimpleStringProperty();
    /**
     * Types offered in the type combo box. refreshDeliverableTypeList refills this list in place,
     * so a control bound to it sees each change.
     */
    private final ObservableList<DeliverableType> deliverableTypeList = FXCollections.observableArrayList();
    private final ObjectProperty<DeliverableType> selectedDeliverableType = new SimpleObjectProperty<>();
    private final ObjectProperty<TreeItem<Deliverable>> selectedTreeItem = new SimpleObjectProperty<>();

    @Override
    public void initializeData() {
        // Must run once before the selection can change, since nothing else fills the form from
        // the tree.
        selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            // When the selection is cleared, the fields keep their last values and only the type
            // list is rebuilt below.
            if (newValue != null) {
                shortCode.set(newValue.getValue().getShortCode());
                title.set(newValue.getValue().getTitle());

                if (newValue.getValue().getParentId() != null) {
                    parentId.set(newValue.getValue().getParentId());
                } else {
                    parentId.set("");
                }

                if (newValue.getValue().getSortOrder() != null) {
                    sortOrder.set(newValue.getValue().getSortOrder());
                } else {
                    sortOrder.set(null);
                }

                externalNumber.set(newValue.getValue().getExternalNumber());
            }

            // Runs on every selection change, including a change to null, so the type choices
            // always follow the current selection.
            refreshDeliverableTypeList(newValue != null ? newValue.getValue() : null);
        });
    }

    /**
     * For a selected deliverable, the choices are the child types of its own type, without that
     * type itself. For no selection, they are the workspace's type followed by its children.
     * Example: workspace type A whose getChildren gives B and C yields [A, B, C] with nothing
     * selected, and selecting a deliverable of type A yields [B, C].
     */
    private void refreshDeliverableTypeList(Deliverable deliverable) {
        // Cleared first so repeated calls don't pile up entries.
        deliverableTypeList.clear();

        DeliverableType type = null;
        if (deliverable != null) {
            type = getDeliverableTypeRegistry().get(deliverable.getDeliverableTypeId());
            deliverableTypeList.addAll(getDeliverableTypeRegistry().getChildren(type));

        } else {
            // A workspace id with no entry in the map leaves type null, so no root entry is added.
            WorkspaceItem item = getWorkspaceItemMap().get(workspaceId.get());
            if (item != null) {
                type = getDeliverableTypeRegistry().get(item.getDeliverableTypeId());
            }

            if (type != null) {
                deliverableTypeList.add(type);
            }

            deliverableTypeList.addAll(getDeliverableTypeRegistry().getChildren(type));
        }
    }

    ObservableList<DeliverableType> getDeliverableTypeList() {
        return deliverableTypeList;
    }

    @Override
    public TreeItemRegistry<Deliverable> getDataRegistry() {
        return org().getDeliverableRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DELIVERABLE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Deliverable getSelectedItem() {
        return selectedTreeItem.get().getValue();
    }

    /**
     * Writes the form into the selected deliverable object itself and returns that same object.
     */
    @Override
    public Deliverable updateAndGetSelectedItem() {
        if (selectedTreeItem.isNotNull().get()) {
            selectedTreeItem.get().getValue().setShortCode(shortCode.get());
            selectedTreeItem.get().getValue().setTitle(title.get());

            // A blank parent id or a null sort order leaves the stored value unchanged instead of
            // clearing it. The deliverable type is never changed here.
            if (parentId.isNotEmpty().get()) {
                selectedTreeItem.get().getValue().setParentId(parentId.get());
            }

            if (sortOrder.isNotNull().get()) {
                selectedTreeItem.get().getValue().setSortOrder(sortOrder.get());
            }

            selectedTreeItem.get().getValue().setExternalNumber(externalNumber.get());
        }

        return selectedTreeItem.get().getValue();
    }

    /**
     * Builds a fresh deliverable from the form and hands it to the network layer. The result
     * arrives through the callback.
     */
    @Override
    public void create(Callback<Deliverable> callback) {
        Deliverable type = new Deliverable();

        type.setShortCode(shortCode.get());
        type.setTitle(title.get());

        // The new deliverable becomes a child of the selected tree item, not of the parentId
        // field. With no selection it gets no parent id.
        if (selectedTreeItem.isNotNull().get()) {
            type.setParentId(selectedTreeItem.get().getValue().getId());
        }

        if (sortOrder.isNotNull().get()) {
            type.setSortOrder(sortOrder.get());
        }

        type.setExternalNumber(externalNumber.get());
        // Relies on a type being chosen; the view disables its create button while
        // selectedDeliverableType is null.
        type.setDeliverableTypeId(selectedDeliverableType.get().getId());

        network().create(type, getTag(), callback);

        // Cleared right after sending, without waiting for the callback.
        clearFormData();
    }

    /**
     * Sort order and the chosen type keep their values.
     */
    @Override
    public void clearFormData() {
        shortCode.set("");
        title.set("");
        parentId.set("");
        externalNumber.set("");
    }

    @Override
    public void onItemUpdated(Deliverable dto, PeerMessage message) {
        // Deferred to the JavaFX thread, so the save runs after the current event on the UI
        // thread.
        Platform.runLater(() -> {
            storage().getDeliverableDAO().saveAll(getDataRegistry().getAll().stream().map(DeliverableEntity::new).toList());
        });
    }

    @Override
    public void onItemDeleted(Deliverable dto, PeerMessage message) {
        // Bundles that reference the deleted deliverable are removed at once on the calling
        // thread; only the save is deferred.
        org().getBundleList().removeIf(bundle -> bundle.getDeliverableId().equals(dto.getId()));

        Platform.runLater(() -> {
            storage().getDeliverableDAO().saveAll(getDataRegistry().getAll().stream().map(DeliverableEntity::new).toList());
        });
    }

    public StringProperty shortCodeProperty() {
        return shortCode;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public StringProperty externalNumberProperty() {
        return externalNumber;
    }

    public ObjectProperty<Integer> sortOrderProperty() {
        return sortOrder;
    }

    public ObjectProperty<TreeItem<Deliverable>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }

    public ObjectProperty<DeliverableType> selectedDeliverableTypeProperty() {
        return selectedDeliverableType;
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return parameter().getDeliverableTypeRegistry();
    }

    public StringProperty workspaceIdProperty() {
        return workspaceId;
    }

    /**
     * Rebuilds the type list as if nothing were selected, whatever the current selection.
     */
    public void refresh() {
        refreshDeliverableTypeList(null);
    }

    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return context().getUiModule().getWorkspaceItemMap();
    }

}
