package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Rating;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

/**
 * Rating structure detail item
 */
public class RatingVM implements ViewModel, DTOTreeVM<Rating> {

	private final StringProperty parentId = new SimpleStringProperty();
	private final StringProperty ratingCode = new SimpleStringProperty();
	private final StringProperty ratingName = new SimpleStringProperty();
	private final StringProperty ratingPoints = new SimpleStringProperty();

	private final ObjectProperty<TreeItem<Rating>> selectedTreeItem = new SimpleObjectProperty<>();

	public StringProperty parentIdProperty() {
		return parentId;
	}

	public StringProperty ratingCodeProperty() {
		return ratingCode;
	}

	public StringProperty ratingNameProperty() {
		return ratingName;
	}

	public StringProperty ratingPointsProperty() {
		return ratingPoints;
	}

	public ObjectProperty<TreeItem<Rating>> selectedTreeItemProperty() {
		return selectedTreeItem;
	}

	/**
	 * Initialize form listeners
	 */
	@Override
	public void initializeData() {

		// Only non-null selections fill the form; clearing the selection leaves the old values in
		// the fields until clearFormData runs.
		selectedTreeItem.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				// A root-level rating has no parent, so the field shows an empty string rather
				// than "null".
				if (newValue.getValue().getParentId() != null) {
					parentId.setValue(newValue.getValue().getParentId());
				} else {
					parentId.setValue("");
				}

				ratingCode.setValue(newValue.getValue().getName());
				ratingName.setValue(newValue.getValue().getDescription());
				// Throws a NullPointerException if a selected rating has no points value.
				ratingPoints.setValue(newValue.getValue().getPoints().toString());

			}
		});
	}

	@Override
	public TreeItemRegistry<Rating> getDataRegistry() {
		return parameter().getRatingRegistry();
	}

	@Override
	public DTOType getModelType() {
		return DTOType.RATING;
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
	public Rating getSelectedItem() {
		// Throws a NullPointerException when nothing is selected; the view disables update and
		// delete in that case.
		return selectedTreeItem.getValue().getValue();
	}

	/**
	 * Update first selected DTO item from form data and return item
	 *
	 * @return 1st selected DTO object
	 */
	@Override
	public Rating updateAndGetSelectedItem() {
		if (selectedTreeItem.isNotNull().get()) {
			// An empty parent field leaves the stored parent unchanged, so a parent can never be
			// removed through this form.
			if (parentId.isNotEmpty().get()) {
				selectedTreeItem.getValue().getValue().setParentId(parentId.getValue());
			}
			selectedTreeItem.getValue().getValue().setName(ratingCode.getValue());
			selectedTreeItem.getValue().getValue().setDescription(ratingName.getValue());
			// An empty points field leaves the stored points unchanged; Integer.parseInt throws
			// NumberFormatException on non-numeric text such as "12a".
			if (ratingPoints.isNotEmpty().get()) {
				selectedTreeItem.getValue().getValue().setPoints(Integer.parseInt(ratingPoints.getValue()));
			}
		}
		// Outside the null check, so with no selection this line still throws a
		// NullPointerException.
		return selectedTreeItem.getValue().getValue();
	}

	/**
	 * Create a new item
	 */
	@Override
	public void create(Callback<Rating> callback) {

		Rating type = new Rating();
		if (selectedTreeItem.isNotNull().get()) {
			// The new rating becomes a child of the selected item, which is not a sibling; with
			// nothing selected it is created at root level.
			type.setParentId(selectedTreeItem.getValue().getValue().getId());
		}
		type.setName(ratingCode.getValue());
		type.setDescription(ratingName.getValue());
		// The create button only checks code and name; empty points text gives 0 points, as
		// a rating cannot be sent without points.
		type.setPoints(ratingPoints.isNotEmpty().get() ? Integer.parseInt(ratingPoints.getValue()) : 0);

		network().create(type, getTag(), callback);
		// The form is cleared right after the request is sent, not when the callback completes.
		clearFormData();
	}

	@Override
	public void clearFormData() {
		parentId.setValue("");
		ratingCode.setValue("");
		ratingName.setValue("");
		ratingPoints.setValue("");
	}
}
