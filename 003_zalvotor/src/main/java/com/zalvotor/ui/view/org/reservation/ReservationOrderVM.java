/*
 * View model for a reservation order form. It copies the selected order's status, expiration date
 * and note into editable properties and writes them back on save. It also narrows a shared
 * reservation list to the selected order and starts sales orders and reservation lookups through
 * network() under the ORG tag. initializeData has to run before any selection is made, because it
 * installs the selection listener and the filter binding.
 */
package com.zalvotor.ui.view.org.reservation;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class ReservationOrderVM implements ViewModel, DTOListVM<ReservationOrder> {

    /**
     * Status shown in the form. It is copied from the selected order and written back only when it
     * is non-null.
     */
    private final ObjectProperty<ReservationOrder.ReservationStatus> selectedStatus = new SimpleObjectProperty<>();

    /**
     * Expiration as a calendar date in the system default zone, or null when the order has none.
     */
    private final ObjectProperty<LocalDate> expiration = new SimpleObjectProperty<>();

    private final ObjectProperty<ReservationOrder> selectedReservationOrder = new SimpleObjectProperty<>();

    private final StringProperty note = new SimpleStringProperty();

    private final ObservableList<ReservationOrder.ReservationStatus> reservationStatusList =
            FXCollections.observableArrayList();

    private final ObservableList<Reservation> reservationList = FXCollections.observableArrayList();

    /**
     * Until initializeData binds its predicate, the predicate is null and every reservation
     * passes.
     */
    private final FilteredList<Reservation> filterableReservationList = new FilteredList<>(reservationList);

    @Override
    public void initializeData() {
        reservationStatusList.addAll(ReservationOrder.ReservationStatus.values());
        // A null selection is ignored, so the form keeps the previous order's values.
        selectedReservationOrder.addListener((observable, oldVal, newVal) -> {
            if (newVal == null) return;
            selectedStatus.set(newVal.getStatus());
            if (newVal.getExpiration() != null) {
                expiration.set(LocalDate.ofInstant(newVal.getExpiration(), ZoneId.systemDefault()));
            } else {
                expiration.set(null);
            }
            note.set(newVal.getNote());
        });

        // Show only the reservations belonging to the selected reservation order
        ObjectProperty<Predicate<Reservation>> filter = new SimpleObjectProperty<>();
        // The binding depends only on selectedReservationOrder, so a new predicate is built on
        // each selection change. Reservations added later are still tested against the current
        // one. With no selection, every reservation is rejected.
        filter.bind(Bindings.createObjectBinding(
                () -> reservation -> selectedReservationOrder.isNotNull().get() &&
                        selectedReservationOrder.get().getId()
                                .equals(reservation.getReservationOrderId()),
                selectedReservationOrder
        ));
        filterableReservationList.predicateProperty().bind(filter);

        // Loaded reservations belong to one organization and are dropped on switching to another.
        // A change to null keeps them.
        org().selectedOrganizationProperty().addListener((observable, oldVal, newVal) -> {
            if (newVal != null) {
                reservationList.clear();
            }
        });
    }

    @Override
    public ObservableList<ReservationOrder> getDataList() {
        return org().getReservationOrderList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.RESERVATION_ORDER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public ReservationOrder getSelectedItem() {
        return selectedReservationOrder.get();
    }

    @Override
    public ReservationOrder updateAndGetSelectedItem() {
        // Without a selection nothing is written and null is returned.
        if (selectedReservationOrder.isNotNull().get()) {
            if (selectedStatus.isNotNull().get())
                selectedReservationOrder.get().setStatus(selectedStatus.get());

            // The date becomes the instant at LocalTime.MAX, 23:59:59.999999999, in the system
            // zone, so the order stays valid through the whole chosen day. Reading it back with
            // LocalDate.ofInstant in the same zone gives the same date.
            if (expiration.isNotNull().get())
                selectedReservationOrder.get().setExpiration(expiration.get()
                        .atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());

            // The note is written unconditionally, so an empty or null note replaces the stored
            // one.
            selectedReservationOrder.get().setNote(note.get());
        }
        return selectedReservationOrder.get();
    }

    @Override
    public void create(Callback<ReservationOrder> callback) {

    }

    @Override
    public void clearFormData() {
        // Only the note is reset. Status and expiration keep their values.
        note.set("");
    }

    public void createSalesOrder(Callback<SalesOrder> callback) {
        // Requires a selected order, since getStatus is called without a null check. Canceled
        // orders are reported through onError and no request is sent.
        if (selectedReservationOrder.get().getStatus() == ReservationOrder.ReservationStatus.CANCELED) {
            callback.onError("Reservation status = CANCELED");
            return;
        }
        // The sales order starts with the reservation's total, nothing paid and zero items, and is
        // tied to the reservation order through the RID passed to create.
        SalesOrder type = new SalesOrder();
        type.setTotalAmount(selectedReservationOrder.get().getTotalAmount());
        type.setPaidAmount(BigDecimal.ZERO);
        type.setItemCount(0);
        RID reservationOrderId = new RID(selectedReservationOrder.get().getId());
        network().create(type, getTag(), callback, reservationOrderId);
    }

    void getReservation(Callback<Reservation> callback, GetRequest request) {
        network().get(DTOType.RESERVATION, getTag(),
                request, callback);
    }

    public ObjectProperty<ReservationOrder.ReservationStatus> selectedStatusProperty() {
        return selectedStatus;
    }

    public ObjectProperty<LocalDate> expirationProperty() {
        return expiration;
    }

    public ObjectProperty<ReservationOrder> selectedReservationOrderProperty() {
        return selectedReservationOrder;
    }

    public StringProperty noteProperty() {
        return note;
    }

    public ObservableList<ReservationOrder.ReservationStatus> getReservationStatusList() {
        return reservationStatusList;
    }

    public ObservableList<Reservation> getReservationList() {
        return reservationList;
    }

    public FilteredList<Reservation> getFilterableReservationList() {
        return filterableReservationList;
    }

    String createMapsUrl(double latitude, double longitude) {
        // Locale.ENGLISH keeps a dot as decimal separator, and %f prints six decimals. For
        // example, 48.1 and 11.5 become "48.100000,11.500000", appended to the configured base.
        return config().getProperty("google.maps.url")
                + String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
    }
}
