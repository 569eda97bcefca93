/*
 * Indexes the organization's instances by serial number, keeping only those that belong to the
 * currently selected organization. It exposes the ORG-tagged INSTANCE list but holds no form or
 * selection, so the selection getters return null and create and clear do nothing.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class InstanceLoaderModel implements DTOListVM<Instance> {
    private final Map<String, Instance> instanceMap = new HashMap<>();

    @Override
    public void initializeData() {
        // Listening starts before the current contents are indexed, so later additions are caught
        // too. Only additions are handled, and a repeated serial number replaces the earlier
        // entry.
        getDataList().addListener((ListChangeListener<? super Instance>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    change.getAddedSubList().forEach(this::addToMap);
                }
            }
        });

        getDataList().forEach(this::addToMap);
    }

    private void addToMap(Instance instance) {
        // The selected organization is read at each insertion, so instances added after the
        // selection changes are checked against the new organization.
        if(instance.belongsTo(org().selectedOrganizationProperty().get())) {
            instanceMap.put(instance.getSerialNumber(), instance);
        }
    }

    @Override
    public ObservableList<Instance> getDataList() {
        return org().getInstanceList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.INSTANCE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Instance getSelectedItem() {
        return null;
    }

    @Override
    public Instance updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Instance> callback) {

    }

    @Override
    public void clearFormData() {

    }

    public Map<String, Instance> getInstanceMap() {
        return instanceMap;
    }
}
