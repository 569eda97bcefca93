/*
 * Wires the comment form and table to CommentVM. The table selection drives the view model's
 * selected item, whose description is pushed into the text area. The text area's content is copied
 * into the view model only when create or update is triggered, just before the inherited create or
 * update runs. Create is enabled by a selected bundle, and update and delete by a selected
 * comment.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.Comment;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class CommentView extends AppendableView<Comment>
        implements FxmlView<CommentVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextArea description;
    @FXML
    private TableView<Comment> appendableTable;

    @InjectViewModel
    private CommentVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // A null description clears the area rather than being passed to setText.
        viewModel.selectedDescriptionProperty().addListener(
                new ChangeListener<>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends String> observable,
                            String oldValue, String newValue) {
                        if (newValue != null) {
                            description.setText(newValue);
                        } else {
                            description.setText("");
                        }
                    }
                }
        );
        // The view model's selected item follows this one-way binding, so it changes only through
        // row selection; resetForm clears it by clearing the table selection.
        viewModel.selectedListItemProperty().bind(appendableTable
                .getSelectionModel().selectedItemProperty());

        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull());
        updateButton().disableProperty().bind(
                viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(
                viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        TableColumn<Comment, String> dateCol = new TableColumn<>(
                "Comment date");
        dateCol.setMinWidth(120);
        dateCol.setCellValueFactory(new PropertyValueFactory<>("localDateTime"));

        TableColumn<Comment, String> memberCol = new TableColumn<>("Member");
        memberCol.setMinWidth(120);
        // The member id is resolved through the view model for each cell; a missing id or an
        // unknown member leaves the cell empty.
        memberCol.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getMemberId() != null) {
                Member member = viewModel.getMember(param.getValue().getMemberId());
                if (member != null) {
                    return new ReadOnlyObjectWrapper<>(member.toString());
                }
            }
            return null;
        });

        appendableTable.getColumns().add(dateCol);
        appendableTable.getColumns().add(memberCol);
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    private void readHtmlEditorContent() {
        // Must run before the superclass create or update, because CommentVM reads
        // modifiedDescription when it builds or updates the comment.
        viewModel.modifiedDescriptionProperty().setValue(description.getText());
    }

    @Override
    public DTOListVM<Comment> getViewModel() {
        return viewModel;
    }

    @Override
    public void create() {
        readHtmlEditorContent();
        super.create();
    }

    @Override
    public void update() {
        readHtmlEditorContent();
        super.update();
    }

    @Override
    public void resetForm() {
        // Clearing the selection nulls the bound selected item, which disables update and delete.
        // The text area keeps its text, since the view model ignores a null selection and leaves
        // selectedDescription unchanged.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

}
