/*
 * Form for editing the signed-in user's profile, built on ToolBarView with the create, delete and
 * reset buttons hidden. The text fields bind to the view model's properties. update and get send
 * requests through the view model, and their replies re-select the returned User on the FX thread.
 * That pushes the user into the fields through the view model's listener and then persists it
 * locally. A processing flag on uiModule() is raised before each request and lowered when a reply
 * completes it.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.idm.User;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;

public class UserProfileView extends ToolBarView implements FxmlView<UserProfileVM>, DTOView<User> {

	@FXML
	private ToolBar toolBar;
	@FXML
	private TextField userId;
	@FXML
	private TextField contactInfo;
	@FXML
	private TextField firstName;
	@FXML
	private TextField lastName;

	@InjectViewModel
	private UserProfileVM viewModel;

	@FXML
	public void initialize() {
		initToolBar(toolBar);

		// hide CRUD buttons they are not relevant here
		createButton().managedProperty().bind(createButton().visibleProperty());
		createButton().setVisible(false);

		deleteButton().managedProperty().bind(deleteButton().visibleProperty());
		deleteButton().setVisible(false);

		resetButton().managedProperty().bind(resetButton().visibleProperty());
		resetButton().setVisible(false);

		// Update stays disabled until a user is selected, which initializeData does when the auth
		// info holds one.
		updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

		// The id uses one-way binding and is not editable, so it is display-only. The other fields
		// bind both ways, so typing writes into the view model.
		userId.textProperty().bind(viewModel.userIdProperty());
		userId.setEditable(false);
		contactInfo.textProperty().bindBidirectional(viewModel.contactInfoProperty());
		firstName.textProperty().bindBidirectional(viewModel.firstNameProperty());
		lastName.textProperty().bindBidirectional(viewModel.lastNameProperty());

		// Runs after the bindings so the initial selection flows into the fields.
		viewModel.initializeData();
	}

	@Override
	public UserProfileVM getViewModel() {
		return viewModel;
	}

	public void update() {
		try {
			uiModule().processingProperty().set(true);
			Callback<User> callback = new Callback<User>() {
				@Override
				public void onSuccess(PeerMessage message) {
					// The User is looked up under the signal's target type rather than a fixed
					// DTOType.
					User value = (User) message.dtoMap().get(message.signal().getTarget());
					Platform.runLater(() -> {
						// refresh UI by re-setting selected item
						getViewModel().selectedListItemProperty().set(null);
						// The preceding null makes this set fire the listener even if the same
						// instance comes back. The listener ignores null, so the fields never go
						// blank in between.
						getViewModel().selectedListItemProperty().set(value);
						getViewModel().updateLocalUserData(value);
						uiModule().processingProperty().set(false);
					});
				}

				@Override
				public void onError(String message) {
					// On error the alert clears the processing flag.
					Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
				}
			};
			getViewModel().update(callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void get(GetRequest getRequest) {
		try {
			uiModule().processingProperty().set(true);
			
			Callback<User> callback = new Callback<User>() {
				@Override
				public void onSuccess(PeerMessage message) {
					
					ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
					// A missing ResponseInfo is treated like end of stream. onDataLoaded receives
					// 1 if a user is selected and 0 otherwise.
					if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
						// no more items available
						Platform.runLater(() -> {
							getViewModel().onDataLoaded(getViewModel().selectedListItemProperty().isNull().get() ? 0 : 1, null, message);
							uiModule().processingProperty().set(false);
						});
						return;
					} else if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
						// this is a container message not a value object
						return;
					}
					
					// this is the selected value object
					User value = (User) message.dtoMap().get(message.signal().getTarget());
					Platform.runLater(() -> {
						User localUser = getViewModel().selectedListItemProperty().get();
						// A reply without a User is ignored, and so is a reply for a different
						// userId than the one shown. With nothing selected, any user is accepted.
						if (value == null || (localUser != null && !localUser.getUserId().equals(value.getUserId()))) {
							return;
						}
						// refresh UI by re-setting selected item
						getViewModel().selectedListItemProperty().set(null);
						getViewModel().selectedListItemProperty().set(value);
						getViewModel().updateLocalUserData(value);
						// Only a DONE reply lowers the processing flag. Other item replies leave
						// it raised until the end-of-stream reply.
						if(responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
							uiModule().processingProperty().set(false);
						}
					});
				}

				@Override
				public void onError(String message) {
					Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
				}
			};
			getViewModel().get(callback, getRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetForm() {
		viewModel.clearFormData();
	}

	@Override
	public void onActionCreate() {
		// no create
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
		// no delete
	}

	@Override
	public void refresh() {
		User selectedUser = viewModel.selectedListItemProperty().get();
		// The request carries getQueryLimit() and the selected user's id, or null when nothing is
		// selected. The first argument is fixed at 0.
		GetRequest getRequest = new GetRequest(0l, getQueryLimit(), selectedUser == null ? null : selectedUser.getId());
		get(getRequest);
	}
}
