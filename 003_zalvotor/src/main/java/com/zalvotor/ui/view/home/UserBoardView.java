/*
 * Lists organizations in a two-column table. A primary-button double click publishes the selected
 * row to the view model's selected-organization property. initialize attaches the click handler,
 * builds the columns and sets the items, then calls initializeData.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.model.dto.org.Organization;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;

public class UserBoardView implements FxmlView<UserBoardVM> {

	@FXML
	private TableView<Organization> organizationTable;

	@InjectViewModel
	private UserBoardVM viewModel;

	@FXML
	public void initialize() {
		organizationTable.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.PRIMARY) {
				// Single clicks only change the table's own selection. Only the second click of a
				// double click publishes it.
				if (event.getClickCount() == 2) {
					Organization org = organizationTable.getSelectionModel()
							.selectedItemProperty().get();
					if (org != null) {
						viewModel.selectedOrganizationProperty().set(org);
					}
				}
			}
		});

		initOrgTable();

		viewModel.initializeData();
	}

	@SuppressWarnings("unchecked")
	private void initOrgTable() {
		TableColumn<Organization, String> orgIdCol = new TableColumn<Organization, String>("ID");
		orgIdCol.setMinWidth(120);
		// PropertyValueFactory finds organizationId on Organization by reflection, so renaming
		// that property leaves the column blank instead of failing to compile.
		orgIdCol.setCellValueFactory(new PropertyValueFactory<>("organizationId"));

		String orgName = MvvmFX.i18n("UserBoardView.name");
		TableColumn<Organization, String> nameCol = new TableColumn<Organization, String>(orgName);
		nameCol.setMinWidth(180);
		nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));

		organizationTable.getColumns().add(orgIdCol);
		organizationTable.getColumns().add(nameCol);
		// The table uses the list from org() as its items, so changes to that list show without
		// reloading.
		organizationTable.setItems(viewModel.getOrganizationList());
	}
}
