/*
 * Shows members in a table with an edit form and fetches members from organization services.
 * initialize binds the form fields, the button states and the table selection to MemberVM, builds
 * the table columns, and only then lets the view model start listening to the selection. refresh
 * finds the newest updatedAt in the list and sends a GET request with it, either to the selected
 * organization's host or to every registered organization service. Each request gets its own
 * callback that switches the processing flag on, merges incoming members into the data list by id
 * on the JavaFX thread, hands RID containers to LostDataHandler, and switches the flag off at the
 * end of the stream.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.LostDataHandler;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.converter.LongStringConverter;

/**
 * mvvm_fx view class for members to present and edit members.
 *
 * @see MemberVM
 */
public class MemberView extends ToolBarView implements FxmlView<MemberVM>, DTOListView<Member> {
  @FXML private ToolBar toolBar;
  @FXML private TextField firstName;
  @FXML private TextField lastName;
  @FXML private TextField email;
  @FXML private TextField telNumber;
  @FXML private TextField userId;
  @FXML private TextField workingHoursPerDay;
  @FXML private CheckBox disabled;
  @FXML private TableView<Member> itemTable;

  /**
   * Injected by mvvmFX before initialize runs; every binding in initialize relies on it.
   */
  @InjectViewModel private MemberVM viewModel;

  @FXML
  public void initialize() {
    initToolBar(toolBar);
    firstName.textProperty().bindBidirectional(viewModel.firstNameProperty());
    lastName.textProperty().bindBidirectional(viewModel.lastNameProperty());
    email.textProperty().bindBidirectional(viewModel.emailProperty());
    telNumber.textProperty().bindBidirectional(viewModel.telNumberProperty());
    // Links the text field to the nullable Long property, so an empty field leaves the user id
    // null.
    userId.textProperty().bindBidirectional(viewModel.userIdProperty(), new LongStringConverter());
    workingHoursPerDay.textProperty()
        .bindBidirectional(viewModel.workingHoursPerDayProperty(), new SafeDoubleStringConverter());
    disabled.selectedProperty().bindBidirectional(viewModel.disabledProperty());
    // A one-way bind: from here on the view model cannot set the selection itself, only follow the
    // table.
    viewModel.selectedListItemProperty()
        .bind(itemTable.getSelectionModel().selectedItemProperty());

    // Create stays disabled while first or last name is null or empty, or no user id was entered.
    createButton().disableProperty().bind(viewModel.firstNameProperty().isEmpty()
        .or(viewModel.lastNameProperty().isEmpty()).or(viewModel.userIdProperty().isNull()));
    updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
    deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

    initTable();
    // Called after the selection binding so the listener it installs sees every later table
    // selection.
    viewModel.initializeData();
  }

  private void initTable() {
    TableColumn<Member, String> col1 = new TableColumn<>("First name");
    // 2 * 105 gives the two name columns a minimum of 210 pixels.
    col1.setMinWidth(2 * 105);
    col1.setCellValueFactory(new PropertyValueFactory<>("firstName"));

    TableColumn<Member, String> col2 = new TableColumn<>("Last name");
    col2.setMinWidth(2 * 105);
    col2.setCellValueFactory(new PropertyValueFactory<>("lastName"));

    TableColumn<Member, String> col3 = new TableColumn<>("Working h/d");
    col3.setMinWidth(90);
    col3.setCellValueFactory(new PropertyValueFactory<>("workingHoursPerDay"));

    TableColumn<Member, String> col4 = new TableColumn<>("ID");
    col4.setMinWidth(90);
    col4.setCellValueFactory(new PropertyValueFactory<>("id"));

    TableColumn<Member, String> col5 = new TableColumn<>("Disabled");
    col5.setMinWidth(90);
    col5.setCellValueFactory(new PropertyValueFactory<>("disabled"));
    col5.setSortable(true);

    itemTable.getColumns().add(col1);
    itemTable.getColumns().add(col2);
    itemTable.getColumns().add(col3);
    itemTable.getColumns().add(col4);
    itemTable.getColumns().add(col5);
    // The table shows the filterable list, whereas refresh and the callback write into
    // getDataList().
    itemTable.setItems(viewModel.org().getFilterableMemberList());
  }

  @Override
  public DTOListVM<Member> getViewModel() {
    return viewModel;
  }

  @Override
  public void resetForm() {
    // Clearing the selection first matters: the view model's listener ignores a null selection,
    // and clearFormData then empties the fields.
    itemTable.getSelectionModel().clearSelection();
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

  @Override
  public void refresh() {
    // Example: members with updatedAt 100 and 250 give ts = 250; an empty list gives ts = 0.
    Member dto = getViewModel().getDataList().stream()
        .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
    long ts = dto != null ? dto.getUpdatedAt() : 0;
    // With an organization selected only its host is asked; otherwise one request goes to each
    // service in the organization service map, each with its own callback.
    if (viewModel.org().selectedOrganizationProperty().isNotNull().get()) {
      /* REQUEST member list of selected organization. */
      get(new GetRequest(ts, getQueryLimit(), null),
          viewModel.org().selectedOrganizationProperty().get().getHostAddress());
    } else {
      /* REQUEST member list from all registered organization. */
      viewModel.parameter().getOrgServiceMap().values()
          .forEach(service -> get(new GetRequest(ts, getQueryLimit(), null), service));
    }
  }

  @Override
  public String id(Member dtoWithId) {
    return dtoWithId.id();
  }

  /**
   * This is just a "wrapper" for sending a GET request to {@code service}.<br>
   * This method handles the callback.
   *
   * @param request GET request object
   * @param service target of GET request
   */
  private void get(GetRequest request, String service) {
    // A null callback means creating it failed, and the request is then not sent.
    Callback<Member> callback = createCallbackGet();
    if (callback != null) {
      // Stores the target on the callback so that follow-up requests for lost data, which call
      // getOrgService(), go to the same service.
      callback.setOrgService(service);
      viewModel.get(callback, request);
    }
  }

  /**
   * Gives LostDataHandler the ids currently held, so it can compare them against the container it
   * received.
   */
  private Set<String> getMemberIdSet() {
    return getViewModel().getDataList().stream().map(DTOWithId::getId).collect(Collectors.toSet());
  }

  /**
   * The processing flag goes on as soon as the callback is built, i.e. before the request leaves.
   */
  private Callback<Member> createCallbackGet() {
    try {
      // Processing is turned on before each request and off on END_OF_STREAM, a missing
      // ResponseInfo, or DONE. The error alert also turns it off.
      uiModule().processingProperty().set(true);
      return new Callback<Member>() {
        @Override
        public void onSuccess(PeerMessage message) {
          ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
          // A missing ResponseInfo is handled like end of stream, so the later branches can assume
          // it is present.
          if (responseInfo == null
              || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
            Platform.runLater(() -> uiModule().processingProperty().set(false));
            return;
          }
          if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
            Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
            // The retry function calls get() again, so each follow-up request gets a new callback
            // and sets processing on once more.
            Platform.runLater(() -> LostDataHandler.handle(
                getViewModel().org().selectedOrganizationProperty().get(),
                container, MemberView.this::getMemberIdSet, r -> get(r, getOrgService()), message));
            Log.d("MemberView", String.format("Received RID size=%d, target=%s",
                container.getDtoSet().size(), message.signal().getTarget().name()));
            return;
          }
          // The member is looked up in the message's DTO map under the signal's target type.
          Member value = (Member) message.dtoMap().get(message.signal().getTarget());
          Platform.runLater(() -> {
            // Removing any entry with the same id before adding keeps one entry per member, so a
            // re-sent member replaces the old one instead of appearing twice.
            getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
            getViewModel().getDataList().add(value);
            // Checked inside runLater so processing goes off only after this last member is in the
            // list.
            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
              uiModule().processingProperty().set(false);
            }
          });
        }

        @Override
        public void onError(String message) {
          // Only shows the alert; the request is not retried.
          Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
        }
      };
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
