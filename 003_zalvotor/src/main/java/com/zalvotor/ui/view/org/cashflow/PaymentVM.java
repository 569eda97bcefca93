/*
 * Holds the payments shown for one owner. paymentList is the full data set, and
 * filterablePaymentList shows only payments whose owner id equals the current owner's id.
 * initializeData binds the predicate, which is rebuilt whenever the owner changes; with no owner
 * the filtered list is empty. The selected list entry is returned both as the selected item and by
 * updateAndGetSelectedItem.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.org.cashflow.Payment;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class PaymentVM implements ViewModel, DTOListVM<Payment> {

  private final ObjectProperty<DTOWithId> owner;
  private final ObjectProperty<Payment> selectedListItem;
  /**
   * Backing list returned by getDataList; the filtered list follows any change made to it.
   */
  private final ObservableList<Payment> paymentList;
  private final FilteredList<Payment> filterablePaymentList;

  public PaymentVM() {
    owner = new SimpleObjectProperty<>();
    selectedListItem = new SimpleObjectProperty<>();
    paymentList = FXCollections.observableArrayList();
    filterablePaymentList = new FilteredList<>(paymentList);
  }

  @Override
  public void initializeData() {
    // Before this binding the filtered list shows every payment. Afterwards a null owner hides
    // them all, and an owner with id X keeps only payments whose owner id is X.
    ObjectProperty<Predicate<Payment>> filter = new SimpleObjectProperty<>();
    filter.bind(
        Bindings.createObjectBinding(
            () ->
                (payment ->
                    owner.get() != null
                        && owner.get().getId().equals(payment.getOwnerId())),
            owner));
    filterablePaymentList.predicateProperty().bind(filter);
  }

  @Override
  public ObservableList<Payment> getDataList() {
    return paymentList;
  }

  @Override
  public DTOType getModelType() {
    return DTOType.PAYMENT;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  @Override
  public Payment getSelectedItem() {
    return selectedListItem.get();
  }

  @Override
  public Payment updateAndGetSelectedItem() {
    return selectedListItem.get();
  }

  @Override
  public void create(Callback<Payment> callback) {}

  @Override
  public void clearFormData() {}

  public ObjectProperty<DTOWithId> ownerProperty() {
    return owner;
  }

  public ObjectProperty<Payment> selectedListItemProperty() {
    return selectedListItem;
  }

  public FilteredList<Payment> getFilterablePaymentList() {
    return filterablePaymentList;
  }
}
