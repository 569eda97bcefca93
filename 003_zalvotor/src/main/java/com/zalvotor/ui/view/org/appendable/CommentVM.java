/*
 * Keeps the edit state for comments attached to the selected bundle. When the selected list item
 * changes, its description is copied into selectedDescription for display. The text the view
 * writes into modifiedDescription is what create and update send. create builds a new comment from
 * the selected bundle and that text, hands it to the network layer with the ORG tag, and then
 * empties the form.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Comment;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CommentVM extends AppendableVM<Comment>
        implements ViewModel, ModuleApi {

    private final StringProperty selectedDescription = new SimpleStringProperty();
    private final StringProperty modifiedDescription = new SimpleStringProperty();

    public StringProperty selectedDescriptionProperty() {
        return selectedDescription;
    }

    public StringProperty modifiedDescriptionProperty() {
        return modifiedDescription;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Clearing the selection leaves the last description in place; only a non-null item
        // overwrites it.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                selectedDescription.setValue(newValue.getDescription());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COMMENT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Comment updateAndGetSelectedItem() {
        // With nothing selected, nothing is changed and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setDescription(modifiedDescription.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<Comment> callback) {
        Comment comment = new Comment();
        comment.setBundleId(selectedBundle.getValue().getId());
        comment.setDescription(modifiedDescription.getValue());
        comment.setMemberId("");

        network().create(comment, getTag(), callback);
        // The form is emptied as soon as network().create returns, without waiting for the
        // callback.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        modifiedDescription.setValue("");
    }

}
