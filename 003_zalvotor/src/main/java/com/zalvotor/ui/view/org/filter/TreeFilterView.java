/*
 * Base for filter panels that put a single TreeView of DTOs inside a VBox. initialize() sets the
 * subclass's root and hides it, so only the root's children are shown. createTreeItemIcon gives
 * each real entry a dark-orange check icon.
 */
package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.ui.util.RecursiveTreeItem;

import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class TreeFilterView<T extends DTOWithId> extends VBox {
    private TreeView<T> treeView;

    protected void initialize() {
        treeView = new TreeView<>();
        treeView.setRoot(getRootItem());
        treeView.setShowRoot(false);
        getStyleClass().add("filter-view");
        setMinHeight(USE_COMPUTED_SIZE);
        setMinWidth(USE_COMPUTED_SIZE);
        getChildren().add(treeView);
    }

    protected abstract RecursiveTreeItem<T> getRootItem();

    protected FontIcon createTreeItemIcon(T dto) {
        // Entries with a null id or the synthetic root's id "#-3:-3" get no icon and return null.
        if (dto.getId() != null && !dto.getId().equals("#-3:-3")) {
            FontIcon icon = new FontIcon();
            icon.setIconLiteral("gmi-check");
            icon.setIconColor(Color.DARKORANGE);
            icon.setIconSize(21);
            return icon;
        }
        return null;
    }

    public TreeView<T> getTreeView() {
        return treeView;
    }

}
