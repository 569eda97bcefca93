/*
 * Keeps the state for pictures attached to a bundle: the stored content id, its timestamp, the
 * thumbnail flag, and a read-only switch the view uses to hide its detail area. Picture records
 * are created with the ORG tag. The image content itself is uploaded to and deleted from storage
 * with the CMS tag. Each picture therefore involves two separate network calls, one for the
 * content and one for the record.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.model.dto.org.appendable.Picture;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PictureVM extends AppendableVM<Picture> implements ViewModel {

    private final StringProperty contentId;
    private final LongProperty timestamp;
    private final BooleanProperty thumbnail;
    private final BooleanProperty readOnly;

    public PictureVM() {
        this.contentId = new SimpleStringProperty();
        this.timestamp = new SimpleLongProperty();
        this.thumbnail = new SimpleBooleanProperty();
        // readOnly starts false, so the view's upload details stay visible until something sets it
        // to true.
        this.readOnly = new SimpleBooleanProperty(false);
    }

    @Override
    public void initializeData() {
        super.initializeData();
        // Copies the chosen picture into the properties. A null selection is skipped and leaves
        // the last values in place.
        selectedListItem.addListener((observable, old, picture) -> {
            if(picture != null) {
                contentId.set(picture.getContentId());
                timestamp.set(picture.getTimestamp());
                thumbnail.set(picture.isThumbnail());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PICTURE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Picture updateAndGetSelectedItem() {
        // Pictures are not edited through a form, so the selection is returned unchanged.
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Picture> callback) {
        Picture type = new Picture();
        type.setBundleId(selectedBundle.get().getId());

        // contentId and timestamp are filled by PictureView's upload callback just before
        // creation, not typed by the user.
        type.setContentId(contentId.get());
        type.setTimestamp(timestamp.get());
        type.setThumbnail(thumbnail.get());

        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Only the thumbnail flag is reset. contentId and timestamp are overwritten by the next
        // successful upload.
        thumbnail.set(false);
    }

    void uploadFileContent(FileContent fileContent, Callback<FileContent> callback) {
        network().upload(fileContent, SignalingType.Tag.CMS, callback);
    }

    void deleteFileContent(FileContent fileContent, Callback<FileContent> callback) {
        network().delete(fileContent, SignalingType.Tag.CMS, callback);
    }

    public StringProperty contentIdProperty() {
        return contentId;
    }

    public LongProperty timestampProperty() {
        return timestamp;
    }

    public BooleanProperty thumbnailProperty() {
        return thumbnail;
    }

    public BooleanProperty readOnlyProperty() {
        return readOnly;
    }

}
