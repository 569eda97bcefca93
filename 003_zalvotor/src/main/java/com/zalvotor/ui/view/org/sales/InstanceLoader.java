/*
 * Wraps an InstanceLoaderModel as a list view with no UI of its own, so constructing one
 * immediately indexes the organization's instances; ids come straight from Instance.id().
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.ui.view.DTOListView;

public class InstanceLoader implements DTOListView<Instance> {
    private final InstanceLoaderModel viewModel;

    public InstanceLoader() {
        viewModel = new InstanceLoaderModel();
        viewModel.initializeData();
    }
    @Override
    public InstanceLoaderModel getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {

    }

    @Override
    public String id(Instance dto) {
        return dto.id();
    }
}
