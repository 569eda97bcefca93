/*
 * Connects a JavaFX form for building workspaces to its view model. Text fields, the combo box and
 * the selections in the tree table and the workspace table feed view-model properties through
 * bindings. The workspace table follows the view model's workspace item map through a listener.
 * Appendable and filter components are picked by drag and drop: available lists put a component id
 * on the dragboard, selected lists turn that id back into a component, and the drop box takes a
 * name and removes it. initialize sets up the bindings, then the lists, drop box, tree and table,
 * and calls viewModel.initializeData last, after the map listener exists, so entries it puts in
 * the map reach the table.
 */
package com.zalvotor.ui.view.builder;

import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.collections.MapChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

/**
 * User interface for CRUDL operations on {@link Workspace} items.
 */
public class WorkspaceBuilderView extends ToolBarView implements FxmlView<WorkspaceBuilderVM>, DTOListView<Workspace> {

    @FXML
    private ToolBar toolBar;

    /**
     * Its selected item feeds the view model's selected deliverable type, which the Create button
     * requires.
     */
    @FXML
    private TreeTableView<DeliverableType> parentGroupTable;

    @FXML
    private TextField workspaceName;

    /**
     * Holds text only; the integer value lives in the view model through an IntegerStringConverter
     * binding.
     */
    @FXML
    private TextField sortOrder;

    @FXML
    private ComboBox<Workspace.WorkspaceType> workspaceType;

    /**
     * Drop target for removing selected components; it is shown and laid out only while a selected
     * component is highlighted.
     */
    @FXML
    private VBox dropBox;

    /**
     * Drag source that keeps every AppendableComponent value; dragging from it never removes
     * anything.
     */
    @FXML
    private ListView<AppendableComponent> appendableList;

    /**
     * Shares the view model's selected appendable list, so drops and removals change view-model
     * state directly.
     */
    @FXML
    private ListView<AppendableComponent> selectedAppendableList;

    @FXML
    private ListView<FilterComponent> filterList;

    @FXML
    private ListView<FilterComponent> selectedFilterList;

    /**
     * Rows are added and removed only by the map listener in initTable; its selection enables
     * Update and Delete.
     */
    @FXML
    private TableView<WorkspaceItem> workspaceItemTable;

    /**
     * Injected before initialize runs, since every binding there reads it.
     */
    @InjectViewModel
    private WorkspaceBuilderVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Create stays disabled until the name is non-empty and the view model has a sort order, a
        // workspace type and a deliverable type; blank sort order text converts to null and so
        // keeps it disabled.
        this.createButton().disableProperty().bind(workspaceName.textProperty().isEmpty()
                .or(viewModel.sortOrderProperty().isNull())
                .or(viewModel.selectedWorkspaceTypeProperty().isNull())
                .or(viewModel.selectedDeliverableTypeProperty().isNull()));
        // Update and Delete both need a row selected in the workspace table.
        this.updateButton().disableProperty().bind(viewModel.selectedWorkspaceItemProperty().isNull());
        this.deleteButton().disableProperty().bind(viewModel.selectedWorkspaceItemProperty().isNull());

        workspaceName.textProperty().bindBidirectional(viewModel.workspaceNameProperty());
        // IntegerStringConverter maps empty or blank text to null and an Integer back to its
        // decimal text.
        sortOrder.textProperty().bindBidirectional(viewModel.sortOrderProperty(), new IntegerStringConverter());
        selectedAppendableList.setItems(viewModel.getSelectedAppendableList());
        selectedFilterList.setItems(viewModel.getSelectedFilterList());
        // One-way bindings: selection drives these view-model properties, so clearing a selection,
        // as resetForm does, is the way to null them.
        viewModel.selectedWorkspaceItemProperty().bind(workspaceItemTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedDeliverableTypeProperty().bind(parentGroupTable.getSelectionModel().selectedItemProperty());

        // Two-way, unlike the selection bindings above, so either the combo box or the view model
        // may set the type.
        viewModel.selectedWorkspaceTypeProperty().bindBidirectional(workspaceType.valueProperty());
        workspaceType.setItems(viewModel.getWorkspaceTypeList());
        // Shows each type by its constant name; fromString trims the text and returns the first
        // listed type with that exact name, or null when none matches.
        workspaceType.setConverter(new StringConverter<Workspace.WorkspaceType>() {
            @Override
            public String toString(Workspace.WorkspaceType t) {
                // A null type shows no text, which leaves the combo box blank.
                return t != null ? t.name() : null;
            }

            @Override
            public Workspace.WorkspaceType fromString(String s) {
                return workspaceType.getItems().stream()
                        .filter(t -> t.name().equals(s.trim()))
                        .findFirst()
                        .orElse(null);
            }
        });

        // Tying managed to visible makes the hidden drop box take no layout space.
        dropBox.managedProperty().bind(dropBox.visibleProperty());
        // The box appears while either selected list has a highlighted entry, the only entries
        // whose drag carries a name it can remove.
        dropBox.visibleProperty().bind(selectedAppendableList.getSelectionModel().selectedItemProperty().isNotNull()
                .or(selectedFilterList.getSelectionModel().selectedItemProperty().isNotNull()));

        this.initAppendableLists();
        this.initFilterLists();
        this.initDropBox();
        this.initParentGroupTable();
        this.initTable();

        viewModel.initializeData();
    }

    /**
     * Sets up the appendable pair: available cells drag an id string, the selected list parses it
     * back with AppendableComponent.reverse and rejects a component whose id is already there, and
     * selected cells drag their name for the drop box.
     */
    private void initAppendableLists() {
        appendableList.setCellFactory(appendableListView -> {
            ListCell<AppendableComponent> cell = new ListCell<AppendableComponent>() {
                @Override
                protected void updateItem(AppendableComponent appendableComponent, boolean empty) {
                    super.updateItem(appendableComponent, empty);
                    // Cells are reused while scrolling, so empty or null cells must clear their
                    // text or they would show an old component.
                    if (!empty && appendableComponent != null)
                        setText(appendableComponent.name());
                    else
                        setText(null);
                }
            };

            // Available components are dragged by id, selected ones by name
            cell.setOnDragDetected(mouseEvent -> {
                // Empty cells start no drag.
                if (!cell.isEmpty()) {
                    Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(cell.getItem().getId().toString());
                    db.setContent(cc);
                }
                mouseEvent.consume();
            });

            cell.setOnDragOver(dragEvent -> {
                if (dragEvent.getDragboard().hasString()) {
                    dragEvent.acceptTransferModes(TransferMode.MOVE);
                }
                dragEvent.consume();
            });
            return cell;
        });
        // Each value appears once here; duplicates are refused only when dropping into the
        // selected list.
        appendableList.getItems().addAll(AppendableComponent.values());

        selectedAppendableList.setCellFactory(appendableListView -> {
            ListCell<AppendableComponent> cell = new ListCell<AppendableComponent>() {
                @Override
                protected void updateItem(AppendableComponent appendableComponent, boolean empty) {
                    super.updateItem(appendableComponent, empty);
                    if (!empty && appendableComponent != null)
                        setText(appendableComponent.name());
                    else
                        setText(null);
                }
            };

            cell.setOnDragDetected(mouseEvent -> {
                if (!cell.isEmpty()) {
                    Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(cell.getItem().name());
                    db.setContent(cc);
                }
                mouseEvent.consume();
            });

            return cell;
        });

        // Any string is accepted while hovering; the drop handler decides whether it is a usable
        // id.
        selectedAppendableList.setOnDragOver(dragEvent -> {
            if (dragEvent.getDragboard().hasString()) {
                dragEvent.acceptTransferModes(TransferMode.MOVE);
            }
            dragEvent.consume();
        });
        selectedAppendableList.setOnDragDropped(dragEvent -> {
            Dragboard db = dragEvent.getDragboard();
            if (db.hasString()) {
                try {
                    // An id string such as "3" parses to 3 and is looked up with reverse; a name
                    // dragged from this same list throws NumberFormatException, which is caught
                    // below, so the drop fails and the list is unchanged.
                    AppendableComponent component = AppendableComponent.reverse(Integer.parseInt(db.getString()));
                    // Duplicates are judged by id, so dropping a component that is already
                    // selected leaves the list as it is and reports the drop as not completed.
                    for (AppendableComponent appendable : selectedAppendableList.getItems()) {
                        if (appendable.getId().equals(component.getId())) {
                            dragEvent.setDropCompleted(false);
                            return;
                        }
                    }
                    // The item goes into the view model's list that was shared through setItems
                    // during initialize.
                    selectedAppendableList.getItems().add(component);
                    dragEvent.setDropCompleted(true);
                } catch (Exception e) {
                    dragEvent.setDropCompleted(false);
                }
            } else {
                dragEvent.setDropCompleted(false);
            }
            dragEvent.consume();
        });
    }



    /**
     * Same drag scheme as initAppendableLists for FilterComponent: available cells drag ids, the
     * selected list adds components found with FilterComponent.reverse and refuses duplicate ids,
     * and selected cells drag names to the drop box.
     */
    private void initFilterLists() {
        filterList.setCellFactory(appendableListView -> {
            ListCell<FilterComponent> cell = new ListCell<FilterComponent>() {
                @Override
                protected void updateItem(FilterComponent filterComponent, boolean empty) {
                    super.updateItem(filterComponent, empty);
                    if (!empty && filterComponent != null)
                        setText(filterComponent.name());
                    else
                        setText(null);
                }
            };

            cell.setOnDragDetected(mouseEvent -> {
                if (!cell.isEmpty()) {
                    Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(cell.getItem().getId().toString());
                    db.setContent(cc);
                }
                mouseEvent.consume();
            });

            cell.setOnDragOver(dragEvent -> {
                if (dragEvent.getDragboard().hasString()) {
                    dragEvent.acceptTransferModes(TransferMode.MOVE);
                }
                dragEvent.consume();
            });
            return cell;
        });
        // The available filter list keeps every value; it is never filtered by what is already
        // selected.
        filterList.getItems().addAll(FilterComponent.values());

        selectedFilterList.setCellFactory(appendableListView -> {
            ListCell<FilterComponent> cell = new ListCell<FilterComponent>() {
                @Override
                protected void updateItem(FilterComponent filterComponent, boolean empty) {
                    super.updateItem(filterComponent, empty);
                    if (!empty && filterComponent != null)
                        setText(filterComponent.name());
                    else
                        setText(null);
                }
            };

            cell.setOnDragDetected(mouseEvent -> {
                if (!cell.isEmpty()) {
                    Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(cell.getItem().name());
                    db.setContent(cc);
                }
                mouseEvent.consume();
            });

            return cell;
        });

        selectedFilterList.setOnDragOver(dragEvent -> {
            if (dragEvent.getDragboard().hasString()) {
                dragEvent.acceptTransferModes(TransferMode.MOVE);
            }
            dragEvent.consume();
        });
        selectedFilterList.setOnDragDropped(dragEvent -> {
            Dragboard db = dragEvent.getDragboard();
            if (db.hasString()) {
                try {
                    // Name strings dragged from the selected filter list fail to parse here, so
                    // re-dropping onto the same list changes nothing.
                    FilterComponent component = FilterComponent.reverse(Integer.parseInt(db.getString()));
                    for (FilterComponent filter : selectedFilterList.getItems()) {
                        if (filter.getId().equals(component.getId())) {
                            dragEvent.setDropCompleted(false);
                            return;
                        }
                    }
                    // Changes the view model's selected filter list directly, since it is the list
                    // set on this control.
                    selectedFilterList.getItems().add(component);
                    dragEvent.setDropCompleted(true);
                } catch (Exception e) {
                    dragEvent.setDropCompleted(false);
                }
            } else {
                dragEvent.setDropCompleted(false);
            }
            dragEvent.consume();
        });
    }

    /**
     * Makes the drop box the removal target shared by both selected lists.
     */
    private void initDropBox() {
        dropBox.setOnDragOver(dragEvent -> {
            if (dragEvent.getDragboard().hasString()) {
                dragEvent.acceptTransferModes(TransferMode.MOVE);
            }
            dragEvent.consume();
        });

        // Dropping a selected component here removes it, matched by name, from the selected lists
        dropBox.setOnDragDropped(dragEvent -> {
            Dragboard db = dragEvent.getDragboard();
            if (db.hasString()) {
                try {
                    // Removes every entry whose enum name equals the dragged string; an id such as
                    // "3" matches no constant name, so dragging from an available list removes
                    // nothing yet still reports success below.
                    selectedAppendableList.getItems().removeIf(component -> {
                        if (component.name().equals(db.getString())) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                    // The same string is checked against the filter list too, so a name that
                    // existed in both component types would leave both lists.
                    selectedFilterList.getItems().removeIf(component -> {
                        if (component.name().equals(db.getString())) {
                            return true;
                        } else {
                            return false;
                        }
                    });

                    // Reported as completed whether or not any entry matched.
                    dragEvent.setDropCompleted(true);
                } catch (Exception e) {
                    dragEvent.setDropCompleted(false);
                }
            } else {
                dragEvent.setDropCompleted(false);
            }
            dragEvent.consume();
        });
    }

    /**
     * Builds the single-column deliverable type tree. Children are loaded through the view model's
     * registry by way of RecursiveTreeItem, and the root is hidden, so the root's children appear
     * as top-level rows.
     */
    private void initParentGroupTable() {
        String deliverableTypeName = MvvmFX.i18n("WorkspaceBuilderView.deliverableTypeName");
        TreeTableColumn<DeliverableType, String> nameCol = new TreeTableColumn<>(deliverableTypeName);
        nameCol.setMinWidth(300);
        // TreeItemPropertyValueFactory reads the name property of each tree item's DeliverableType
        // by reflection.
        nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
        parentGroupTable.getColumns().add(nameCol);

        RecursiveTreeItem<DeliverableType> rootItem = new RecursiveTreeItem<>(
                viewModel.getDeliverableTypeRegistry().getRootItem(),
                param -> viewModel.getDeliverableTypeRegistry().getChildren(param));

        parentGroupTable.setRoot(rootItem);
        parentGroupTable.setShowRoot(false);
    }


    /**
     * Builds five columns whose PropertyValueFactory names must match properties on WorkspaceItem;
     * a name with no matching property leaves that column's cells empty instead of failing.
     */
    private void initTable() {
        // These locals shadow the fields of the same names, so inside this method workspaceName,
        // selectedAppendableList, selectedFilterList and sortOrder are header strings, not
        // controls.
        String workspaceName = MvvmFX.i18n("WorkspaceBuilderView.workspaceName");
        TableColumn<WorkspaceItem, String> col1 = new TableColumn<>(workspaceName);
        col1.setMinWidth(210);
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        String selectedAppendableList = MvvmFX.i18n("WorkspaceBuilderView.selectedAppendableList");
        TableColumn<WorkspaceItem, String> col2 = new TableColumn<>(selectedAppendableList);
        col2.setMinWidth(270);
        col2.setCellValueFactory(new PropertyValueFactory<>("appendableComponentNames"));

        String selectedFilterList = MvvmFX.i18n("WorkspaceBuilderView.selectedFilterList");
        TableColumn<WorkspaceItem, String> col3 = new TableColumn<>(selectedFilterList);
        col3.setMinWidth(270);
        col3.setCellValueFactory(new PropertyValueFactory<>("filterComponentNames"));

        String parentGroup = MvvmFX.i18n("WorkspaceBuilderView.parentGroup");
        TableColumn<WorkspaceItem, String> col4 = new TableColumn<>(parentGroup);
        col4.setMinWidth(210);
        col4.setCellValueFactory(new PropertyValueFactory<>("parentGroupName"));

        String sortOrder = MvvmFX.i18n("WorkspaceBuilderView.sortOrder");
        TableColumn<WorkspaceItem, Integer> col5 = new TableColumn<>(sortOrder);
        col5.setMinWidth(90);
        col5.setCellValueFactory(new PropertyValueFactory<>("sortOrder"));

        workspaceItemTable.getColumns().add(col1);
        workspaceItemTable.getColumns().add(col2);
        workspaceItemTable.getColumns().add(col3);
        workspaceItemTable.getColumns().add(col4);
        workspaceItemTable.getColumns().add(col5);

        // The table mirrors the view model's map instead of being bound to it. Added values are
        // appended, and a removed value deletes its own row, so a value replaced under its name
        // leaves the new one.
        viewModel.getWorkspaceItemMap().addListener(
                (MapChangeListener<? super Object, ? super Object>)change -> {
                    // The listener is typed over Object, so values are cast back to WorkspaceItem
                    // before they touch the table.
                    if (change.wasAdded() && change.getValueAdded() != null) {
                        workspaceItemTable.getItems().add((WorkspaceItem) change.getValueAdded());
                    }
                    // Row removal uses WorkspaceItem equality, so the removed value must equal the
                    // row that is shown.
                    if (change.wasRemoved() && change.getValueRemoved() != null) {
                        workspaceItemTable.getItems().remove((WorkspaceItem) change.getValueRemoved());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DTOListVM<Workspace> getViewModel() {
        // Hands the DTOListView operations the injected view model, whose map and selection this
        // view displays.
        return viewModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetForm() {
        // Clearing the selection nulls the view model's selected workspace item through the
        // binding in initialize, which disables Update and Delete; the text fields and component
        // lists are left as they are.
        workspaceItemTable.getSelectionModel().clearSelection();
    }

    /**
     * Refuses a name already used as a key in the workspace item map. The check is exact text, so
     * "Alpha" and "alpha " both pass when "Alpha" exists.
     */
    private void createWorkspace() {
        if (viewModel.getWorkspaceItemMap().containsKey(workspaceName.getText())) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Error");
            alert.setHeaderText("Error creating workspace!");
            alert.setContentText("Duplicate workspace name not allowed");
            // Application-modal and owned by this view's window; show() returns at once, so
            // nothing else runs after the warning.
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(this.getOwner());
            alert.show();
        } else {
            // The qualified super call runs the create method declared in DTOListView, the
            // interface this class implements, rather than one from ToolBarView.
            DTOListView.super.create();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActionCreate() {
        // Only Create goes through the duplicate-name check; Update, Delete and Refresh call
        // straight into the inherited operations.
        this.createWorkspace();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActionUpdate() {
        this.update();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActionReset() {
        // Reset only clears the table selection through resetForm.
        this.resetForm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActionRefresh() {
        this.refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActionDelete() {
        this.delete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // Rows reach the table only through the map listener in initTable, so the table shows
        // whatever this get leaves in the view model's map.
        this.get(new GetRequest(0L, this.getQueryLimit(), null));
    }
}
