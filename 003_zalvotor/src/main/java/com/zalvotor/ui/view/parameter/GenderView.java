/*
 * Binds a form of two text fields and a table of genders to GenderVM, and turns toolbar actions on
 * or off by the form's state. Typed text flows into the view model's code and name properties. A
 * table selection flows into its selected item, whose listener copies that gender back into the
 * fields. Toolbar presses delegate to inherited create, update, refresh and delete methods.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Gender;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * GenderView : Gender View class.
 * <p>
 * This class represents view to design infos about a gender.
 * a gender code, a gender name.
 *
 */
public class GenderView extends ToolBarView implements FxmlView<GenderVM>, DTOListView<Gender> {

  @FXML
  private ToolBar toolBar;

  @FXML
  private TextField genderCode;

  @FXML
  private TextField genderName;

  @FXML
  private TableView<Gender> parameterTable;

  @InjectViewModel
  private GenderVM viewModel;

  @FXML
  public void initialize() {
    initToolBar(toolBar);

    genderCode.textProperty().bindBidirectional(viewModel.genderCodeProperty());
    genderName.textProperty().bindBidirectional(viewModel.genderNameProperty());

    // Create needs both a code and a name, while update and delete need a selected row.
    createButton().disableProperty().bind(
        viewModel.genderCodeProperty().isEmpty()
                    .or(viewModel.genderNameProperty().isEmpty()));
    updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
    deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

    // Being bound, the selected item cannot be set directly and changes only through the table's
    // selection.
    viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

    initTable();

    viewModel.initializeData();
  }

  private void initTable() {
    TableColumn<Gender, String> genderCodeCol = new TableColumn<>("Code");
    genderCodeCol.setMinWidth(180);
    // PropertyValueFactory looks up the named property or getter on each Gender by reflection, so
    // these strings must match the Gender members.
    genderCodeCol.setCellValueFactory(new PropertyValueFactory<>("genderCode"));

    TableColumn<Gender, String> genderNameCol = new TableColumn<>("Name");
    genderNameCol.setMinWidth(270);
    genderNameCol.setCellValueFactory(new PropertyValueFactory<>("genderName"));

    parameterTable.getColumns().add(genderCodeCol);
    parameterTable.getColumns().add(genderNameCol);

    parameterTable.setItems(viewModel.getDataList());
  }

  @Override
  public DTOListVM<Gender> getViewModel() {
    return viewModel;
  }

  @Override
  public void resetForm() {
    // Clearing the selection sets the selected item to null, which the view model's listener
    // ignores, so the fields are emptied by the next call.
    parameterTable.getSelectionModel().clearSelection();
    viewModel.clearFormData();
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
