/*
 * Keeps the form state for editing deliverable types, which sit in a tree held by a registry.
 * Selecting a tree node copies its fields into the text and check-box properties.
 * updateAndGetSelectedItem writes them back into that same node's object, and create builds a new
 * type as a child of the selected node and passes it to network(). The sort order is held as text
 * and parsed only when it is written, and bad input is reported through the callback. When a peer
 * reports an update or deletion, every type in the registry is saved to local storage on the
 * JavaFX thread.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.core.model.DeliverableTypeEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

public class DeliverableTypeVM implements ViewModel, DTOTreeVM<DeliverableType> {

    private final StringProperty typeName = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty parentId = new SimpleStringProperty();
    private final StringProperty sortOrder = new SimpleStringProperty();
    private final BooleanProperty autoAdd = new SimpleBooleanProperty();
    private final ObjectProperty<TreeItem<DeliverableType>> selectedTreeItem = new SimpleObjectProperty<>();


    @Override
    public void initializeData() {
        // Each call adds another listener. Only a non-null selection fills the form. Clearing the
        // selection leaves the old values, so the view also calls clearFormData on reset.
        selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                typeName.setValue(newValue.getValue().getName());
                description.setValue(newValue.getValue().getDescription());
                if (newValue.getValue().getParentId() != null) {
                    parentId.setValue(newValue.getValue().getParentId());
                } else {
                    parentId.setValue("");
                }
                if (newValue.getValue().getSortOrder() != null) {
                    // A sort order of 3 appears as the text "3", and no sort order appears as
                    // empty text.
                    sortOrder.setValue(newValue.getValue().getSortOrder().toString());
                } else {
                    sortOrder.setValue("");
                }
                autoAdd.setValue(newValue.getValue().isAutoAdd());
            }
        });
    }

    @Override
    public TreeItemRegistry<DeliverableType> getDataRegistry() {
        return parameter().getDeliverableTypeRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DELIVERABLE_TYPE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public DeliverableType getSelectedItem() {
        // The view enables update and delete only while a node is selected, and this call relies
        // on that.
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public DeliverableType updateAndGetSelectedItem() {
        if (selectedTreeItem.isNotNull().get()) {
            // The sort order is parsed before anything is written, so non-numeric text throws
            // NumberFormatException, which update reports, and leaves the object as it was.
            Integer order = sortOrder.isNotEmpty().get() ? Integer.valueOf(sortOrder.getValue()) : null;
            selectedTreeItem.getValue().getValue().setName(typeName.getValue());
            selectedTreeItem.getValue().getValue().setDescription(description.getValue());
            // An empty parent id keeps the node's current parent, so the form cannot clear it.
            if (parentId.isNotEmpty().get()) {
                selectedTreeItem.getValue().getValue().setParentId(parentId.getValue());
            }
            // An empty sort order likewise keeps the old value. A node sorted at 5 stays at 5,
            // while the text "12" sets 12.
            if (sortOrder.isNotEmpty().get()) {
                selectedTreeItem.getValue().getValue().setSortOrder(order);
            }
            // autoAdd is always written, since a check box has no empty state.
            selectedTreeItem.getValue().getValue().setAutoAdd(autoAdd.getValue());
        }
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public void update(Callback<DeliverableType> callback) {
        // Only NumberFormatException is turned into an error message here. Any other exception
        // still propagates.
        try {
            DTOTreeVM.super.update(callback);
        } catch (NumberFormatException e) {
            callback.onError("Sort order must be a whole number.");
        }
    }

    @Override
    public void create(Callback<DeliverableType> callback) {
        DeliverableType type = new DeliverableType();
        type.setName(typeName.getValue());
        type.setDescription(description.getValue());
        // The new type is placed under the selected node, and with nothing selected it has no
        // parent. The parent id text field plays no part here.
        if (selectedTreeItem.isNotNull().get()) {
            type.setParentId(selectedTreeItem.getValue().getValue().getId());
        }
        if (sortOrder.isNotEmpty().get()) {
            // For text such as "abc" the error is reported and nothing is sent. Returning before
            // clearFormData keeps the input so it can be corrected.
            try {
                type.setSortOrder(Integer.valueOf(sortOrder.getValue()));
            } catch (NumberFormatException e) {
                callback.onError("Sort order must be a whole number.");
                return;
            }
        }
        type.setAutoAdd(autoAdd.getValue());
        network().create(type, getTag(), callback);

        // The form is cleared as soon as the request is handed to network(), but the tree
        // selection stays.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        typeName.setValue("");
        description.setValue("");
        parentId.setValue("");
        sortOrder.setValue("");
        autoAdd.setValue(false);
    }

    @Override
    public void onItemUpdated(DeliverableType dto, PeerMessage message) {
        // The updated item itself is not read. All types in the registry are converted and saved,
        // with the save deferred to the JavaFX thread.
        Platform.runLater(() -> storage().getDeliverableTypeDAO().saveAll(
                getDataRegistry().getAll().stream()
                        .map(DeliverableTypeEntity::new).toList()
        ));
    }

    @Override
    public void onItemDeleted(DeliverableType dto, PeerMessage message) {
        Platform.runLater(() -> storage().getDeliverableTypeDAO().saveAll(
                getDataRegistry().getAll().stream()
                        .map(DeliverableTypeEntity::new).toList()
        ));
    }

    public StringProperty typeNameProperty() {
        return typeName;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public StringProperty sortOrderProperty() {
        return sortOrder;
    }

    public BooleanProperty autoAddProperty() {
        return autoAdd;
    }

    public ObjectProperty<TreeItem<DeliverableType>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }
}
