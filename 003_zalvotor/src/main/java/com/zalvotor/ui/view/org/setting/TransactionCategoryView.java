/*
 * Binds the transaction-category form and table to TransactionCategoryVM. initialize sets up the
 * toolbar, sets when its buttons are enabled, and binds the text fields and check boxes in both
 * directions. It then ties the view model's selection to the table selection, builds the table,
 * and calls initializeData last so the selection listener is added after the bindings. Toolbar
 * actions go to create, update, refresh, delete and resetForm.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class TransactionCategoryView extends ToolBarView implements FxmlView<TransactionCategoryVM>, DTOListView<TransactionCategory> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField name;
    @FXML
    private TextField description;
    @FXML
    private CheckBox nonOperationalExpense;
    @FXML
    private CheckBox vatTransfer;
    @FXML
    private TableView<TransactionCategory> parameterTable;

    @InjectViewModel
    private TransactionCategoryVM viewModel;

    @SuppressWarnings("Duplicates")
    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Create needs both a name and a description. isEmpty counts null as empty, so both fields
        // must hold text.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty()
                .or(viewModel.descriptionProperty().isEmpty()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        name.textProperty().bindBidirectional(viewModel.nameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        nonOperationalExpense.selectedProperty().bindBidirectional(viewModel.nonOperationalExpenseProperty());
        vatTransfer.selectedProperty().bindBidirectional(viewModel.vatTransferProperty());

        // The view model's selection cannot be set from its own side; it changes only when the
        // table selection changes.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        initTable();

        viewModel.initializeData();
    }

    @SuppressWarnings("unchecked")
    private void initTable() {
        String name = MvvmFX.i18n("TransactionCategoryView.name");
        TableColumn<TransactionCategory, String> col1 = new TableColumn<>(name);
        col1.setMinWidth(150);
        // The table shows only the name and description, read by reflection from the category; the
        // two flags appear only in the form.
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));
        String description = MvvmFX.i18n("TransactionCategoryView.description");
        TableColumn<TransactionCategory, String> col2 = new TableColumn<>(description);
        col2.setMinWidth(180);
        col2.setCellValueFactory(new PropertyValueFactory<>("description"));

        parameterTable.getColumns().add(col1);
        parameterTable.getColumns().add(col2);
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<TransactionCategory> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection alone would leave the fields filled, because the listener ignores
        // null, so clearFormData follows.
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
        // Refreshing the table makes its cells read their values from the row objects again.
        parameterTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
