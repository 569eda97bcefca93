/*
 * Wires the user form and table to UserVM for viewing and editing existing users. initialize hides
 * the create button, binds the id field one-way and the other fields both ways, gates update and
 * delete on a selection, and feeds the table selection into the view model. It then fills the
 * table and, last, lets the view model install its selection listener. Toolbar actions forward to
 * inherited operations, and reset clears selection and form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.idm.User;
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

public class UserView extends ToolBarView implements FxmlView<UserVM>, DTOListView<User> {

    @FXML private ToolBar toolBar;

    @FXML private TextField userId;
    @FXML private TextField contactInfo;
    @FXML private TextField firstName;
    @FXML private TextField lastName;

    @FXML private TableView<User> userTable;

    @InjectViewModel
    private UserVM viewModel;

    @FXML
    public void initialize(){
        initToolBar(toolBar);

        // Tying managed to visible removes the hidden create button from the toolbar layout
        // instead of leaving an empty gap.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);

        // A one-way bind plus disabling makes the id field read-only: it only mirrors the view
        // model, and the user cannot type into it.
        this.userId.textProperty().bind(viewModel.userIdProperty());
        this.userId.setDisable(true);
        this.contactInfo.textProperty().bindBidirectional(viewModel.contactInfoProperty());
        this.firstName.textProperty().bindBidirectional(viewModel.firstNameProperty());
        this.lastName.textProperty().bindBidirectional(viewModel.lastNameProperty());

        // Update and delete need a selected row; create needs no gate because its button is
        // hidden.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // One-way: only the table's selection drives the view model, and nothing else may set that
        // property while it is bound.
        viewModel.selectedListItemProperty().bind(userTable.getSelectionModel().selectedItemProperty());

        initTable();

        viewModel.initializeData();
    }

    private void initTable(){
        // The table shows the id and names; contact info appears only in the form. The names
        // resolve by reflection to getUserId, getFirstName and getLastName.
        final TableColumn<User, Long> userIdCol = new TableColumn<>("User ID");
        userIdCol.setMinWidth(120);
        userIdCol.setCellValueFactory(new PropertyValueFactory<>("userId"));

        final TableColumn<User, String> firstNameCol = new TableColumn<>("First name");
        firstNameCol.setMinWidth(180);
        firstNameCol.setCellValueFactory(new PropertyValueFactory<>("firstName"));

        final TableColumn<User, String> lastNameCol = new TableColumn<>("Last name");
        lastNameCol.setMinWidth(180);
        lastNameCol.setCellValueFactory(new PropertyValueFactory<>("lastName"));

        this.userTable.getColumns().add(userIdCol);
        this.userTable.getColumns().add(firstNameCol);
        this.userTable.getColumns().add(lastNameCol);
        // The table shows the view model's live list, so changes to it update the rows directly.
        this.userTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<User> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection alone leaves the fields filled, since the view model ignores a
        // null selection; clearFormData blanks them.
        userTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        // Still forwards to create even though the button is hidden; the view model's create does
        // nothing.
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
