/*
 * Holds the data behind a read-only price-list report: a filtered view of the organization's
 * bundle list, plus two maps that the view fills with price and packaging records keyed by bundle
 * id. initializeData installs a filter predicate that is rebuilt whenever the selected
 * organization changes, so the table only ever shows bundles of that organization. Selection,
 * creation and form clearing do nothing here.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.transformation.FilteredList;

public class PriceListVM implements ViewModel, DTOViewModel<Bundle> {

    /**
     * Wraps the source list given by org().getBundleList(), so additions and removals there show
     * up here; until initializeData binds a predicate, the predicate is null and every bundle
     * passes.
     */
    private final FilteredList<Bundle> filterableBundleList = new FilteredList<>(org().getBundleList());
    /**
     * Keyed by bundle id; a later Price for the same bundle replaces the earlier one.
     */
    private final Map<String, Price> priceMap = new HashMap<>();
    private final Map<String, Packaging> packagingMap = new HashMap<>();

    @Override
    public void initializeData() {
        ObjectProperty<Predicate<Bundle>> orgFilter = new SimpleObjectProperty<>();
        // The predicate is recreated each time the selected organization property fires; with no
        // organization selected it rejects every bundle, so the list is empty.
        orgFilter.bind(Bindings.createObjectBinding(
                () -> bundle -> org().selectedOrganizationProperty().isNotNull()
                        .get() && bundle.belongsTo(org().selectedOrganizationProperty().get()),
                org().selectedOrganizationProperty()
        ));
        // Binding to a fresh predicate object makes the FilteredList re-run it over all bundles
        // after each organization change.
        filterableBundleList.predicateProperty().bind(Bindings.createObjectBinding(orgFilter::get, orgFilter));
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PRICE_LIST;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Bundle getSelectedItem() {
        // Always null: this report has no selectable item.
        return null;
    }

    @Override
    public Bundle updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Bundle> callback) {

    }

    @Override
    public void clearFormData() {

    }

    public FilteredList<Bundle> getFilterableBundleList() {
        return filterableBundleList;
    }

    public Map<String, Price> getPriceMap() {
        return priceMap;
    }

    public Map<String, Packaging> getPackagingMap() {
        return packagingMap;
    }

}
