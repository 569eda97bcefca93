/*
 * Contract for a data view's view model. It supplies the model type, the signaling tag and the
 * current selection, and sends requests through ModuleApi's network(). Update and delete are
 * guarded by the selection. The hooks are empty by default and are called by DTOTreeView after the
 * registry changes.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;

public interface DTOViewModel<T extends AbstractDTO> extends ModuleApi {
    void initializeData();

    DTOType getModelType();

    SignalingType.Tag getTag();

    T getSelectedItem();

    T updateAndGetSelectedItem();

    void clearFormData();

    void create(Callback<T> callback);

    /**
     * With nothing selected, onError is called at once and nothing is sent. Otherwise the item
     * returned by updateAndGetSelectedItem is sent, not the raw selection.
     */
    default void update(Callback<T> callback) {
        if (getSelectedItem() == null) {
            callback.onError("Please select an item!");
            return;
        }
        network().update(updateAndGetSelectedItem(), getTag(), callback);
    }

    default void delete(Callback<T> callback) {
        if (getSelectedItem() == null) {
            callback.onError("Please select an item!");
            return;
        }
        // The current selection is sent unchanged, with no form values applied.
        network().delete(getSelectedItem(), getTag(), callback);
    }

    default void get(Callback<T> callback, GetRequest request, AbstractDTO... idList) {
        // The id list is forwarded as given.
        network().get(getModelType(), getTag(), request, callback, idList);
    }

    default void onItemCreated(T item, PeerMessage message) {
    }

    default void onItemUpdated(T item, PeerMessage message) {
    }

    default void onItemDeleted(T item, PeerMessage message) {
    }

    /**
     * DTOTreeView passes a null item here, because a load completion has no single item.
     */
    default void onDataLoaded(int newItemsCount, T item, PeerMessage message) {
    }

}
