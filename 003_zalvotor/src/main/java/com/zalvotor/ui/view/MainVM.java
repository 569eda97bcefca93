/*
 * View model for the main screen. It keeps a root menu item labelled with the selected
 * organization's name, which changes when another organization is selected. It also exposes the
 * workspace items, the user's member role and the UI module.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.WorkspaceItem;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableMap;

public class MainVM implements ViewModel, ModuleApi {
    private final ObjectProperty<LinkItem> rootMenuItem = new SimpleObjectProperty<>();

    public ObjectProperty<LinkItem> rootMenuItemProperty() {
        return rootMenuItem;
    }

    public void initializeData() {
        // The initial label comes from getOrgName, so an organization must be selected when this
        // runs.
        rootMenuItem.set(new LinkItem(getOrgName(), DTOType.RESERVED));
        selectedOrganizationProperty().addListener((observable, old, org) -> {
            // A null selection keeps the last organization's label.
            if (org != null) {
                rootMenuItem.set(new LinkItem(org.getName(), DTOType.RESERVED));
            }
        });
    }

    public ObjectProperty<Organization> selectedOrganizationProperty() {
        return org().selectedOrganizationProperty();
    }

    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return uiModule().getWorkspaceItemMap();
    }

    public Role getMemberRoleForUser() {
        return org().getMemberRoleForUser();
    }

    public String getOrgName() {
        // Dereferences the selected organization directly, so it assumes one is selected.
        return org().selectedOrganizationProperty().get().getName();
    }

    public UIModule uiModule() {
        return context().getUiModule();
    }
}
