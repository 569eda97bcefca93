/*
 * Manages a bundle's pictures through a two-step flow. For upload, the create button opens a file
 * chooser, and the chosen image is checked and copied under the app home's uploads folder with a
 * generated name. It is then sent to content storage. When storage returns the FileContent, its id
 * and time go into PictureVM and the inherited create() is called. Deletion runs the other way
 * round: after confirmation the stored content is removed first, and only its success callback
 * deletes the record. A processing flag marks each network call from the moment its callback is
 * built until it answers.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.cms.Content;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.Picture;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.component.cell.CachedImageTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import org.kordamp.ikonli.javafx.FontIcon;

public class PictureView extends AppendableView<Picture> implements FxmlView<PictureVM> {

    /**
     * The size check uses strict greater-than, so a file of exactly 1,048,576 bytes is accepted.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024; // 1 MB

    @FXML
    private ToolBar toolBar;
    @FXML
    private CheckBox thumbnail;
    @FXML
    private Label fileName;
    @FXML
    private VBox detailBox;
    @FXML
    private TableView<Picture> appendableTable;
    @InjectViewModel
    private PictureVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-upload");

        createButton().setGraphic(icon);
        createButton().setOnAction(event -> handleFileUpload());
        // Upload is blocked without a bundle, while a row is selected, or once the list holds more
        // than two items. With three pictures, size 3 > 2 disables the button, so at most three
        // are added this way.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedListItemProperty().isNotNull())
                .or(Bindings.size(viewModel.getDataList())
                        .greaterThan(2))
        );

        // Tying managed to visible makes the hidden update button give up its toolbar space.
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false); //update not used here

        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        // Delete goes through deleteFileContent, so the stored image is removed before the record.
        deleteButton().setOnAction(event -> deleteFileContent());

        thumbnail.selectedProperty().bindBidirectional(viewModel.thumbnailProperty());

        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        detailBox.managedProperty().bind(detailBox.visibleProperty());
        // When readOnly is true, the detail box is hidden and, being unmanaged, takes no layout
        // space.
        detailBox.visibleProperty().bind(viewModel.readOnlyProperty().not());


        initTable();
        viewModel.initializeData();
    }

    private void initTable(){
        String id = MvvmFX.i18n("PictureView.picture");
        TableColumn<Picture, String> col1 = new TableColumn<>(id);
        col1.setMinWidth(210);
        col1.setCellValueFactory(
                new PropertyValueFactory<>("contentId")
        );
        // The column's value is the content id, which CachedImageTableCell receives for display.
        col1.setCellFactory(column -> new CachedImageTableCell());

        String thumbnail = MvvmFX.i18n("PictureView.thumbnail");
        TableColumn<Picture, Boolean> col2 = new TableColumn<>(thumbnail);
        col2.setMinWidth(90);
        col2.setCellValueFactory(
                new PropertyValueFactory<>("thumbnail")
        );

        String memberCN = MvvmFX.i18n("PictureView.member");
        TableColumn<Picture, String> col3 = new TableColumn<>(memberCN);
        col3.setMinWidth(120);
        col3.setCellValueFactory(
                param -> {
                    if(param.getValue() != null) {
                        // Shows the first name of the member matching the createdBy user. With no
                        // match, the cell stays empty.
                        Member member = viewModel.org().getMemberForUser(param.getValue().getCreatedBy());
                        if(member != null) {
                            return new ReadOnlyObjectWrapper<>(member.getFirstName());
                        }
                    }
                    return null;
                }
        );

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<Picture, String> col4 = new TableColumn<>(createdAt);
        col4.setMinWidth(150);
        col4.setCellValueFactory(
                param -> {
                    if(param.getValue() != null) {
                        return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
                    }
                    return null;
                }
        );

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);
        appendableTable.getColumns().add(col4);

        appendableTable.setItems(viewModel.getDataList());
    }

    private void handleFileUpload() {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select an image file");

        // Set the extension filter to restrict file selection to specific types
        FileChooser.ExtensionFilter imageFilter =
                new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.png");
        fileChooser.getExtensionFilters().add(imageFilter);

        fileChooser.setSelectedExtensionFilter(imageFilter);

        File file = fileChooser.showOpenDialog(getOwner());

        // A null file means the dialog closed without a choice, so nothing happens. A chosen file
        // that fails the check gets an alert.
        if (file != null && isValidImageFile(file)) {
            processSelectedFile(file);
        } else if(file != null) {
            AlertUtil.alertInvalidImageFile(file.getName(), getOwner());
        }
    }

    private boolean isValidImageFile(File file) {
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        // The extension test ignores case, so photo.JPG passes. processSelectedFile, however,
        // keeps the original case in the stored suffix.
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ||
                fileName.endsWith(".png");
    }

    private void processSelectedFile(File file) {
        try {
            // Validate file size
            if (file.length() > MAX_FILE_SIZE) {
                AlertUtil.alertInvalidFileSize("1MB", getOwner());
                return;
            }

            fileName.setText(file.getName());

            // Generate a unique filename for storage
            int index = file.getName().lastIndexOf(".");
            // A dot at index 0 counts as no extension. For ".png" the type is empty and the name
            // becomes "png".
            String type = index > 0 ? file.getName().substring(index) : "";
            String name = index > 0 ? file.getName().substring(0, index) : file.getName();
            // For example, "My Photo-1.PNG" has its last dot at 10, giving type ".PNG" and name
            // "My Photo-1". This line reduces the name to "MyPhoto1", since only letters and
            // digits survive. Names longer than 24 characters are then cut.
            name = name.replaceAll("[^\\p{IsAlphabetic}\\p{IsDigit}]", "");
            if(name.length() > 24) {
                name = name.substring(0, 24);
            }

            // The formatted current time is appended to the stored name, so repeated uploads of
            // the same file get separate copies. REPLACE_EXISTING overwrites any remaining clash.
            String time = ZonedDateTime.now().format(TimeUtil.DATE_TIME_FILE_SUFFIX);
            Path uploads = viewModel.context().getAppHome().resolve("uploads");
            Files.createDirectories(uploads);
            File webPImage = uploads.resolve(name + time + type).toFile();

            // Copy the file to the target location
            Files.copy(file.toPath(), webPImage.toPath(), StandardCopyOption.REPLACE_EXISTING);

            FileContent imageContent = new FileContent(webPImage);
            // The file name sent to storage is the cleaned name plus extension, without the time
            // suffix, e.g. "MyPhoto1.PNG".
            imageContent.setFileName(name + type);
            imageContent.setContentType(Content.ContentType.IMAGE);

            // The callback, which sets processing to true, is built before the upload starts.
            viewModel.uploadFileContent(imageContent, createUploadCallback());

        } catch (Exception e) {
            // A failure while creating the folder, copying or starting the upload is reported as
            // an alert carrying the exception message.
            AlertUtil.alertErrorOnFileUpload(e.getMessage(), getOwner());
        }
    }

    private void deleteFileContent() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmation");
        alert.setHeaderText("Delete selected table item");
        alert.setContentText("Do you really want to delete this item?");

        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getOwner());

        // cancel if no is chosen
        alert.showAndWait()
                .filter(buttonType -> buttonType == ButtonType.OK)
                .ifPresent(buttonType -> {

                    // The selection is read after the dialog closes. If it is empty by then,
                    // nothing is sent.
                    Picture picture = viewModel.selectedListItemProperty().get();

                    if(picture != null) {
                        FileContent content = new FileContent();
                        // Only the content id identifies what to delete. The file name is filled
                        // with a fixed value.
                        content.setId(picture.getContentId());
                        content.setFileName("tmp");

                        viewModel.deleteFileContent(content, createDeleteCallback());
                    }
                });
    }

    private Callback<FileContent> createUploadCallback() {
        try {
            // Processing is set before the callback is returned, and both onSuccess and onError
            // clear it.
            uiModule().processingProperty().set(true);
            return new Callback<FileContent>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    FileContent content = (FileContent) message.dtoMap().get(DTOType.FILE_CONTENT);
                    // All UI and view model changes are posted with Platform.runLater, so they run
                    // on the JavaFX application thread.
                    Platform.runLater(() -> {
                        uiModule().processingProperty().set(false);
                        // If the reply holds no FileContent, processing ends without a record
                        // being created or an error being shown.
                        if(content != null) {
                            // PictureVM.create reads contentId and timestamp into the new Picture,
                            // so both are set before create() is called.
                            viewModel.contentIdProperty().set(content.getId());
                            viewModel.timestampProperty().set(content.getCreatedAt());
                            PictureView.this.create();
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> {
                        uiModule().processingProperty().set(false);
                        AlertUtil.alertErrorOnCreateItem(message, getOwner());
                    });
                }
            };
        } catch (Exception e) {
            // If setting processing fails, the trace is printed and the method returns null
            // instead of a callback.
            e.printStackTrace();
        }
        return null;
    }

    private Callback<FileContent> createDeleteCallback() {
        try {
            uiModule().processingProperty().set(true);
            return new Callback<FileContent>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    FileContent content = (FileContent) message.dtoMap().get(DTOType.FILE_CONTENT);
                    Platform.runLater(() -> {
                        uiModule().processingProperty().set(false);
                        if(content != null) {
                            // The record is removed without a second prompt, because the user
                            // confirmed before the content was deleted.
                            PictureView.this.deleteWithoutConfirmation();
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> {
                        uiModule().processingProperty().set(false);
                        AlertUtil.alertErrorOnDeleteItem(message, getOwner());
                    });
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DTOListVM<Picture> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public void onActionRefresh() {
        super.onActionRefresh();
        // refresh redraws the cells, so the image cells reflect the reloaded list.
        appendableTable.refresh();
    }

    @Override
    public void onItemCreated(Picture item) {
        super.onItemCreated(item);
        // Clears the label showing the uploaded file's name once its record has been created.
        fileName.setText("");
    }
}
