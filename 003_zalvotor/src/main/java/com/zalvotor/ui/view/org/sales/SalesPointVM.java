/*
 * Backs a sales point screen: it holds the order form's JavaFX properties, search-filtered bundle
 * and customer lists, and id-keyed lookup maps for packaging, price, tax and per-warehouse stock.
 * createSalesOrder and createReservationOrder both check stock, send an order header through
 * network() and register the form's items with an OrderProcessor. When the header reply carries a
 * timestamp, the processor is stamped and started, and its registered work sends each
 * untransmitted item through createSalesOrderItem. An item reply that carries the finished sales
 * or reservation order stops the processor and updates the shown order, the organization's order
 * lists and the processing flag. Reply handlers change UI properties only through
 * Platform.runLater.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Timestamp;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class SalesPointVM implements ViewModel, DTOViewModel<SalesOrder> {

  /**
   * Mirrors the number of the order in salesOrder through the listener set up in initializeData;
   * clearFormData also resets it.
   */
  private final ObjectProperty<Integer> orderNumber = new SimpleObjectProperty<>();
  private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>();
  private final ObjectProperty<BigDecimal> paidAmount = new SimpleObjectProperty<>();
  private final ObjectProperty<BigDecimal> tax = new SimpleObjectProperty<>();
  private final ObjectProperty<Warehouse> selectedWarehouse = new SimpleObjectProperty<>();
  private final ObjectProperty<Customer> selectedCustomer = new SimpleObjectProperty<>();
  private final ObjectProperty<SalesOrder> salesOrder = new SimpleObjectProperty<>();
  /**
   * Holds the processor only while an order's items are being sent; it is set when the header
   * reply arrives and cleared when the run stops or fails.
   */
  private final ObjectProperty<OrderProcessor> orderProcessor = new SimpleObjectProperty<>();
  private final StringProperty search = new SimpleStringProperty();
  private final StringProperty customerSearch = new SimpleStringProperty();
  private final StringProperty workspaceId = new SimpleStringProperty();
  private final ObservableList<Bundle> bundleList = FXCollections.observableArrayList();
  private final ObservableList<SalesOrderItem> salesOrderItemList = FXCollections.observableArrayList();
  private final FilteredList<Bundle> filterableBundleList = new FilteredList<>(bundleList);
  /**
   * Wraps the organization's shared customer list in a field initializer, so org() must already be
   * usable when this view model is constructed, and the filtered view follows later changes to
   * that list.
   */
  private final FilteredList<Customer> filterableCustomerList = new FilteredList<>(org().getCustomerList());
  private final Map<String, Packaging> packagingMap = new HashMap<>();
  private final Map<String, Price> priceMap = new HashMap<>();
  private final Map<String, Tax> taxMap = new HashMap<>();
  /**
   * Nested by warehouse id, then bundle id; statusOf and hasEnoughStock read stock levels from
   * here.
   */
  private final Map<String, Map<String, WarehouseStatus>> statusMap = new HashMap<>();
  private InstanceLoader instanceLoader;

  @Override
  public void initializeData() {
    // Only a non-null order updates the number, so clearing salesOrder leaves orderNumber alone,
    // which is why clearFormData resets it separately.
    salesOrder.addListener((observable, old, order) -> {
      if (order != null) {
        orderNumber.set(order.getOrderNumber());
      }
    });
    ObjectProperty<Predicate<Bundle>> searchFilter = new SimpleObjectProperty<>();
    // Rebuilds the predicate whenever search changes: a null or blank search keeps every bundle,
    // otherwise the match is a case-insensitive substring, so "cola" keeps a bundle named "Diet
    // Cola".
    searchFilter.bind(
        Bindings.createObjectBinding(
            () ->
                bundle ->
                    search.isNull().get()
                        || search.get().isBlank()
                        || bundle.name().toLowerCase().contains(search.get().toLowerCase()),
            search));
    // Wraps searchFilter::get in a binding that depends on searchFilter, so the list is refiltered
    // each time the predicate is rebuilt.
    filterableBundleList.predicateProperty().bind(Bindings.createObjectBinding(searchFilter::get, searchFilter));
    ObjectProperty<Predicate<Customer>> customerFilter = new SimpleObjectProperty<>();
    // Uses the same rule as the bundle filter, but tested against the customer's name and driven
    // by customerSearch.
    customerFilter.bind(
        Bindings.createObjectBinding(
            () ->
                customer ->
                    customerSearch.isNull().get()
                        || customerSearch.get().isBlank()
                        || customer
                            .getName()
                            .toLowerCase()
                            .contains(customerSearch.get().toLowerCase()),
            customerSearch));
    filterableCustomerList.predicateProperty().bind(customerFilter);
  }

  @Override
  public DTOType getModelType() {
    return DTOType.SALES_ORDER;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  @Override
  public SalesOrder getSelectedItem() {
    return salesOrder.get();
  }

  /**
   * Returns the current order as it is; nothing is refreshed before returning.
   */
  @Override
  public SalesOrder updateAndGetSelectedItem() {
    return salesOrder.get();
  }

  @Override
  public void create(Callback<SalesOrder> callback) {}

  @Override
  public void clearFormData() {
    salesOrderItemList.clear();
    salesOrder.set(null);
    orderNumber.set(null);
    // Totals go back to zero while paidAmount becomes null, so a paid amount must be entered again
    // before createSalesOrder compares it with the total.
    totalAmount.set(BigDecimal.ZERO);
    paidAmount.set(null);
    tax.set(BigDecimal.ZERO);
  }

  private boolean hasEnoughStock(SalesOrderItem orderItem) {
    // A warehouse with no statuses yet, or a missing bundle entry inside a known warehouse,
    // counts as not enough stock. The comparison uses the item's measurement unit value against
    // remainingUnits, so 3 units against 2 remaining fails.
    WarehouseStatus status = statusOf(orderItem.getWhId(), orderItem.getBundleId());
    if (status != null) {
      return orderItem.getMeasurementUnitValue() <= status.remainingUnits();
    } else {
      return false;
    }
  }

  void createSalesOrder() {
    try {
      // The processing flag is cleared when an item reply brings back an order, or by the error
      // alert.
      context().getUiModule().processingProperty().set(true);
      // The processor is made before the header is sent so that both the header reply and the item
      // callbacks share it and its timestamp.
      OrderProcessor processor = new OrderProcessor(executor());
      Callback<SalesOrder> callback =
          new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
              Timestamp timestamp = (Timestamp) message.dtoMap().get(DTOType.TIMESTAMP);
              if (timestamp != null) {
                // The property is published on the FX thread, while the timestamp and start happen
                // right away on the replying thread.
                Platform.runLater(() -> SalesPointVM.this.orderProcessor.set(processor));
                processor.setTimestamp(timestamp.getTimestamp());
                processor.process();
              }
            }

            @Override
            public void onError(String message) {
              Platform.runLater(
                  () -> AlertUtil.alertErrorOnCreateItem(message,
                      SalesPointVM.this.context().getScene().getWindow()));
            }
          };
      createSalesOrder(callback, processor);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Any failure before the header is sent goes to the given callback's onError, which shows an
   * alert.
   */
  private void createSalesOrder(Callback<SalesOrder> callback, OrderProcessor processor) {
    Organization org = org().selectedOrganizationProperty().get();
    if (org != null && org.getSettings() != null) {
      callback.setOrgService(org.getHostAddress());
      SalesOrder type = new SalesOrder();
      type.setTotalAmount(totalAmount.get());
      // Caps the recorded payment at the total: with a total of 50, a payment of 80 is stored as
      // 50 and a payment of 30 stays 30.
      if (paidAmount.get().compareTo(totalAmount.get()) >= 0) {
        type.setPaidAmount(totalAmount.get());
      } else {
        type.setPaidAmount(paidAmount.get());
      }
      type.setTax(tax.get());
      if (selectedCustomer.isNotNull().get()) {
        type.setCustomerId(selectedCustomer.get().getId());
      }
      Set<SalesOrderItem> container = new HashSet<>();
      for (SalesOrderItem orderItem : salesOrderItemList) {
        // When the settings forbid selling without stock, the first short item aborts the whole
        // order before anything is sent; otherwise every item is kept whatever its stock.
        if (!org.getSettings().isOutOfStockAllowed() && !hasEnoughStock(orderItem)) {
          callback.onError("Out of stock not allowed!");
          return;
        } else {
          // Resetting the flag makes every item eligible for this run, even if an earlier run
          // marked it as sent.
          orderItem.setTransmitted(false);
          container.add(orderItem);
        }
      }
      // The count is the set's size, so items that are equal under equals are counted and sent
      // once.
      type.setItemCount(container.size());
      // Registers the item sending as deferred work; it only filters out items whose reply has
      // already marked them transmitted, so a rerun sends only the rest.
      processor.setProcess(
          () ->
              container.stream()
                  .filter(item -> !item.isTransmitted())
                  .forEach(item -> createSalesOrderItem(item, org, processor)));
      // Only the header goes out here; items follow once the reply's timestamp reaches the
      // callback above.
      network().create(type, getTag(), callback);
    } else {
      callback.onError("Org Settings not found!");
    }
  }

  private void createSalesOrderItem(
      SalesOrderItem item, Organization org, OrderProcessor processor) {
    try {
      Callback<SalesOrderItem> callback =
          new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
              // Marks the item as sent so the processor's filter skips it if the work runs again.
              item.setTransmitted(true);
              SalesOrder so = (SalesOrder) message.dtoMap().get(DTOType.SALES_ORDER);
              // A reply that carries the sales order means the order is complete, so the processor
              // is stopped and the order is shown.
              if (so != null) {
                processor.stop();
                Platform.runLater(
                    () -> {
                      SalesPointVM.this.orderProcessor.set(null);
                      SalesPointVM.this.salesOrder.set(so);
                      // Adds the order to the organization's list only when no entry with the same
                      // rid is already there, so a repeated reply leaves one entry.
                      SalesPointVM.this.org()
                          .getSalesOrderList().stream()
                          .filter(order -> order.rid().equals(so.rid()))
                          .findFirst()
                          .ifPresentOrElse(
                              order -> {}, () -> SalesPointVM.this.org().getSalesOrderList().add(so));
                      SalesPointVM.this.context().getUiModule().processingProperty().set(false);
                    });
                // Looks only at the item whose reply finished the order; if it carried instances,
                // the instance loader is refreshed.
                if (item.getInstanceSet() != null && !item.getInstanceSet().isEmpty()) {
                  Platform.runLater(() -> SalesPointVM.this.instanceLoader.refresh());
                }
              } else {
                // A reply with a reservation order clears the form instead of showing the order,
                // because a reservation is not kept in salesOrder.
                ReservationOrder ro = (ReservationOrder) message.dtoMap().get(DTOType.RESERVATION_ORDER);
                if (ro != null) {
                  processor.stop();
                  Platform.runLater(
                      () -> {
                        SalesPointVM.this.orderProcessor.set(null);
                        SalesPointVM.this.clearFormData();
                        SalesPointVM.this.org()
                            .getReservationOrderList().stream()
                            .filter(order -> order.rid().equals(ro.rid()))
                            .findFirst()
                            .ifPresentOrElse(
                                order -> {},
                                () -> SalesPointVM.this.org().getReservationOrderList().add(ro));
                        SalesPointVM.this.context().getUiModule().processingProperty().set(false);
                      });
                }
              }
            }

            @Override
            public void onError(String message) {
              // Stops the whole run on the first failed item; items already sent keep their
              // transmitted flag.
              processor.stop();
              Platform.runLater(
                  () -> {
                    SalesPointVM.this.orderProcessor.set(null);
                    AlertUtil.alertErrorOnCreateItem(message, SalesPointVM.this.context().getScene().getWindow());
                  });
            }
          };
      callback.setOrgService(org.getHostAddress());
      // Stamps the item with the timestamp from the header reply, which links it to that header.
      item.setTimestamp(processor.getTimestamp());
      // Items without instances go alone; otherwise their instances ride along in a Container.
      if (item.getInstanceSet() == null || item.getInstanceSet().isEmpty()) {
        network().create(item, getTag(), callback);
      } else {
        Container container = new Container();
        container.getDtoSet().addAll(item.getInstanceSet());
        network().create(item, getTag(), callback, container);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Follows the same header-then-items flow as createSalesOrder, but with a ReservationOrder
   * header.
   */
  void createReservationOrder() {
    try {
      context().getUiModule().processingProperty().set(true);
      OrderProcessor processor = new OrderProcessor(executor());
      Callback<ReservationOrder> callback =
          new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
              Timestamp timestamp = (Timestamp) message.dtoMap().get(DTOType.TIMESTAMP);
              if (timestamp != null) {
                Platform.runLater(() -> SalesPointVM.this.orderProcessor.set(processor));
                processor.setTimestamp(timestamp.getTimestamp());
                processor.process();
              }
            }

            @Override
            public void onError(String message) {
              Platform.runLater(
                  () -> AlertUtil.alertErrorOnCreateItem(message,
                      SalesPointVM.this.context().getScene().getWindow()));
            }
          };
      createReservationOrder(callback, processor);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void createReservationOrder(
      Callback<ReservationOrder> callback, OrderProcessor processor) {
    Organization org = org().selectedOrganizationProperty().get();
    if (org != null && org.getSettings() != null) {
      callback.setOrgService(org.getHostAddress());
      // Expires at the last moment of the day that is the default reservation days after today, in
      // the system zone; with 3 days, that is the end of the third day from now.
      Instant expiration =
          LocalDate.now()
              .plusDays(org.getSettings().getDefaultReservationDays().byteValue())
              .atTime(LocalTime.MAX)
              .atZone(ZoneId.systemDefault())
              .toInstant();
      // A reservation records totals and tax but no paid amount.
      ReservationOrder type = new ReservationOrder();
      type.setTotalAmount(totalAmount.get());
      type.setTax(tax.get());
      type.setExpiration(expiration);
      if (selectedCustomer.isNotNull().get()) {
        type.setCustomerId(selectedCustomer.get().getId());
      }
      Set<SalesOrderItem> container = new HashSet<>();
      for (SalesOrderItem orderItem : salesOrderItemList) {
        if (!org.getSettings().isOutOfStockAllowed() && !hasEnoughStock(orderItem)) {
          callback.onError("Out of stock not allowed!");
          return;
        } else {
          orderItem.setTransmitted(false);
          container.add(orderItem);
        }
      }
      type.setItemCount(container.size());
      processor.setProcess(
          () ->
              container.stream()
                  .filter(item -> !item.isTransmitted())
                  .forEach(item -> createSalesOrderItem(item, org, processor)));
      network().create(type, getTag(), callback);
    } else {
      callback.onError("Org Settings not found!");
    }
  }

  /**
   * Searches the full bundle list, not the filtered view, and returns null when no bundle has that
   * id.
   */
  Bundle getBundle(String id) {
    return bundleList.stream()
        .filter(bundle -> bundle.getId().equals(id))
        .findFirst()
        .orElse(null);
  }

  public ObjectProperty<Integer> orderNumberProperty() {
    return orderNumber;
  }

  public ObjectProperty<BigDecimal> totalAmountProperty() {
    return totalAmount;
  }

  public ObjectProperty<BigDecimal> paidAmountProperty() {
    return paidAmount;
  }

  public ObjectProperty<BigDecimal> taxProperty() {
    return tax;
  }

  public ObjectProperty<Warehouse> selectedWarehouseProperty() {
    return selectedWarehouse;
  }

  public ObjectProperty<Customer> selectedCustomerProperty() {
    return selectedCustomer;
  }

  public ObjectProperty<SalesOrder> salesOrderProperty() {
    return salesOrder;
  }

  public ObjectProperty<OrderProcessor> orderProcessorProperty() {
    return orderProcessor;
  }

  public StringProperty searchProperty() {
    return search;
  }

  public StringProperty customerSearchProperty() {
    return customerSearch;
  }

  public StringProperty workspaceIdProperty() {
    return workspaceId;
  }

  public ObservableList<Bundle> getBundleList() {
    return bundleList;
  }

  public ObservableList<SalesOrderItem> getSalesOrderItemList() {
    return salesOrderItemList;
  }

  public FilteredList<Bundle> getFilterableBundleList() {
    return filterableBundleList;
  }

  public FilteredList<Customer> getFilterableCustomerList() {
    return filterableCustomerList;
  }

  public Map<String, Packaging> getPackagingMap() {
    return packagingMap;
  }

  public Map<String, Price> getPriceMap() {
    return priceMap;
  }

  public Map<String, Tax> getTaxMap() {
    return taxMap;
  }

  public Map<String, Map<String, WarehouseStatus>> getStatusMap() {
    return statusMap;
  }

  /** The bundle's status in the warehouse, or null while the warehouse or the bundle has none yet. */
  public WarehouseStatus statusOf(String whId, String bundleId) {
    // An unknown warehouse falls back to an empty map, so the lookup returns null rather than
    // failing.
    return statusMap.getOrDefault(whId, Map.of()).get(bundleId);
  }

  /**
   * The loader is refreshed after an order whose finishing item carried instances, so it must be
   * set before such an order completes.
   */
  public void setInstanceLoader(InstanceLoader instanceLoader) {
    this.instanceLoader = instanceLoader;
  }
}
