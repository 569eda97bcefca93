/*
 * View model for the home screen; it gives HomeView the UI module from the application context.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.core.module.ui.UIModule;

import de.saxsys.mvvmfx.ViewModel;

public class HomeVM implements ViewModel, ModuleApi {
    UIModule uiModule() {
        return context().getUiModule();
    }
}
