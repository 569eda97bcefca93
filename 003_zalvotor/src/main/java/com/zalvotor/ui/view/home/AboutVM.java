/*
 * View model for the about screen. Its data initialisation does nothing.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.core.module.ModuleApi;

import de.saxsys.mvvmfx.ViewModel;

public class AboutVM implements ViewModel, ModuleApi {
	
	public void initializeData() { }

}
