/*
 * Shows status types as a multi-select tree whose root and children come from the view model's
 * registry. The root item is created once, when TreeFilterView.initialize() first asks for it, so
 * viewModel must already be injected by then.
 */
package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.util.RecursiveTreeItem;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.JavaView;

import javafx.scene.control.SelectionMode;

public class StatusTypeFilterView extends TreeFilterView<StatusType> implements JavaView<StatusTypeFilterVM> {
    @InjectViewModel
    private StatusTypeFilterVM viewModel;
    private RecursiveTreeItem<StatusType> rootItem;

    @Override
    public void initialize() {
        super.initialize();
        getTreeView().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    protected RecursiveTreeItem<StatusType> getRootItem() {
        if (rootItem == null) {
            rootItem = new RecursiveTreeItem<>(viewModel.getStatusTypeRegistry().getRootItem(),
                            this::createTreeItemIcon,
                            param -> viewModel.getStatusTypeRegistry().getChildren(param));
        }
        return rootItem;
    }
}
