/*
 * Supplies the create, update, delete and load flows for views whose items carry an id and tree
 * data. Each flow sets the UI module's processing flag, builds a Callback and passes it to
 * DTOView's create/update/delete/get. Those methods attach the organization service and hand the
 * callback to the view model. On success, the callback takes the target DTO out of the message's
 * dtoMap. It then updates the data registry, notifies the view model and the view hooks, and
 * clears the flag, all on the JavaFX thread. Loading is streamed, and inScope/isLost filter the
 * registry by the selected organization.
 */
package com.zalvotor.ui.view;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.LostDataHandler;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

/**
 * The type bound requires items to have an id, used for registry deletes and id sets, and to be
 * Treeable; getViewModel is narrowed to DTOTreeVM.
 */
public interface DTOTreeView<T extends DTOWithId & Treeable> extends DTOView<T> {
    @Override
    DTOTreeVM<T> getViewModel();

    /**
     * The processing flag is raised before the request is sent. On success, the item is added to
     * the registry before either hook runs, so both the view-model hook and the view hook already
     * see it there. Exceptions thrown while building or sending the request are printed and not
     * rethrown.
     */
    default void create() {
        try {
            uiModule().processingProperty().set(true);
            Callback<T> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // The signal's target is the DTO type of the operation, and it is the key that
                    // finds the created item in the message's dtoMap.
                    T value = (T) message.dtoMap().get(message.signal().getTarget());
                    // Registry and property changes are posted to the JavaFX thread; the callback
                    // itself is not run there by this code.
                    Platform.runLater(() -> {
                        getViewModel().getDataRegistry().add(value);
                        getViewModel().onItemCreated(value, message);
                        DTOTreeView.this.onItemCreated(value);
                        // Clearing the flag last hides HomeView's progress indicator, whose
                        // visibility is bound to it, and so re-enables menu navigation there.
                        uiModule().processingProperty().set(false);
                    });
                }

                // On error the alert clears the processing flag.
                @Override
                public void onError(String reason) {
                    // alert must be shown from UI thread
                    Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(reason, getOwner()));
                }
            };
            create(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    default void update() {
        try {
            uiModule().processingProperty().set(true);
            Callback<T> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    T value = (T) message.dtoMap().get(message.signal().getTarget());
                    Platform.runLater(() -> {
                        // The form is reset before the registry receives the updated item, so the
                        // form does not keep the old values.
                        resetForm();
                        getViewModel().getDataRegistry().update(value);
                        getViewModel().onItemUpdated(value, message);
                        DTOTreeView.this.onItemUpdated(value);
                        uiModule().processingProperty().set(false);
                    });
                }

                @Override
                public void onError(String reason) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(reason, getOwner()));
                }
            };
            update(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showAndWait blocks until the modal dialog closes, so this must be called on the JavaFX
     * thread. Only the OK button goes on. Cancel or closing the dialog sends nothing and leaves
     * the processing flag unchanged.
     */
    default void delete() {
        try {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirmation");
            alert.setHeaderText("Delete selected table item");
            alert.setContentText("Do you really want to delete this item?");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getOwner());
            Optional<ButtonType> result = alert.showAndWait();
            result.filter(buttonType -> buttonType == ButtonType.OK).ifPresent(buttonType -> {
                uiModule().processingProperty().set(true);
                Callback<T> callback = new Callback<>() {
                    @Override
                    public void onSuccess(PeerMessage message) {
                        T value = (T) message.dtoMap().get(message.signal().getTarget());
                        Platform.runLater(() -> {
                            resetForm();
                            // The entry is removed by the id of the DTO returned in the message,
                            // not by the current selection.
                            getViewModel().getDataRegistry().delete(value.getId());
                            getViewModel().onItemDeleted(value, message);
                            DTOTreeView.this.onItemDeleted(value);
                            uiModule().processingProperty().set(false);
                        });
                    }

                    @Override
                    public void onError(String reason) {
                        Platform.runLater(() -> AlertUtil.alertErrorOnDeleteItem(reason, getOwner()));
                    }
                };
                delete(callback);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Responses arrive as a stream of messages on one callback. An item message adds to the
     * registry, and a RID container message is handed to LostDataHandler. A message with no
     * response info, or with END_OF_STREAM, finishes the load.
     */
    default void get(GetRequest request) {
        try {
            uiModule().processingProperty().set(true);
            // The size is taken before the request so the final message can report growth. For
            // example, with 40 entries before and 65 at the end, onDataLoaded receives 65 - 40 =
            // 25.
            int registrySize = getViewModel().getDataRegistry().size();
            Callback<T> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // Only present, non-END_OF_STREAM infos enter this branch; a null info or
                    // END_OF_STREAM falls through to the completion block below.
                    if (responseInfo != null && responseInfo.getMessage() != ResponseMessage.END_OF_STREAM.getId()) {
                        // LostDataHandler receives the selected organization, the container,
                        // getIdSet as the id supplier and a way to issue a follow-up get. This
                        // branch returns without touching the processing flag.
                        if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                            Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                            // call UI stuff on UI thread
                            Platform.runLater(() -> LostDataHandler.handle(
                                getViewModel().org().selectedOrganizationProperty().get(),
                                container,
                                DTOTreeView.this::getIdSet,
                                r -> DTOTreeView.this.get(r),
                                message));
                            Log.d("DTOTreeView", String.format("Received RID size=%d, target=%s", container.getDtoSet().size(), message.signal().getTarget().name()));
                            return;
                        }
                        T value = (T) message.dtoMap().get(message.signal().getTarget());
                        // call UI stuff on UI thread
                        Platform.runLater(() -> {
                            getViewModel().getDataRegistry().add(value);
                            // DONE clears the processing flag but does not call onDataLoaded; only
                            // the completion block below reports the count.
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                        return;
                    }
                    // call UI stuff on UI thread
                    Platform.runLater(() -> {
                        // No single item belongs to the completion, so null is passed as the item.
                        getViewModel().onDataLoaded(getViewModel().getDataRegistry().size() - registrySize, null, message);
                        uiModule().processingProperty().set(false);
                    });
                }

                @Override
                public void onError(String reason) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(reason, getOwner()));
                }
            };
            get(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each refresh uses the registry's query timestamp and getQueryLimit, which is 180 by default.
     */
    @Override
    default void refresh() {
        get(new GetRequest(getViewModel().getDataRegistry().getQueryTimestamp(), getQueryLimit(), null));
    }

    /**
     * Serves as the id supplier for LostDataHandler. It holds only the in-scope registry items,
     * and duplicate ids collapse in the set.
     */
    default Set<String> getIdSet() {
        return getViewModel().getDataRegistry().getAll().stream()
            .filter(this::inScope).map(T::getId)
            .collect(Collectors.toSet());
    }

    /**
     * An OrganizationObject is judged against the selected organization when one is set. Any other
     * non-null item, or any item when no organization is selected, counts as in scope; null never
     * does.
     */
    default boolean inScope(T item) {
        if (item instanceof OrganizationObject obj) {
            Organization org = getViewModel().org().selectedOrganizationProperty().get();
            if (org != null) {
                return obj.belongsTo(org);
            }
        }
        return item != null;
    }

    /**
     * Returns exactly the negation of inScope in every case, for example true for an
     * OrganizationObject that does not belong to the selected organization.
     */
    default boolean isLost(T item) {
        if (item instanceof OrganizationObject obj) {
            Organization org = getViewModel().org().selectedOrganizationProperty().get();
            if (org != null) {
                return !obj.belongsTo(org);
            }
        }
        return item == null;
    }
}
