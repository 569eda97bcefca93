/*
 * Backs the bundle screen: it keeps a form of bundle fields, a filtered view of the bundle list,
 * and a mapping from appendable type to deliverable type ids. Selecting a bundle copies its fields
 * into the form. updateAndGetSelectedItem writes them back onto the same object, while create
 * builds a new Bundle from the form and the selected deliverable tree item and hands it to
 * network().create. initializeData must run first, since it creates appendableVMMap and binds the
 * list's predicate and the field-copy listeners. After updates or deletions the whole bundle list
 * is saved again as BundleEntity rows on the FX thread.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.BundleEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.org.appendable.AppendableVM;
import com.zalvotor.ui.view.org.appendable.StatusReportVM;
import com.zalvotor.ui.view.org.filter.TreeFilterView;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TreeItem;

public class BundleVM implements ViewModel, DTOListVM<Bundle> {

    /**
     * Read here only as a guard: while it is null, createDeliverableTypeMapping leaves the mapping
     * untouched.
     */
    private final StringProperty workspaceId = new SimpleStringProperty();
    private final StringProperty search = new SimpleStringProperty();
    private final StringProperty techCodeSearch = new SimpleStringProperty();

    private final StringProperty deliverableShortCode = new SimpleStringProperty();
    private final StringProperty shortCode = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty techCode = new SimpleStringProperty();
    private final StringProperty externalCode = new SimpleStringProperty();
    private final BooleanProperty inheritParentActionOn = new SimpleBooleanProperty(false);
    private final BooleanProperty disabled = new SimpleBooleanProperty();
    private final BooleanProperty favorite = new SimpleBooleanProperty();
    private final ObjectProperty<Bundle> selectedBundle = new SimpleObjectProperty<>();
    private final ObjectProperty<Deliverable> selectedDeliverable = new SimpleObjectProperty<>();
    private final ObjectProperty<TreeItem<Deliverable>> selectedDeliverableTreeItem = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit> selectedMeasurementUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> singleUnitValue = new SimpleObjectProperty<>();

    /**
     * Wraps the live bundle list from getDataList at construction, so added or removed bundles
     * show through. Until initializeData binds a predicate, the predicate is null and every bundle
     * is shown.
     */
    private final FilteredList<Bundle> filterableBundleList = new FilteredList<>(getDataList());
    private final ObservableList<TreeItem<Member>> selectedMemberList = FXCollections.observableArrayList();
    /**
     * For each appendable type, holds the ids of the deliverable types it is mapped to; filled by
     * createDeliverableTypeMapping.
     */
    private final Map<com.zalvotor.model.dto.org.Appendable.Type, Set<String>> deliverableTypeMapping = new HashMap<>();
    /**
     * Created empty in initializeData. bindFilterViewItem reads the status report entry from it,
     * so that call needs initializeData to have run.
     */
    private ObservableMap<com.zalvotor.model.dto.org.Appendable.Type, AppendableVM<?>> appendableVMMap;

    @Override
    public void initializeData() {
        final Map<com.zalvotor.model.dto.org.Appendable.Type, AppendableVM<?>> avmMap = new HashMap<>();
        appendableVMMap = FXCollections.observableMap(avmMap);

        // A null tree item is ignored, so clearing the tree selection keeps the last deliverable
        // short code in the form.
        selectedDeliverableTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                this.deliverableShortCode.set(newValue.getValue().getShortCode());
            }
        });

        this.selectedBundle.addListener((observable, old, newValue) -> {
            if (newValue != null) {
                this.shortCode.set(newValue.getShortCode());
                this.title.set(newValue.getTitle());
                this.techCode.set(newValue.getTechCode());
                this.externalCode.set(newValue.getExternalCode());
                this.inheritParentActionOn.set(newValue.isInheritParentActionOn());
                this.disabled.set(newValue.isDisabled());
                this.favorite.set(newValue.isFavorite());
                this.selectedMeasurementUnit.set(this.getMeasurementUnit(newValue.getMeasurementUnitId()));
                this.singleUnitValue.set(newValue.getSingleUnitValue());

                // The deliverable is found by the bundle's deliverable id. If the registry has
                // none, the short code keeps whatever the tree item or the previous bundle left
                // there.
                this.selectedDeliverable.set(org().getDeliverableRegistry().get(newValue.getDeliverableId()));
                if (this.selectedDeliverable.isNotNull().get()) {
                    this.deliverableShortCode.set(this.selectedDeliverable.get().getShortCode());
                }
            } else {
                this.clearFormData();
            }
        });

        // Each filter property holds a predicate that is rebuilt whenever its input changes. With
        // no deliverable selected this one accepts every bundle; otherwise it keeps only bundles
        // whose deliverable id equals the selected item's id.
        final ObjectProperty<Predicate<Bundle>> deliverableFilter = new SimpleObjectProperty<>();
        deliverableFilter.bind(Bindings.createObjectBinding(
                () -> value -> selectedDeliverableTreeItem.get() == null || value.getDeliverableId().equals(selectedDeliverableTreeItem.get().getValue().getId()),
                selectedDeliverableTreeItem
        ));
        final ObjectProperty<Predicate<Bundle>> memberFilter = new SimpleObjectProperty<>();
        // Listening on the list itself makes the binding recompute on each change of the member
        // selection. With members for users 7 and 9 selected, a bundle created by user 9 passes
        // and one created by user 4 does not.
        memberFilter.bind(Bindings.createObjectBinding(
                () -> value -> selectedMemberList.isEmpty() || selectedMemberList.stream().mapToLong(tt -> tt.getValue().getUserId()).anyMatch(tt -> tt == value.getCreatedBy()),
                selectedMemberList
        ));
        final ObjectProperty<Predicate<Bundle>> searchFilter = new SimpleObjectProperty<>();
        // Case-insensitive substring match on the bundle name: searching "BOX" keeps a bundle
        // named "Gift box". A null or blank search accepts all bundles.
        searchFilter.bind(Bindings.createObjectBinding(
                () -> bundle -> search.isNull().get() || search.get().isBlank() || bundle.name().toLowerCase().contains(search.get().toLowerCase()),
                search
        ));
        final ObjectProperty<Predicate<Bundle>> techCodeFilter = new SimpleObjectProperty<>();
        // Unlike the name search, this needs an exact, case-sensitive match of the whole tech
        // code, so "#5" does not match "#50".
        techCodeFilter.bind(Bindings.createObjectBinding(
                () -> bundle -> techCodeSearch.isNull().get() || techCodeSearch.get().isBlank() || techCodeSearch.get().equals(bundle.getTechCode()),
                techCodeSearch
        ));
        final ObjectProperty<Predicate<Bundle>> orgFilter = new SimpleObjectProperty<>();
        // Opposite default to the other filters: with no organization selected no bundle passes,
        // so the list is empty until one is chosen.
        orgFilter.bind(Bindings.createObjectBinding(
                () -> bundle -> org().selectedOrganizationProperty().isNotNull().get() && bundle.belongsTo(org().selectedOrganizationProperty().get()),
                org().selectedOrganizationProperty()
        ));

        // A bundle stays in the list only if all five predicates accept it. The combined predicate
        // is rebuilt, and the list refiltered, when any single filter property changes.
        filterableBundleList.predicateProperty().bind(Bindings.createObjectBinding(() -> orgFilter.get().and(deliverableFilter.get()).and(memberFilter.get()).and(searchFilter.get()).and(techCodeFilter.get()),
                orgFilter, deliverableFilter, memberFilter, searchFilter, techCodeFilter));

        // Each invalidation of the parameter mapping list rebuilds the whole mapping, so the
        // mapping follows both additions and removals.
        parameter().getDeliverableTypeMappingList().addListener(new InvalidationListener() {
            @Override
            public void invalidated(final Observable observable) {
                createDeliverableTypeMapping();
            }
        });
    }

    /**
     * Returns before clearing when no workspace is set, which keeps the previous mapping.
     * Otherwise every type first gets an empty set, so a lookup by any type yields a set rather
     * than null. Each mapping row then adds its deliverable type id to its type's set, and repeats
     * collapse.
     */
    private void createDeliverableTypeMapping() {
        if (workspaceId.isNull().get()) return;
        deliverableTypeMapping.clear();
        for (final com.zalvotor.model.dto.org.Appendable.Type t : com.zalvotor.model.dto.org.Appendable.Type.values()) {
            deliverableTypeMapping.put(t, new HashSet<>());
        }
        parameter().getDeliverableTypeMappingList().forEach(item -> {
            final com.zalvotor.model.dto.org.Appendable.Type type = com.zalvotor.model.dto.org.Appendable.Type.reverse(item.getAppendableTypeId());
            deliverableTypeMapping.get(type).add(item.getDeliverableTypeId());
        });
    }

    /**
     * Numbers the new bundle after those of the selected organization already in the list, so with
     * four such bundles it returns "#5". An organization must be selected.
     */
    private String generateTechCode() {
        final Long organizationId = org().selectedOrganizationProperty().get().getOrganizationId();
        return "#" + (getDataList().stream().filter(t -> t.getOrganizationId().equals(organizationId)).count() + 1);
    }

    /**
     * Hands out the live map, so callers see later rebuilds and any change they make to it.
     */
    Map<com.zalvotor.model.dto.org.Appendable.Type, Set<String>> getDeliverableTypeMapping() {
        return deliverableTypeMapping;
    }

    /**
     * The filter view must hold items of the kind named by type, because the casts are unchecked;
     * other types are ignored. For members, bindContent mirrors the whole selection into
     * selectedMemberList for the member filter, while the status report gets only the single
     * selected item's value, or null. Once bound, these properties can no longer be set directly.
     */
    void bindFilterViewItem(final TreeFilterView<?> filterView, final DTOType type) {
        // The status report part, when the workspace has one, takes the member and status picked
        // in the filters.
        final StatusReportVM statusReportVM = (StatusReportVM) appendableVMMap.get(com.zalvotor.model.dto.org.Appendable.Type.STATUS_REPORT);
        if (type == DTOType.MEMBER) {
            Bindings.bindContent(selectedMemberList, ((TreeFilterView<Member>) filterView).getTreeView().getSelectionModel().getSelectedItems());
            if (statusReportVM != null) {
                final ReadOnlyObjectProperty<TreeItem<Member>> member = ((TreeFilterView<Member>) filterView).getTreeView().getSelectionModel().selectedItemProperty();
                statusReportVM.selectedMemberProperty().bind(Bindings.createObjectBinding(() -> member.get() == null ? null : member.get().getValue(), member));
            }
        } else if (type == DTOType.STATUS_TYPE && statusReportVM != null) {
            statusReportVM.selectedStatusTypeProperty().bind(((TreeFilterView<StatusType>) filterView).getTreeView().getSelectionModel().selectedItemProperty());
        }
    }

    @Override
    public ObservableList<Bundle> getDataList() {
        return org().getBundleList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.BUNDLE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Bundle getSelectedItem() {
        return selectedBundle.get();
    }

    /**
     * Writes the form onto the selected bundle in place and returns it, or returns null when
     * nothing is selected. The measurement unit id is replaced only when a unit is chosen, so
     * clearing the unit keeps the old id; the deliverable is never changed here.
     */
    @Override
    public Bundle updateAndGetSelectedItem() {
        if (selectedBundle.isNotNull().get()) {
            selectedBundle.get().setShortCode(shortCode.get());
            selectedBundle.get().setTitle(title.get());
            selectedBundle.get().setTechCode(techCode.get());
            selectedBundle.get().setExternalCode(externalCode.get());
            selectedBundle.get().setInheritParentActionOn(inheritParentActionOn.get());
            selectedBundle.get().setDisabled(disabled.get());
            selectedBundle.get().setFavorite(favorite.get());
            if (selectedMeasurementUnit.isNotNull().get()) {
                selectedBundle.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
            }
            selectedBundle.get().setSingleUnitValue(singleUnitValue.get());
        }
        return selectedBundle.get();
    }

    @Override
    public void create(final Callback<Bundle> callback) {
        final Bundle type = new Bundle();
        // create needs a deliverable tree item and a measurement unit selected, since both are
        // dereferenced. The organization comes from the deliverable, not from the organization
        // selection.
        type.setOrganizationId(selectedDeliverableTreeItem.get().getValue().getOrganizationId());
        type.setShortCode(shortCode.get());
        // An empty or null title falls back to the deliverable's title, and an empty tech code
        // falls back to a generated one.
        if (title.isNotEmpty().get()) {
            type.setTitle(title.get());
        } else {
            type.setTitle(selectedDeliverableTreeItem.get().getValue().getTitle());
        }
        if (techCode.isNotEmpty().get()) {
            type.setTechCode(techCode.get());
        } else {
            type.setTechCode(generateTechCode());
        }
        type.setExternalCode(externalCode.get());
        type.setInheritParentActionOn(inheritParentActionOn.get());
        type.setDisabled(disabled.get());
        type.setFavorite(favorite.get());
        type.setDeliverableId(selectedDeliverableTreeItem.get().getValue().getId());
        type.setMeasurementUnitId(selectedMeasurementUnit.get().getId());
        type.setSingleUnitValue(singleUnitValue.get());
        // The callback is handed to network().create unchanged; no result is handled here.
        network().create(type, this.getTag(), callback);
    }

    /**
     * Resets every form field, except that the deliverable short code falls back to the selected
     * tree item, so a blank form still shows the deliverable a new bundle would go under.
     */
    @Override
    public void clearFormData() {
        this.shortCode.set("");
        this.title.set("");
        this.techCode.set("");
        this.externalCode.set("");
        this.singleUnitValue.set(null);
        this.disabled.set(false);
        this.favorite.set(false);
        this.inheritParentActionOn.set(false);
        this.selectedMeasurementUnit.set(null);
        this.selectedDeliverable.set(null);
        if (selectedDeliverableTreeItem.isNull().get()) {
            this.deliverableShortCode.set(null);
        } else {
            this.deliverableShortCode.set(selectedDeliverableTreeItem.get().getValue().getShortCode());
        }
    }

    @Override
    public void onItemUpdated(final Bundle dto, final PeerMessage message) {
        // This handler and onItemDeleted both ignore the changed bundle and the message and save
        // the entire list again. runLater defers reading and converting the list to the FX thread.
        Platform.runLater(() -> storage().getBundleDAO().saveAll(getDataList().stream().map(BundleEntity::new).toList()));
    }

    @Override
    public void onItemDeleted(final Bundle dto, final PeerMessage message) {
        Platform.runLater(() -> storage().getBundleDAO().saveAll(getDataList().stream().map(BundleEntity::new).toList()));
    }

    public StringProperty workspaceIdProperty() {
        return workspaceId;
    }

    public StringProperty searchProperty() {
        return search;
    }

    public StringProperty techCodeSearchProperty() {
        return techCodeSearch;
    }

    public StringProperty deliverableShortCodeProperty() {
        return deliverableShortCode;
    }

    public StringProperty shortCodeProperty() {
        return shortCode;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public StringProperty techCodeProperty() {
        return techCode;
    }

    public StringProperty externalCodeProperty() {
        return externalCode;
    }

    public BooleanProperty inheritParentActionOnProperty() {
        return inheritParentActionOn;
    }

    public BooleanProperty disabledProperty() {
        return disabled;
    }

    public BooleanProperty favoriteProperty() {
        return favorite;
    }

    public ObjectProperty<Bundle> selectedBundleProperty() {
        return selectedBundle;
    }

    public ObjectProperty<Deliverable> selectedDeliverableProperty() {
        return selectedDeliverable;
    }

    public ObjectProperty<TreeItem<Deliverable>> selectedDeliverableTreeItemProperty() {
        return selectedDeliverableTreeItem;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

    public ObjectProperty<Double> singleUnitValueProperty() {
        return singleUnitValue;
    }

    public FilteredList<Bundle> getFilterableBundleList() {
        return filterableBundleList;
    }

    public ObservableList<TreeItem<Member>> getSelectedMemberList() {
        return selectedMemberList;
    }

    public ObservableMap<com.zalvotor.model.dto.org.Appendable.Type, AppendableVM<?>> getAppendableVMMap() {
        return appendableVMMap;
    }

    /**
     * Delegates the lookup to the parameter source; the bundle listener uses it to turn a bundle's
     * measurement unit id into the selected unit.
     */
    public MeasurementUnit getMeasurementUnit(final String id) {
        return parameter().getMeasurementUnit(id);
    }

    public ObservableList<MeasurementUnit> getUnitList() {
        return parameter().getUnitList();
    }

    /**
     * Rebuilds the deliverable type mapping; it does nothing while workspaceId is null, so the
     * workspace must be set first.
     */
    public void refresh() {
        createDeliverableTypeMapping();
    }
}
