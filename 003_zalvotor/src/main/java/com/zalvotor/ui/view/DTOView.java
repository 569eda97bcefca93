/*
 * Defines the base contract of a data view. The owner window, the UI module and the application
 * context are all reached through the view model. The default CRUD and get methods first attach
 * the selected organization's host address to the callback, then delegate to the view model.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.network.Callback;

import javafx.stage.Window;

public interface DTOView<T extends AbstractDTO> extends Refreshable {
    default Window getOwner() {
        return context().getScene().getWindow();
    }

    default UIModule uiModule() {
        return context().getUiModule();
    }

    /**
     * Default page size passed by DTOTreeView.refresh; views override this to change it.
     */
    default int getQueryLimit() {
        return 180;
    }

    DTOViewModel<T> getViewModel();

    void resetForm();

    default void onItemCreated(T item) {
    }

    default void onItemUpdated(T item) {
    }

    default void onItemDeleted(T item) {
    }

    default void onDataLoaded(int newItemsCount) {
    }

    default void create(Callback<T> callback) {
        setOrgService(callback);
        getViewModel().create(callback);
    }

    default void update(Callback<T> callback) {
        setOrgService(callback);
        getViewModel().update(callback);
    }

    default void delete(Callback<T> callback) {
        setOrgService(callback);
        getViewModel().delete(callback);
    }

    default void get(Callback<T> callback, GetRequest request, AbstractDTO... idList) {
        setOrgService(callback);
        getViewModel().get(callback, request, idList);
    }

    /**
     * Only fills an unset service, so a callback preset by the caller keeps its own. With no
     * organization selected, null is set.
     */
    default void setOrgService(Callback<?> callback) {
        if (callback.getOrgService() == null) {
            Organization org = context().getOrgModule().selectedOrganizationProperty().get();
            callback.setOrgService(org != null ? org.getHostAddress() : null);
        }
    }

    /**
     * getOwner and uiModule depend on this, so the view model must already be available when they
     * are called.
     */
    default ApplicationContext context() {
        return getViewModel().context();
    }
}
