/*
 * Manages the components of the selected bundle. Each component points through componentId to
 * another bundle and carries a count and a unit. Two filtered views sit over live lists: org
 * bundles are narrowed to candidates of the same organization, and loaded components are narrowed
 * to the chosen candidate. Selecting a component loads its count, unit and referenced bundle name
 * into form properties. create and update read those properties back, with the candidate in
 * selectedComponent supplying the component id.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Component;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class ComponentVM extends AppendableVM<Component>
        implements ViewModel {

    private final StringProperty bundleSearch = new SimpleStringProperty();
    private final StringProperty selectedBundleName = new SimpleStringProperty();
    /**
     * Boxed object properties let an empty field be null; the view keeps create disabled while
     * either one is null.
     */
    private final ObjectProperty<Integer> count = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> unit = new SimpleObjectProperty<>();
    private final ObjectProperty<Bundle> selectedComponent = new SimpleObjectProperty<>();
    private final IntegerProperty size = new SimpleIntegerProperty();

    /**
     * Both filtered lists wrap the live source lists, so they follow additions and removals. Their
     * predicates are bound only in initializeData; until then a FilteredList with no predicate
     * passes every element.
     */
    private final FilteredList<Bundle> filterableBundleList
            = new FilteredList<>(getBundleList());
    private final FilteredList<Component> filterableComponentList
            = new FilteredList<>(getDataList());

    public StringProperty bundleSearchProperty() {
        return bundleSearch;
    }

    public StringProperty selectedBundleNameProperty() {
        return selectedBundleName;
    }

    public ObjectProperty<Integer> countProperty() {
        return count;
    }

    public ObjectProperty<Double> unitProperty() {
        return unit;
    }

    public ObjectProperty<Bundle> selectedComponentProperty() {
        return selectedComponent;
    }

    public IntegerProperty sizeProperty() {
        return size;
    }

    public FilteredList<Bundle> getFilterableBundleList() {
        return filterableBundleList;
    }

    public FilteredList<Component> getFilterableComponentList() {
        return filterableComponentList;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                count.set(newValue.getCount());
                unit.set(newValue.getUnit());
                // The label shows the name of the bundle the component references, not the name of
                // the selected bundle.
                selectedBundleName.set(getBundle(newValue.getComponentId()).name());
            }
        });

        // The size is taken from the unfiltered data list, so it counts every loaded component,
        // not only the ones shown.
        size.bind(Bindings.size(getDataList()));

        // Rebuilt whenever selectedBundle or bundleSearch changes, which makes the FilteredList
        // re-evaluate. The name match is case-sensitive: search "Ste" keeps "Steel frame" but
        // drops "steel frame".
        ObjectProperty<Predicate<Bundle>> searchFilter = new SimpleObjectProperty<>();
        // selected bundle and search text ( from the text field ) are the source properties for listening
        searchFilter.bind(Bindings.createObjectBinding(
                () -> bundle -> selectedBundle.isNotNull().get()
                        && !bundle.getId()
                                .equals(selectedBundle.get().getId())
                        && bundle.getOrganizationId()
                                .equals(selectedBundle.get().getOrganizationId())
                        && (bundleSearch.isNull().get()
                        || bundleSearch.get().isBlank()
                        || bundle.name().contains(bundleSearch.get())),
                selectedBundle,
                bundleSearch
        ));
        filterableBundleList.predicateProperty().bind(searchFilter);

        // Components show only while a bundle is selected. With no candidate chosen, all of them
        // pass; otherwise only those whose componentId equals the candidate's id pass.
        ObjectProperty<Predicate<Component>> componentFilter = new SimpleObjectProperty<>();
        componentFilter.bind(Bindings.createObjectBinding(
                () -> component -> selectedBundle.isNotNull().get()
                        && (selectedComponent.isNull().get()
                        || component.getComponentId()
                                .equals(selectedComponent.get().getId())),
                selectedBundle,
                selectedComponent
        ));
        filterableComponentList.predicateProperty().bind(componentFilter);
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COMPONENT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Component updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            // Count and unit are copied even when null. The component id changes only while a
            // candidate is chosen, so with no candidate selected the old reference is kept.
            selectedListItem.get().setCount(count.get());
            selectedListItem.get().setUnit(unit.get());
            if (selectedComponent.isNotNull().get()) {
                selectedListItem.get().setComponentId(
                        selectedComponent.get().getId()
                );
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Component> callback) {
        Component component = new Component();
        component.setBundleId(selectedBundle.get().getId());
        component.setCount(count.get());
        component.setUnit(unit.get());
        component.setComponentId(selectedComponent.get().getId());

        network().create(component, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // selectedComponent is not reset here because the view binds it to the candidate table;
        // the view clears it by clearing that table's selection.
        count.set(null);
        unit.set(null);
        selectedBundleName.set(null);
    }

    public ObservableList<Bundle> getBundleList() {
        return org().getBundleList();
    }

}
