/*
 * Holds the state for linking a deliverable type to an appendable type. The view binds three
 * selections into it: a mapping from the list, a node from the deliverable type tree, and an
 * appendable type. typeName mirrors the chosen tree node's name, both for display and for the
 * create button. create builds a new mapping from the tree and appendable selections and hands it
 * to network(), while updateAndGetSelectedItem writes those same selections into the chosen
 * mapping. When a peer reports a change or deletion, the whole mapping list is written to local
 * storage on the JavaFX thread.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.core.model.DeliverableTypeMappingEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class DeliverableTypeMappingVM implements ViewModel, DTOListVM<DeliverableTypeMapping> {

    private final StringProperty typeName = new SimpleStringProperty();
    private final ObjectProperty<DeliverableTypeMapping> selectedListItem = new SimpleObjectProperty<>();
    private final ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableTypeItem = new SimpleObjectProperty<>();
    private final ObjectProperty<Appendable.Type> selectedAppendable = new SimpleObjectProperty<>();


    @Override
    public void initializeData() {
        // Each call adds one more listener. A null selection yields an empty name, which keeps the
        // view's create button disabled.
        selectedDeliverableTypeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                typeName.setValue(newValue.getValue().getName());
            } else {
                typeName.setValue("");
            }
        });
    }

    @Override
    public ObservableList<DeliverableTypeMapping> getDataList() {
        return parameter().getDeliverableTypeMappingList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DELIVERABLE_TYPE_MAPPING;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public DeliverableTypeMapping getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public DeliverableTypeMapping updateAndGetSelectedItem() {
        // Only selections that are present are copied. If a mapping is selected and only a new
        // appendable is picked, the mapping keeps its deliverable type id and takes the new
        // appendable id. With no mapping selected, the method returns null.
        if (selectedListItem.isNotNull().get()) {
            if (selectedDeliverableTypeItem.isNotNull().get()) {
                selectedListItem.getValue().setDeliverableTypeId(selectedDeliverableTypeItem.getValue().getValue().getId());
            }
            if (selectedAppendable.isNotNull().get()) {
                selectedListItem.getValue().setAppendableTypeId(selectedAppendable.getValue().getId());
            }
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<DeliverableTypeMapping> callback) {
        // Both selections must be set here. The view enables create only when typeName is
        // non-empty and an appendable is chosen.
        DeliverableTypeMapping type = new DeliverableTypeMapping();
        type.setDeliverableTypeId(selectedDeliverableTypeItem.getValue().getValue().getId());
        type.setAppendableTypeId(selectedAppendable.getValue().getId());
        network().create(type, getTag(), callback);

    }

    @Override
    public void clearFormData() {
        // Only the name is cleared here. The selections are bound, so the view clears them through
        // its selection models.
        typeName.setValue("");
    }

    @Override
    public void onItemUpdated(DeliverableTypeMapping dto, PeerMessage message) {
        // The updated item itself is not read. Every mapping in the list is converted and saved,
        // and runLater defers the save to the JavaFX thread.
        Platform.runLater(() -> storage().getDeliverableTypeMappingDAO().saveAll(
                getDataList().stream()
                        .map(DeliverableTypeMappingEntity::new).toList()
        ));
    }

    @Override
    public void onItemDeleted(DeliverableTypeMapping dto, PeerMessage message) {
        Platform.runLater(() -> storage().getDeliverableTypeMappingDAO().saveAll(
                getDataList().stream()
                        .map(DeliverableTypeMappingEntity::new).toList()
        ));
    }

    public StringProperty typeNameProperty() {
        return typeName;
    }

    public ObjectProperty<DeliverableTypeMapping> selectedListItemProperty() {
        return selectedListItem;
    }

    public ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableTypeItemProperty() {
        return selectedDeliverableTypeItem;
    }

    public ObjectProperty<Appendable.Type> selectedAppendableProperty() {
        return selectedAppendable;
    }

    public ObservableList<Appendable.Type> getAppendableTypeList() {
        return org().getAppendableTypeList();
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return parameter().getDeliverableTypeRegistry();
    }
}
