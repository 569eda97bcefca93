/*
 * Holds the delivery-info form state: latitude, longitude, maximum distance and an info text. When
 * a row is selected, its values are copied into these properties. Update writes the properties
 * back into that same object. Create builds a new DeliveryInfo for the selected bundle and sends
 * it under the ORG tag.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.DeliveryInfo;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DeliveryInfoVM extends AppendableVM<DeliveryInfo> implements ViewModel {

    private final ObjectProperty<Double> latitude = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> longitude = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> maxDistance = new SimpleObjectProperty<>();
    private final StringProperty info = new SimpleStringProperty();

    @Override
    public void initializeData() {
        super.initializeData();

        // Only a non-null selection fills the form. When the selection becomes null, the fields
        // keep their last values until clearFormData runs.
        selectedListItem.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                latitude.set(newVal.getLatitude());
                longitude.set(newVal.getLongitude());
                maxDistance.set(newVal.getMaxDistance());
                info.set(newVal.getInfo());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DELIVERY_INFO;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public DeliveryInfo updateAndGetSelectedItem() {
        // The selected object is changed in place and then returned. With no selection, nothing is
        // written and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setLatitude(latitude.get());
            selectedListItem.get().setLongitude(longitude.get());
            selectedListItem.get().setMaxDistance(maxDistance.get());
            selectedListItem.get().setInfo(info.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(final Callback<DeliveryInfo> callback) {

        final DeliveryInfo type = new DeliveryInfo();
        // The selected bundle must not be null here. The view keeps the create button disabled
        // without one.
        type.setBundleId(selectedBundle.get().getId());

        type.setLatitude(latitude.get());
        type.setLongitude(longitude.get());
        type.setMaxDistance(maxDistance.get());
        type.setInfo(info.get());

        network().create(type, getTag(), callback);

        // The form is cleared as soon as network().create returns, and the callback plays no part
        // in it.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        latitude.set(null);
        longitude.set(null);
        maxDistance.set(null);
        // Info is set to an empty string rather than null. The view's isEmpty check treats both as
        // empty, so create stays disabled either way.
        info.set("");
    }

    public ObjectProperty<Double> latitudeProperty() {
        return latitude;
    }

    public ObjectProperty<Double> longitudeProperty() {
        return longitude;
    }

    public ObjectProperty<Double> maxDistanceProperty() {
        return maxDistance;
    }

    public StringProperty infoProperty() {
        return info;
    }
}
