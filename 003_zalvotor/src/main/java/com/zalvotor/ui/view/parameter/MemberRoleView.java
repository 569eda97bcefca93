/*
 * Edits roles shown as a tree, together with five lists of DTO types that a role may create,
 * update, delete, get or show in a menu. The text fields are bound both ways to MemberRoleVM, and
 * the tree's selection is bound one way into it. The view model's listener then fills the fields
 * and the five lists, which back the five list views directly. Extra Allow and Disallow toolbar
 * buttons move DTO types between the full type list and the allow lists, picking the lists by the
 * ticked check boxes. The other toolbar actions delegate to inherited methods.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.util.Arrays;
import java.util.Comparator;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * MemberRoleView : Role View class.
 * <p>
 * This class represents view to design infos about a role.
 * a role name, a description, allowed DTO type, allowed CRUDG operations.
 *
 */
public class MemberRoleView extends ToolBarView implements FxmlView<MemberRoleVM>, DTOTreeView<Role> {

  @FXML
  private ToolBar toolBar;

  @FXML
  private TextField parentId;

  @FXML
  private TextField roleName;

  @FXML
  private TextField description;

  @FXML
  private ListView<DTOType> dtoTypeList;

  @FXML
  private ListView<DTOType> allowCreateList;

  @FXML
  private ListView<DTOType> allowUpdateList;

  @FXML
  private ListView<DTOType> allowDeleteList;

  @FXML
  private ListView<DTOType> allowGetList;

  @FXML
  private ListView<DTOType> allowMenuList;

  @FXML
  private CheckBox allowCreateCheck;

  @FXML
  private CheckBox allowUpdateCheck;

  @FXML
  private CheckBox allowDeleteCheck;

  @FXML
  private CheckBox allowGetCheck;

  @FXML
  private CheckBox allowMenuCheck;

  @FXML
  private TreeTableView<Role> treeTable;

  @InjectViewModel
  private MemberRoleVM viewModel;

  @FXML
  public void initialize() {
    initToolBar(toolBar);

    parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
    // The parent ID is shown from the selected role and cannot be typed.
    parentId.setEditable(false);
    roleName.textProperty().bindBidirectional(viewModel.roleNameProperty());
    description.textProperty().bindBidirectional(viewModel.descriptionProperty());

    viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

    // A new role needs a name and a description; its parent is taken from the tree selection, not
    // from this field.
    createButton().disableProperty().bind(
        viewModel.roleNameProperty().isEmpty()
                    .or(viewModel.descriptionProperty().isEmpty()));
    updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());
    deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

    // Each allow list view shows the view model's own list, so entries that the selection listener
    // fills or Allow adds appear without copying.
    initListViews();
    allowCreateList.setItems(viewModel.getAllowCreateList());
    allowUpdateList.setItems(viewModel.getAllowUpdateList());
    allowDeleteList.setItems(viewModel.getAllowDeleteList());
    allowGetList.setItems(viewModel.getAllowGetList());
    allowMenuList.setItems(viewModel.getAllowMenuList());

    initTable();

    viewModel.initializeData();
  }

  @Override
  protected void initToolBar(ToolBar toolBar) {
    // Keeps the base toolbar buttons and appends Allow and Disallow after them.
    super.initToolBar(toolBar);

    // Both tooltips appear after a 500 millisecond hover.
    Duration duration = new Duration(500);

    Button allowButton = new Button();
    Tooltip tooltip = new Tooltip("Allow");
    tooltip.setShowDelay(duration);
    allowButton.setTooltip(tooltip);
    FontIcon icon = new FontIcon();
    icon.setIconLiteral("gmi-add-moderator");
    allowButton.setGraphic(icon);
    allowButton.setOnAction(event -> onActionAllow());
    toolBar.getItems().add(allowButton);

    Button disallowButton = new Button();
    tooltip = new Tooltip("Disallow");
    tooltip.setShowDelay(duration);
    disallowButton.setTooltip(tooltip);
    icon = new FontIcon();
    icon.setIconLiteral("gmi-remove-moderator");
    disallowButton.setGraphic(icon);
    disallowButton.setOnAction(event -> onActionDisallow());
    toolBar.getItems().add(disallowButton);
  }

  private void initListViews() {
    initDTOTypeListCellFactory(dtoTypeList);
    initDTOTypeListCellFactory(allowCreateList);
    initDTOTypeListCellFactory(allowUpdateList);
    initDTOTypeListCellFactory(allowDeleteList);
    initDTOTypeListCellFactory(allowGetList);
    initDTOTypeListCellFactory(allowMenuList);

    // Offers every DTOType that has a DTO class, in alphabetical order of the constant name; types
    // whose getDTOClass is null are left out.
    Arrays.stream(DTOType.values())
          .sorted(Comparator.comparing(Enum::name))
          .filter(dtoType -> null != dtoType.getDTOClass())
          .forEach(dtoType -> dtoTypeList.getItems().add(dtoType));

    // Multiple selection lets one Allow press grant several types at once.
    dtoTypeList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
  }

  private void initDTOTypeListCellFactory(ListView<DTOType> dtoTypeList) {
    dtoTypeList.setCellFactory(param -> new ListCell<DTOType>() {
      @Override
      protected void updateItem(DTOType dtoType, boolean empty) {
        super.updateItem(dtoType, empty);
        // Cells are reused as the list scrolls, so an empty or null cell must clear text left from
        // an earlier item.
        if (empty || null == dtoType) {
          setText(null);
        } else {
          setText(dtoType.name());
        }
      }
    });
  }

  private void initTable() {
    TreeTableColumn<Role, String> roleNameCol = new TreeTableColumn<>("Role name");
    roleNameCol.setMinWidth(300);
    roleNameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

    TreeTableColumn<Role, String> descriptionCol = new TreeTableColumn<>("Description");
    descriptionCol.setMinWidth(300);
    descriptionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

    TreeTableColumn<Role, String> parentIdCol = new TreeTableColumn<>("Parent ID");
    parentIdCol.setMinWidth(90);
    parentIdCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("parentId"));

    treeTable.getColumns().add(roleNameCol);
    treeTable.getColumns().add(descriptionCol);
    treeTable.getColumns().add(parentIdCol);

    // RecursiveTreeItem is given the registry's root and a function that asks the registry for the
    // children of each role.
    TreeItem<Role> rootItem = new RecursiveTreeItem<>(viewModel.getDataRegistry().getRootItem(),
        param -> viewModel.getDataRegistry().getChildren(param));

    treeTable.setRoot(rootItem);
    // The root is hidden, so the registry's top-level roles appear as the first rows.
    treeTable.setShowRoot(false);
  }

  @Override
  public DTOTreeVM<Role> getViewModel() {
    return viewModel;
  }

  @Override
  public void resetForm() {
    // Clearing the selection sets the view model's item to null, and its listener then blanks the
    // fields and lists; clearFormData clears them again directly.
    treeTable.getSelectionModel().clearSelection();
    viewModel.clearFormData();
  }

  private void onActionAllow() {
    // Each selected type is added to every allow list whose check box is ticked, and nothing
    // changes when no box is ticked. Entries are not checked for duplicates here, but writing them
    // back into the role's sets merges repeats.
    dtoTypeList.getSelectionModel().getSelectedItems().forEach(dtoType -> {
      if (allowCreateCheck.isSelected()) {
        viewModel.getAllowCreateList().add(dtoType);
      }
      if (allowUpdateCheck.isSelected()) {
        viewModel.getAllowUpdateList().add(dtoType);
      }
      if (allowDeleteCheck.isSelected()) {
        viewModel.getAllowDeleteList().add(dtoType);
      }
      if (allowGetCheck.isSelected()) {
        viewModel.getAllowGetList().add(dtoType);
      }
      if (allowMenuCheck.isSelected()) {
        viewModel.getAllowMenuList().add(dtoType);
      }
    });
    // Unticks all boxes so the next Allow or Disallow must choose its lists again.
    cleanCheckBoxes();
  }

  private void onActionDisallow() {
    // Disallow removes only the item selected in each ticked allow list; a ticked box whose list
    // has no selection is skipped.
    if (allowCreateCheck.isSelected() && null != allowCreateList.getSelectionModel().getSelectedItem()) {
      // remove drops the first matching entry, so one press takes out a single copy of a type
      // listed twice.
      viewModel.getAllowCreateList().remove(allowCreateList.getSelectionModel().getSelectedItem());
    }
    if (allowUpdateCheck.isSelected() && null != allowUpdateList.getSelectionModel().getSelectedItem()) {
      viewModel.getAllowUpdateList().remove(allowUpdateList.getSelectionModel().getSelectedItem());
    }
    if (allowDeleteCheck.isSelected() && null != allowDeleteList.getSelectionModel().getSelectedItem()) {
      viewModel.getAllowDeleteList().remove(allowDeleteList.getSelectionModel().getSelectedItem());
    }
    if (allowGetCheck.isSelected() && null != allowGetList.getSelectionModel().getSelectedItem()) {
      viewModel.getAllowGetList().remove(allowGetList.getSelectionModel().getSelectedItem());
    }
    if (allowMenuCheck.isSelected() && null != allowMenuList.getSelectionModel().getSelectedItem()) {
      viewModel.getAllowMenuList().remove(allowMenuList.getSelectionModel().getSelectedItem());
    }
    cleanCheckBoxes();
  }

  /**
   * Resets the five check boxes; the order of the calls has no effect.
   */
  private void cleanCheckBoxes() {
    allowMenuCheck.setSelected(false);
    allowCreateCheck.setSelected(false);
    allowUpdateCheck.setSelected(false);
    allowDeleteCheck.setSelected(false);
    allowGetCheck.setSelected(false);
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
