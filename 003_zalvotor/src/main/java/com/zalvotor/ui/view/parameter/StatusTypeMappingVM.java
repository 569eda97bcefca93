/*
 * Holds the form state for mapping one status type to another: the chosen from and to status
 * types, their names for display, and the mapping selected in the list. Listeners added in
 * initializeData copy each chosen type's name into its name property, or an empty string when the
 * type is cleared, and the view gates creation on those names. create sends a new mapping built
 * from the two types' ids, while updateAndGetSelectedItem writes those ids into the selected
 * mapping.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.parameter.StatusTypeMapping;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class StatusTypeMappingVM implements ViewModel, DTOListVM<StatusTypeMapping> {

	/**
	 * Set from the status objects by the listeners below; empty text means no type is chosen on
	 * that side.
	 */
	private final StringProperty fromStatusName = new SimpleStringProperty();
	private final StringProperty toStatusName = new SimpleStringProperty();

	private final ObjectProperty<StatusType> fromStatusObject = new SimpleObjectProperty<>();
	private final ObjectProperty<StatusType> toStatusObject = new SimpleObjectProperty<>();

	/**
	 * Bound by the view to the mapping table's selection.
	 */
	private final ObjectProperty<StatusTypeMapping> selectedListItem = new SimpleObjectProperty<>();

	public ObjectProperty<StatusType> fromStatusObjectProperty() {
		return fromStatusObject;
	}

	public ObjectProperty<StatusType> toStatusObjectProperty() {
		return toStatusObject;
	}

	public StringProperty fromStatusNameProperty() {
		return fromStatusName;
	}

	public StringProperty toStatusNameProperty() {
		return toStatusName;
	}

	public ObjectProperty<StatusTypeMapping> selectedListItemProperty() {
		return selectedListItem;
	}

	/**
	 * Initialize form listeners
	 */
	@Override
	public void initializeData() {

		fromStatusObject.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				fromStatusName.setValue(newValue.getName());
			} else {
				fromStatusName.setValue("");
			}
		});

		toStatusObject.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				toStatusName.setValue(newValue.getName());
			} else {
				toStatusName.setValue("");
			}
		});
	}

	@Override
	public ObservableList<StatusTypeMapping> getDataList() {
		return parameter().getStatusTypeMappingList();
	}

	@Override
	public DTOType getModelType() {
		return DTOType.STATUS_TYPE_MAPPING;
	}

	@Override
	public SignalingType.Tag getTag() {
		return SignalingType.Tag.PARAMETER;
	}

	/**
	 * Returned selected DTO item from form data
	 *
	 * @return selected DTO object
	 */
	@Override
	public StatusTypeMapping getSelectedItem() {
		return selectedListItem.getValue();
	}

	/**
	 * Update first selected DTO item from form data and return item
	 *
	 * @return 1st selected DTO object
	 */
	@Override
	public StatusTypeMapping updateAndGetSelectedItem() {
		// A missing from or to type leaves that id of the mapping unchanged; for example, with a
		// single status row picked, to is null and only the from id is replaced.
		if (fromStatusObjectProperty().isNotNull().get()) {
			selectedListItem.getValue().setFromStatusId(fromStatusObject.getValue().getId());
		}
		if (toStatusObjectProperty().isNotNull().get()) {
			selectedListItem.getValue().setToStatusId(toStatusObject.getValue().getId());
		}
		return selectedListItem.getValue();
	}

	@Override
	public void create(Callback<StatusTypeMapping> callback) {

		StatusTypeMapping type = new StatusTypeMapping();
		// Both types must be set here; the view enables create only when both names are non-empty,
		// and the listeners produce a non-empty name only for a non-null type.
		type.setFromStatusId(fromStatusObject.getValue().getId());
		type.setToStatusId(toStatusObject.getValue().getId());

		network().create(type, getTag(), callback);
		clearFormData();
	}

	@Override
	public void clearFormData() {
		// Setting null fires the listeners, which empty both names and so disable create again.
		fromStatusObject.setValue(null);
		toStatusObject.setValue(null);
	}

	public TreeItemRegistry<StatusType> getStatusTypeRegistry() {
		return parameter().getStatusTypeRegistry();
	}
}
