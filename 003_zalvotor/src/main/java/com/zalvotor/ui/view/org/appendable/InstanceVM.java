/*
 * Holds the form state for instance rows: serial number, warranty period, expiration date, note
 * and the linked warehouse-out, plus a search string. Selecting a list item copies its values into
 * these properties. create builds a new Instance from them under the selected bundle, and
 * updateAndGetSelectedItem writes them back into the selected row. initializeData also installs a
 * predicate on a FilteredList over the organization's instance list, so the visible rows follow
 * the selected bundle and search text whenever either changes.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

/**
 * Viewmodel for <code>Instances</code>.
 */
public class InstanceVM extends AppendableVM<Instance>
													     implements ViewModel {
	private final StringProperty search = new SimpleStringProperty();
	private final StringProperty serialNumber = new SimpleStringProperty();
	private final StringProperty note = new SimpleStringProperty();
	private final ObjectProperty<LocalDate> expiration = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> warrantyPeriod = new SimpleObjectProperty<>();
	private final ObjectProperty<WarehouseOut> selectedWHO = new SimpleObjectProperty<>();
	/**
	 * A live view over getDataList, so rows added to or removed from that list appear here too.
	 * Its predicate stays unset, which shows every row, until initializeData binds one.
	 */
	private final FilteredList<Instance> filterableInstanceList = new FilteredList<>(getDataList());

	@Override
	public void initializeData() {
		// Copies the selected row into the form. When the selection clears, the old values stay,
		// and a row with no expiration clears the date.
		selectedListItem.addListener((observable, old, newValue) -> {
			if (newValue != null) {
				serialNumber.set(newValue.getSerialNumber());
				warrantyPeriod.set(newValue.getWarrantyPeriod());
				if (newValue.getExpiration() != null) {
					// The stored Instant becomes a calendar date in the system time zone, dropping
					// the time of day.
					var d = LocalDate.ofInstant(newValue.getExpiration(), ZoneId.systemDefault());
					expiration.set(d);
				} else {
					expiration.set(null);
				}
				note.set(newValue.getNote());
				// Resolves the warehouse-out from the row's id through getWarehouseOut.
				selectedWHO.set(getWarehouseOut(newValue.getWhoId()));
			}
		});

		// Rebuilt whenever selectedBundle changes. It accepts an instance only if a bundle is
		// selected, the instance's bundle id equals that bundle's id, and hasSame holds for the
		// bundle's organization id.
		ObjectProperty<Predicate<Instance>> bundleFilter = new SimpleObjectProperty<>();
		bundleFilter.bind(Bindings.createObjectBinding(() ->
						(instance ->
								     selectedBundle.isNotNull().get()
										 && instance.getBundleId().equals(selectedBundle.get().getId())
										 && instance.hasSame(selectedBundle.get().getOrganizationId())),
									       selectedBundle)
		);
		// Rebuilt when selectedBundle or search changes. With no bundle nothing passes, and a null
		// or blank search lets every row through. Otherwise only an exact serial-number match
		// passes, e.g. search "A12" keeps "A12" but not "a12" or "A123".
		ObjectProperty<Predicate<Instance>> searchFilter = new SimpleObjectProperty<>();
		searchFilter.bind(Bindings.createObjectBinding(() ->
						(instance ->
								     selectedBundle.isNotNull().get()
										 && (search.isNull().get() || search.get().isBlank()
										         || instance.getSerialNumber().equals(search.get()))),
									       selectedBundle, search)
		);
		// Combines both predicates with and. Because the binding depends on both properties, the
		// FilteredList re-filters when either predicate is replaced.
		filterableInstanceList.predicateProperty().bind(
				Bindings.createObjectBinding(() -> bundleFilter.get().and(searchFilter.get()),
									    bundleFilter, searchFilter)
		);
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

	/**
	 * Writes the form values into the selected row object itself and returns it, or returns null
	 * when nothing is selected. A cleared date leaves the row's existing expiration as it was; a
	 * set date becomes midnight of that day in the system time zone.
	 */
	@Override
	public Instance updateAndGetSelectedItem() {
		if (selectedListItem.isNotNull().get()) {
			selectedListItem.get().setSerialNumber(serialNumber.get());
			selectedListItem.get().setWarrantyPeriod(warrantyPeriod.get());
			if (expiration.isNotNull().get()) {
				selectedListItem.get().setExpiration(expiration.get().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
			}
			selectedListItem.get().setNote(note.get());
		}
		return selectedListItem.get();
	}

	@Override
	public void create(Callback<Instance> callback) {
		// Reads the selected bundle's id without a null check, so a bundle must be selected; the
		// view's create binding demands one.
		var type = new Instance();
		type.setBundleId(selectedBundle.get().getId());
		type.setSerialNumber(serialNumber.get());
		type.setWarrantyPeriod(warrantyPeriod.get());
		if (expiration.isNotNull().get()) {
			type.setExpiration(expiration.get().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
		}
		type.setNote(note.get());
		network().create(type, getTag(), callback);
		// The form is cleared right after the network().create call returns.
		clearFormData();
	}

	@Override
	public void clearFormData() {
		serialNumber.set(null);
		// The warranty period resets to 0, not null.
		warrantyPeriod.set(0);
		expiration.set(null);
		note.set(null);
		selectedWHO.set(null);
	}

	public StringProperty searchProperty() { return search; }

	public StringProperty serialNumberProperty() {
		return serialNumber;
	}

	public StringProperty noteProperty() {
		return note;
	}

	public ObjectProperty<LocalDate> expirationProperty() { return expiration; }

	public ObjectProperty<Integer> warrantyPeriodProperty() {
		return warrantyPeriod;
	}

	public ObjectProperty<WarehouseOut> selectedWHOProperty() { return selectedWHO; }

	public FilteredList<Instance> getFilterableInstanceList() {
		return filterableInstanceList;
	}
}
