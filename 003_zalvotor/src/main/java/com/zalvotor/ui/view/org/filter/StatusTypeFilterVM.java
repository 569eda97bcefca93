/*
 * Hands the status type tree registry from parameter() to the status type filter view, which
 * builds its tree from it.
 */
package com.zalvotor.ui.view.org.filter;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.util.TreeItemRegistry;

import de.saxsys.mvvmfx.ViewModel;

public class StatusTypeFilterVM implements ViewModel, ModuleApi {

    public TreeItemRegistry<StatusType> getStatusTypeRegistry() {
        return parameter().getStatusTypeRegistry();
    }
}
