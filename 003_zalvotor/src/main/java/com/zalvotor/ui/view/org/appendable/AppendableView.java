/*
 * Base for toolbar views that list one kind of appendable attached to a bundle. Subclasses bind
 * the table width and may declare themselves single-value, which limits creation through
 * canCreateItem. refresh reloads appendables for the bundle selected in the view model.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;

public abstract class AppendableView<T extends Appendable> extends ToolBarView implements DTOListView<T> {

    public abstract void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty);

    /**
     * Empty hook; subclasses may override it.
     */
    public void bindBundleVMMap() {
    }

    public boolean singleValueView() {
        return false;
    }

    /**
     * A single-value view allows creating an item only while its list is empty.
     */
    public BooleanBinding canCreateItem() {
        // Recomputed whenever the data list changes; e.g. a single-value view holding one item
        // yields false, while a multi-value view always yields true.
        return Bindings.createBooleanBinding(() ->
                        !singleValueView() || singleValueView() && getViewModel().getDataList().isEmpty(),
                getViewModel().getDataList());
    }

    @Override
    public void refresh() {
        // Raw cast to AppendableVM to reach its protected selected bundle.
        ObjectProperty<Bundle> selectedBundle = ((AppendableVM) getViewModel()).selectedBundle;

        // With no bundle selected, no request is sent.
        if (selectedBundle.isNotNull().get()) {
            // The request uses offset 0, the view's query limit and the bundle id as reference,
            // typed as BUNDLE.
            String rid = selectedBundle.get().getId();
            get(new GetRequest(0L, getQueryLimit(), rid, DTOType.BUNDLE));
        }
    }

    @Override
    public void onActionCreate() {
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
