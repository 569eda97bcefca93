/*
 * Shows payments in a five-column table whose rows come from the view model's filterable list,
 * wrapped in a SortedList so that clicking a header sorts only what is displayed. The table's
 * selection drives the view model's selected item through a binding, and resetForm clears both.
 * refresh asks for payments changed after the newest updatedAt already loaded, scoped to the
 * current owner, and does nothing while no owner is set.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.cashflow.Payment;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.util.Comparator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * MVVM View for Payments.
 */
public class PaymentView implements FxmlView<PaymentVM>, DTOListView<Payment> {

    @InjectViewModel
    private PaymentVM viewModel;

    @FXML
    private TableView<Payment> itemTable;

    @FXML
    public void initialize() {

        // One-way binding: the view model's selected item follows the table selection, so it
        // cannot be set directly on the view model while this binding is in place.
        viewModel.selectedListItemProperty()
                .bind(itemTable.getSelectionModel().selectedItemProperty());

        initTable();

        viewModel.initializeData();
    }

    private void initTable() {

        String transactionType = MvvmFX.i18n("PaymentView.transactionType");
        TableColumn<Payment, Transaction.TransactionType> transactionTypeColumn =
                new TableColumn<>(transactionType);
        transactionTypeColumn.setMinWidth(120);
        transactionTypeColumn.setCellValueFactory(
                new PropertyValueFactory<>("transactionType"));

        String amount = MvvmFX.i18n("PaymentView.amount");
        TableColumn<Payment, BigDecimal> amountColumn = new TableColumn<>(amount);
        amountColumn.setMinWidth(210);
        amountColumn.setCellValueFactory(
                new PropertyValueFactory<>("amount"));
        // The cell factory only changes how amounts are drawn; the cell values stay BigDecimal, so
        // sorting this column is numeric.
        amountColumn.setCellFactory(column -> new CurrencyTableCell<>());

        String currencyTitle = MvvmFX.i18n("PaymentView.currency");
        TableColumn<Payment, String> currencyColumn = new TableColumn<>(currencyTitle);
        currencyColumn.setMinWidth(90);
        // Resolves the payment's currency id to a currency code through the view model's parameter
        // lookup; a missing row or an unknown id returns null, which leaves the cell empty.
        currencyColumn.setCellValueFactory(param -> {

            if (param.getValue() != null) {

                Currency currency = viewModel.parameter().getCurrency(param.getValue().getCurrencyId());

                if (currency != null) {
                    return new ReadOnlyObjectWrapper<>(currency.getCurrencyCode());
                }
            }

            return null;
        });

        String memberTitle = MvvmFX.i18n("PaymentView.member");
        TableColumn<Payment, String> memberColumn = new TableColumn<>(memberTitle);
        memberColumn.setMinWidth(120);
        memberColumn.setCellValueFactory(param -> {

            if (param.getValue() != null) {

                // The member is looked up from the user who created the payment, and only the
                // first name is shown; no matching member gives an empty cell.
                Member member = viewModel.org().getMemberForUser(param.getValue().getCreatedBy());

                if (member != null) {
                    return new ReadOnlyObjectWrapper<>(member.getFirstName());
                }
            }

            return null;
        });

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<Payment, String> createdAtColumn = new TableColumn<>(createdAt);
        createdAtColumn.setMinWidth(150);
        createdAtColumn.setCellValueFactory(param -> {

            if (param.getValue() != null) {
                // The timestamp is formatted to text here, so sorting this column orders by that
                // text rather than by the numeric createdAt.
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
            }

            return null;
        });

        itemTable.getColumns().add(transactionTypeColumn);
        itemTable.getColumns().add(amountColumn);
        itemTable.getColumns().add(currencyColumn);
        itemTable.getColumns().add(memberColumn);
        itemTable.getColumns().add(createdAtColumn);

        // Sorting goes through the comparator binding below because a SortedList cannot be
        // reordered directly; the underlying filterable list keeps its own order and filter.
        SortedList<Payment> sortedList = new SortedList<>(viewModel.getFilterablePaymentList());
        itemTable.setItems(sortedList);

        sortedList.comparatorProperty().bind(itemTable.comparatorProperty());
    }

    @Override
    public PaymentVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {

        // Clearing the table selection first also clears the view model's selected item through
        // the binding set in initialize.
        itemTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void refresh() {

        if (viewModel.ownerProperty().isNotNull().get()) {

            DTOWithId owner = viewModel.ownerProperty().get();
            // The newest updatedAt among loaded payments sets the starting point, e.g. items
            // updated at 100 and 250 give 250; an empty list gives 0, requesting from the
            // beginning.
            Payment dto = getViewModel().getDataList().stream().max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
            long ts = dto != null ? dto.getUpdatedAt() : 0L;

            get(new GetRequest(ts, getQueryLimit(), owner.getId(), owner.getType()));
        }
    }
}
