/*
 * Holds the editable form state for packaging entries attached to a bundle, and turns that state
 * into create or update payloads. Three properties mirror the package value, the bundle-units
 * count and the measurement unit. Selecting a table row copies that Packaging into them, and
 * updateAndGetSelectedItem writes them back onto the same object. create builds a fresh Packaging
 * for the selected bundle and sends it with the ORG tag through the network access inherited from
 * AppendableVM.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PackageVM extends AppendableVM<Packaging> implements ViewModel {

    private final ObjectProperty<Double> packageUnitValue = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> bundleUnitsInPackageUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit> selectedMeasurementUnit = new SimpleObjectProperty<>();

    @Override
    public void initializeData() {
        super.initializeData();
        // Null selections are ignored, so clearing the table selection leaves the form fields as
        // they were. clearFormData does the reset.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                packageUnitValue.set(newValue.getPackageUnitValue());
                bundleUnitsInPackageUnit.set(newValue.getBundleUnitsInPackageUnit());
                selectedMeasurementUnit.set(getMeasurementUnit(newValue.getMeasurementUnitId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PACKAGING;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Packaging updateAndGetSelectedItem() {
        // Edits are written into the selected Packaging object itself. With no selection nothing
        // is written and null is returned.
        if(selectedListItem.isNotNull().get()) {
            selectedListItem.get().setPackageUnitValue(packageUnitValue.get());
            selectedListItem.get().setBundleUnitsInPackageUnit(bundleUnitsInPackageUnit.get());
            // With no unit chosen, the item keeps its previous unit id instead of being set to
            // null.
            if(selectedMeasurementUnit.isNotNull().get()) {
                selectedListItem.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Packaging> callback) {
        Packaging type = new Packaging();
        // Both selectedBundle and selectedMeasurementUnit are dereferenced without checks.
        // PackageView disables its create button while either one is null.
        type.setBundleId(selectedBundle.get().getId());

        type.setPackageUnitValue(packageUnitValue.get());
        type.setBundleUnitsInPackageUnit(bundleUnitsInPackageUnit.get());

        type.setMeasurementUnitId(selectedMeasurementUnit.get().getId());

        network().create(type, getTag(), callback);
        // The form is cleared as soon as the request is handed to the network, before the callback
        // reports a result. The selected measurement unit is left as is.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        packageUnitValue.set(null);
        bundleUnitsInPackageUnit.set(null);
    }

    public ObjectProperty<Double> packageUnitValueProperty() {
        return packageUnitValue;
    }

    public ObjectProperty<Double> bundleUnitsInPackageUnitProperty() {
        return bundleUnitsInPackageUnit;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

}
