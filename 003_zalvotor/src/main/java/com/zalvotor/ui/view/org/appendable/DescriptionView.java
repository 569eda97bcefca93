/*
 * Description form whose text area is capped at 600 characters by a text-formatter filter. The
 * formatter's value is bound both ways to DescriptionVM's text. The table shows one text column
 * and reports itself to the superclass as a single-value view. Create needs a bundle, a non-empty
 * text and superclass permission.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Description;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.converter.DefaultStringConverter;

public class DescriptionView extends AppendableView<Description> implements FxmlView<DescriptionVM> {

    /**
     * Upper limit on the length of the text in characters, checked against the whole resulting
     * text rather than the typed part.
     */
    private final int MAX_LENGTH = 600;

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextArea text;

    @FXML
    private TableView<Description> appendableTable;

    @InjectViewModel
    private DescriptionVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull().or(canCreateItem().not()).or(viewModel.textProperty().isEmpty()));

        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // The formatter starts with an empty value, and every edit to the text area passes through
        // limitTextLength.
        TextFormatter<String> textFormatter = new TextFormatter<>(new DefaultStringConverter(), "", this::limitTextLength);
        // The value is bound before the formatter is installed. bindBidirectional first copies the
        // view model's current text into the formatter's value.
        textFormatter.valueProperty().bindBidirectional(viewModel.textProperty());
        text.setTextFormatter(textFormatter);
        text.setWrapText(true);

        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        String reason = MvvmFX.i18n("DescriptionView.text");
        // Single column that shows each description's full text.
        TableColumn<Description, String> col3 = new TableColumn<>(reason);
        col3.setMinWidth(360);
        col3.setCellValueFactory(new PropertyValueFactory<>("text"));

        appendableTable.getColumns().add(col3);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Description> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first makes the view model's selected item null, so its listener
        // clears the text.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(final ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public boolean singleValueView() {
        return true;
    }

    // rejects edits that would make the text longer than MAX_LENGTH
    private TextFormatter.Change limitTextLength(TextFormatter.Change c) {
        String newText = c.getControlNewText();
        if (newText.length() > MAX_LENGTH) {
            if (c.isAdded()) {
                c.setText("");
            }
            return null;
        }
        return c;
    }
}
