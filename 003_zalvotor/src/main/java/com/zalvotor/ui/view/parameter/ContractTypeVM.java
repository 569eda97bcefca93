/*
 * Keeps the form state for contract types: code and name text properties bound by the view, and a
 * selection property mirroring its table. Choosing a row copies both values into the form.
 * updateAndGetSelectedItem writes them back into that same row object and returns it. create sends
 * a fresh ContractType through network() under the PARAMETER tag, then blanks the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.ContractType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class ContractTypeVM implements ViewModel, DTOListVM<ContractType>{
    private final StringProperty contractCode;
    private final StringProperty contractName;
    private final ObjectProperty<ContractType> selectedListItem;

    public ContractTypeVM() {
        contractCode = new SimpleStringProperty();
        contractName = new SimpleStringProperty();
        selectedListItem = new SimpleObjectProperty<>();
    }

    public StringProperty contractCodeProperty() {
        return contractCode;
    }

    public  StringProperty contractNameProperty() {
        return contractName;
    }

    public ObjectProperty<ContractType> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // A null selection is ignored, so the fields keep their last values until clearFormData
        // runs.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                contractCode.setValue(newValue.getContractCode());
                contractName.setValue(newValue.getContractName());
            }
        });
    }

    @Override
    public ObservableList<ContractType> getDataList() {
        return parameter().getContractTypeList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.CONTRACT_TYPE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public ContractType getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public ContractType updateAndGetSelectedItem() {
        // Writes straight into the selected list object, so the table's entry changes at once;
        // with nothing selected it returns null untouched.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setContractCode(contractCode.getValue());
            selectedListItem.getValue().setContractName(contractName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<ContractType> result) {
        ContractType type = new ContractType();
        type.setContractCode(contractCode.getValue());
        type.setContractName(contractName.getValue());
        network().create(type, getTag(), result);
        // Runs after both values are copied into the new object, so the outgoing object keeps
        // them.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Empty strings count as empty for the view's isEmpty bindings, so Create becomes disabled
        // again after a reset or a create.
        contractCode.setValue("");
        contractName.setValue("");
    }
}
