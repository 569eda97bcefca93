/*
 * Holds the form state for editing status types shown in a tree, and turns it into StatusType
 * objects for create and update. Selecting a tree item copies its name, description, parent id and
 * points into string properties that the view binds to its fields. Update writes the edited values
 * back into that same selected object, while create builds a new one whose parent is the selected
 * item. Points travel as text and are parsed to an Integer only when written; a parse failure
 * reaches the callback as an error instead of being thrown. initializeData installs the copy
 * listener, so nothing fills the form before it runs.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

public class StatusTypeVM implements ViewModel, DTOTreeVM<StatusType> {

    private final StringProperty typeName = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty parentId = new SimpleStringProperty();
    /**
     * Points are kept as text so the field can hold any input; empty text means no points.
     */
    private final StringProperty points = new SimpleStringProperty();
    private final BooleanProperty skipCalc = new SimpleBooleanProperty();
    /**
     * Follows the tree table's selection; the view binds it one-way, so this class reads it and
     * never sets it.
     */
    private final ObjectProperty<TreeItem<StatusType>> selectedTreeItem = new SimpleObjectProperty<>();

    public StringProperty typeNameProperty() {
        return typeName;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public StringProperty pointsProperty() {
        return points;
    }

    public BooleanProperty skipCalcProperty() {
        return skipCalc;
    }

    public ObjectProperty<TreeItem<StatusType>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }

    @Override
    public void initializeData() {
        // A null selection, as after clearSelection, is ignored, so the fields keep their last
        // values until clearFormData blanks them.
        selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            if(newValue != null){
                typeName.setValue(newValue.getValue().getName());
                description.setValue(newValue.getValue().getDescription());
                // A null parent id or null points becomes empty text, which the update and create
                // paths read as absent.
                if(newValue.getValue().getParentId() != null){
                    parentId.setValue(newValue.getValue().getParentId());
                }else{
                    parentId.setValue("");
                }
                // Points of 7 are shown as "7"; null points are shown as empty text.
                if (newValue.getValue().getPoints() != null) {
                    points.setValue(newValue.getValue().getPoints().toString());
                }
                else points.setValue("");
            }
        });
    }

    @Override
    public TreeItemRegistry<StatusType> getDataRegistry() {
        // Tree data comes from the shared parameter registry, which the view also walks to build
        // its rows.
        return parameter().getStatusTypeRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.STATUS_TYPE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    /**
     * Requires a selected tree item, since both getValue calls are dereferenced without a check.
     */
    @Override
    public StatusType getSelectedItem() {
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public StatusType updateAndGetSelectedItem() {
        if(selectedTreeItem.isNotNull().get()){
            // Points are parsed before anything is written, so a parse failure leaves the object as
            // it was. Integer.valueOf throws NumberFormatException on non-numeric text such as
            // "12a" or "1.5", which update reports.
            final Integer parsedPoints = points.isNotEmpty().get() ? Integer.valueOf(points.getValue()) : null;
            selectedTreeItem.getValue().getValue().setName(typeName.getValue());
            selectedTreeItem.getValue().getValue().setDescription(description.getValue());
            // An empty parent id or points field leaves the stored value as it was instead of
            // clearing it; blanking points on an item holding 5 keeps 5.
            if(parentId.isNotEmpty().get()){
                selectedTreeItem.getValue().getValue().setParentId(parentId.getValue());
            }
            if(points.isNotEmpty().get()){
                selectedTreeItem.getValue().getValue().setPoints(parsedPoints);
            }

        }
        // Runs whether or not the block above did, so a selection is required here; the view keeps
        // its update button disabled until a row is selected.
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public void update(Callback<StatusType> callback) {
        try {
            // A NumberFormatException thrown anywhere in the inherited update is caught here and
            // becomes a callback error instead of reaching the caller.
            DTOTreeVM.super.update(callback);
        } catch (NumberFormatException e) {
            callback.onError("Points must be a whole number.");
        }
    }

    @Override
    public void create(Callback<StatusType> callback) {
        final StatusType type = new StatusType();
        type.setName(typeName.getValue());
        type.setDescription(description.getValue());
        // The new type becomes a child of the selected item; with no selection its parent id stays
        // unset. The parentId text field is not read here.
        if(selectedTreeItem.isNotNull().get()){
            type.setParentId(selectedTreeItem.getValue().getValue().getId());
        }

        if(points.isNotEmpty().get()){
            try {
                // On input such as "abc" the error is reported and the method returns before the
                // network call, so the form stays filled for correction.
                type.setPoints(Integer.valueOf(points.getValue()));
            } catch (NumberFormatException e) {
                callback.onError("Points must be a whole number.");
                return;
            }
        }

        network().create(type, getTag(), callback);
        // The form is cleared once network().create returns, whatever the callback later receives.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Blanks the fields and resets skipCalc but leaves the tree selection alone; the view
        // clears that separately in resetForm.
        typeName.setValue("");
        description.setValue("");
        parentId.setValue("");
        points.setValue("");

        skipCalc.setValue(false);
    }
}
