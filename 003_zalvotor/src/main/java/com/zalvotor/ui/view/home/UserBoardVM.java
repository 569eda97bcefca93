/*
 * Thin view model that returns the organization list and the selected-organization property
 * straight from org(). Whatever the view sets lands directly in that shared selection.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.org.Organization;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;

public class UserBoardVM implements ViewModel, ModuleApi {
	
	public void initializeData() {	}

	public ObservableList<Organization> getOrganizationList() {
		return org().getOrganizationList();
	}

	public ObjectProperty<Organization> selectedOrganizationProperty() {
		return org().selectedOrganizationProperty();
	}
}
