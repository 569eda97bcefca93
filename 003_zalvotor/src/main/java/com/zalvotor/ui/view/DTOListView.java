/*
 * Supplies default create, update, delete and load flows for views that show DTOs in a flat list
 * owned by a DTOListVM. Each flow raises the UI module's processing flag and hands a Callback to
 * the matching create, update, delete or get overload. When a reply arrives, the flow uses
 * Platform.runLater before touching the list, so list changes and the item hooks run on the JavaFX
 * thread. Items are matched by id(), so an update or a repeated load replaces an entry instead of
 * adding a second copy. Successful replies notify the view model first and the view second.
 */
package com.zalvotor.ui.view;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.HostAddressProvider;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.LostDataHandler;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public interface DTOListView<T extends DTOWithId> extends DTOView<T> {

    @Override
    DTOListVM<T> getViewModel();

    default void create() {
        try {
            // Processing is set back to false on success, and by the error alert on failure.
            uiModule().processingProperty().set(true);
            Callback<T> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // The created DTO is looked up in the reply's DTO map under the signal's
                    // target type.
                    T value = (T) message.dtoMap().get(message.signal().getTarget());
                    Platform.runLater(() -> {
                        // DTOs that record a host get the remote peer's host string before they
                        // are shown.
                        if (value instanceof HostAddressProvider provider) {
                            provider.setHostAddress(
                                    message.call().getPeer().getRemotePeersAddress().getHostString());
                        }
                        getViewModel().getDataList().add(value);
                        getViewModel().onItemCreated(value, message);
                        onItemCreated(value);
                        uiModule().processingProperty().set(false);
                    });
                }
                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, getOwner()));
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
                        resetForm();
                        if (value instanceof HostAddressProvider provider) {
                            provider.setHostAddress(
                                    message.call().getPeer().getRemotePeersAddress().getHostString());
                        }
                        // Removing by id and then adding replaces the old entry, so the updated
                        // item moves to the end of the list.
                        getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
                        getViewModel().getDataList().add(value);
                        getViewModel().onItemUpdated(value, message);
                        onItemUpdated(value);
                        uiModule().processingProperty().set(false);
                    });
                }
                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
                }
            };
            update(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an explicit OK deletes; closing or cancelling the modal dialog does nothing.
     */
    default void delete() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmation");
        alert.setHeaderText("Delete selected table item");
        alert.setContentText("Do you really want to delete this item?");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getOwner());
        alert.showAndWait()
                .filter(buttonType -> buttonType == ButtonType.OK)
                .ifPresent(buttonType -> deleteWithoutConfirmation());
    }

    /**
     * Sends the delete request directly; on success the entry with the same id is removed and both
     * hooks are told.
     */
    default void deleteWithoutConfirmation() {
        try {
            uiModule().processingProperty().set(true);
            Callback<T> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    T value = (T) message.dtoMap().get(message.signal().getTarget());
                    Platform.runLater(() -> {
                        resetForm();
                        getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
                        getViewModel().onItemDeleted(value, message);
                        onItemDeleted(value);
                        uiModule().processingProperty().set(false);
                    });
                }
                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnDeleteItem(message, getOwner()));
                }
            };
            delete(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the next overload with a null service.
     */
    default void get(GetRequest request, AbstractDTO... dtoList) {
        get(request, null, dtoList);
    }

    /**
     * A load can arrive as several replies, each carrying an item, a record container or an end
     * marker.
     */
    default void get(GetRequest request, String service, AbstractDTO... dtoList) {
        try {
            uiModule().processingProperty().set(true);
            // Size snapshot used to report how many entries the load added in net terms, so
            // replaced entries do not count. Example: 10 items before and 3 received, one
            // replacing an existing id, gives 12 entries and a count of 2.
            int dataListSize = getViewModel().getDataList().size();
            Callback<T> callback = new Callback<>(service) {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // if request completed (with or without data) call onDataLoaded
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> {
                            int count = getViewModel().getDataList().size() - dataListSize;
                            getViewModel().onDataLoaded(count, null, message);
                            onDataLoaded(count);
                            uiModule().processingProperty().set(false);
                        });
                    } else if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        Platform.runLater(() -> LostDataHandler.handle(
                                getViewModel().org().selectedOrganizationProperty().get(),
                                container, DTOListView.this::getIdSet, r -> DTOListView.this.get(r, service),
                                message));
                        Log.d("DTOListView", String.format(
                                "Received RID size=%d, target=%s", container.getDtoSet().size(),
                                message.signal().getTarget().name()));
                    } else {
                        T value = (T) message.dtoMap().get(message.signal().getTarget());
                        Platform.runLater(() -> {
                            // A reply can lack an item and still be the DONE reply that ends the
                            // load.
                            if (value != null) {
                                if (value instanceof HostAddressProvider provider) {
                                    provider.setHostAddress(
                                            message.call().getPeer().getRemotePeersAddress().getHostString());
                                }
                                getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
                                getViewModel().getDataList().add(value);
                            }
                            // Only DONE ends the load here and clears the flag; the last item,
                            // which may be null, goes to the view model.
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                int count = getViewModel().getDataList().size() - dataListSize;
                                getViewModel().onDataLoaded(count, value, message);
                                onDataLoaded(count);
                                uiModule().processingProperty().set(false);
                            }
                        });
                    }
                }
                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            get(callback, request, dtoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    default void refresh() {
        // The newest updatedAt in the list, or 0 when the list is empty, is sent with the view's
        // query limit.
        T dto = getViewModel().getDataList().stream().max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
        long ts = dto != null ? dto.getUpdatedAt() : 0L;
        get(new GetRequest(ts, getQueryLimit(), null));
    }

    /**
     * Ids of listed items that pass inScope, supplied to LostDataHandler during loads.
     */
    default Set<String> getIdSet() {
        return getViewModel().getDataList().stream()
                .filter(this::inScope)
                .map(DTOWithId::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Organization objects count only if they belong to the selected organization. With no
     * organization selected, or for other DTOs, any non-null item is in scope.
     */
    default boolean inScope(T dtoWithId) {
        if (dtoWithId instanceof OrganizationObject organizationObject) {
            Organization org = getViewModel().org().selectedOrganizationProperty().get();
            if (org != null) {
                return organizationObject.belongsTo(org);
            }
        }
        return dtoWithId != null;
    }

    /**
     * Key used to match items in update, delete and load; overriding it changes which entries are
     * replaced or removed.
     */
    default String id(T dtoWithId) {
        return dtoWithId.getId();
    }
}
