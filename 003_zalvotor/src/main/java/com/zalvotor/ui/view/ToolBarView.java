/*
 * Builds a shared toolbar of six icon buttons and routes each click to a hook method that a
 * subclass supplies. A subclass calls initToolBar once its ToolBar exists, and only after that do
 * the button accessors return buttons rather than null. Back is the only hook with a default empty
 * body and the only button hidden at start, so a subclass that shows it would override
 * onActionBack to give it an effect.
 */
package com.zalvotor.ui.view;

import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class ToolBarView {
    
    // tool bar buttons
    private Button backButton;
    private Button createButton;
    private Button updateButton;
    private Button resetButton;
    private Button refreshButton;
    private Button deleteButton;

    /**
     * Clears the toolbar first, so a second call replaces every item and reassigns all six button
     * fields instead of appending duplicates. Buttons are added in a fixed order: back, new, save,
     * cancel, refresh, delete.
     */
    protected void initToolBar(ToolBar toolBar) {

        toolBar.getItems().clear();

        // One 500 ms show delay is shared by all six tooltips.
        Duration duration = new Duration(500);

        backButton = new Button();
        Tooltip tooltip = new Tooltip("Back");
        tooltip.setShowDelay(duration);
        backButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-arrow-back");
        backButton.setGraphic(icon);
        backButton.setOnAction(event -> this.onActionBack());
        // Binding managed to visible means the hidden back button takes no layout space, so the
        // bar starts with the new button; showing back later shifts the others to the right.
        backButton.managedProperty().bind(backButton.visibleProperty());
        backButton.setVisible(false);
        toolBar.getItems().add(backButton);

        createButton = new Button();
        tooltip = new Tooltip("New");
        tooltip.setShowDelay(duration);
        createButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-add-circle-outline");
        createButton.setGraphic(icon);
        createButton.setOnAction(event -> this.onActionCreate());
        toolBar.getItems().add(createButton);

        updateButton = new Button();
        tooltip = new Tooltip("Save");
        tooltip.setShowDelay(duration);
        updateButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-save");
        updateButton.setGraphic(icon);
        updateButton.setOnAction(event -> this.onActionUpdate());
        toolBar.getItems().add(updateButton);

        resetButton = new Button();
        tooltip = new Tooltip("Cancel");
        tooltip.setShowDelay(duration);
        resetButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-cancel");
        resetButton.setGraphic(icon);
        resetButton.setOnAction(event -> this.onActionReset());
        toolBar.getItems().add(resetButton);

        refreshButton = new Button();
        tooltip = new Tooltip("Refresh");
        tooltip.setShowDelay(duration);
        refreshButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-loop");
        refreshButton.setGraphic(icon);
        refreshButton.setOnAction(event -> this.onActionRefresh());
        toolBar.getItems().add(refreshButton);

        deleteButton = new Button();
        tooltip = new Tooltip("Delete");
        tooltip.setShowDelay(duration);
        deleteButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-delete");
        deleteButton.setGraphic(icon);
        deleteButton.setOnAction(event -> this.onActionDelete());
        toolBar.getItems().add(deleteButton);
    }
    
    /**
     * Default no-op, so a subclass that never shows the back button need not implement it.
     */
    protected void onActionBack() {}

    protected abstract void onActionCreate();
    
    protected abstract void onActionUpdate();

    protected abstract void onActionReset();

    protected abstract void onActionRefresh();

    protected abstract void onActionDelete();

    /**
     * Each accessor returns null until initToolBar has run, and after that the same button until
     * initToolBar runs again.
     */
    public Button backButton() {

        return backButton;
    }

    public Button createButton() {

        return createButton;
    }

    public Button updateButton() {

        return updateButton;
    }

    public Button resetButton() {

        return resetButton;
    }

    public Button refreshButton() {

        return refreshButton;
    }

    public Button deleteButton() {

        return deleteButton;
    }
}
