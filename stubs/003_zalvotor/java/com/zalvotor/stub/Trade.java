package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.Timestamp;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.Payment;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the area of the
 * organisation service for purchasing, the sales point, customers and reservations.
 * <ul>
 * <li>A new purchase order or sales order gets the organisation's next order number.</li>
 * <li>A sale or reservation comes in two steps: its order is answered with a timestamp, then each
 * of its items (SalesOrderItem) comes with that timestamp. With the last item the order is stored
 * and answered: a sale with one goods out (SELLING) per item, selling the instances sent with it, a
 * reservation with one Reservation per item. A sales order made from a reservation order (its RID
 * sent along) takes the reservations as its goods out and fulfils the reservation order.</li>
 * <li>A goods out that is returned takes its amount off its sales order.</li>
 * <li>A sales point asks for the goods of a warehouse (its sales orders by that warehouse): each
 * open inventory there, with its bundle,
 * latest price, tax and packaging, and its stock: goods in less the goods out that reduce it (not
 * returns, nor components unless they say so) less what active reservations hold.</li>
 * <li>The payments of a supplier or customer are its cash flow transactions; its payment status is
 * what it is owed (a supplier: the cost of its goods in; a customer: the totals of its sales orders)
 * against what was paid (a supplier: outflows less inflows; a customer: what its sales orders were
 * paid, plus inflows less outflows).</li>
 * <li>Sales orders, goods out, goods in and reservations are also answered by the customer,
 * supplier or reservation order they belong to, and by fiscal year, each list with the ids of all
 * that belong there (RID_CONTAINER), whatever the time asked from.</li>
 * </ul>
 * Suppliers, customers and the orders themselves are otherwise stored and answered as given.
 */
public class Trade implements Area {

    /** Payment statuses per reply message, to stay within one datagram. */
    private static final int STATUSES_PER_REPLY = 16;
    /** Record ids per reply message. */
    private static final int RIDS_PER_REPLY = 100;

    private final Organisations store;
    /** The orders whose items are still coming, by the timestamp their items carry. */
    private final Map<Long, Open> open = new HashMap<>();
    private final Map<String, Integer> orderNumbers = new HashMap<>();
    private long lastTimestamp;

    /** An order that waits for its items, each with the instances sent along with it. */
    private record Open(long userId, OrganizationObject order, Map<SalesOrderItem, Container> items) {
    }

    public Trade(Organisations store) {
        this.store = store;
    }

    @Override
    public List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        return switch (signal.getEvent()) {
            case CREATE -> create(userId, signal, request);
            case UPDATE -> returned(request.get(signal.getTarget()));
            case GET -> request.get(DTOType.GET_REQUEST) instanceof GetRequest get ? get(userId, signal, get, request) : null;
            default -> null;
        };
    }

    private List<List<AbstractDTO>> create(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        AbstractDTO dto = request.get(signal.getTarget());
        if (dto instanceof PurchaseOrder order) {
            order.setOrderNumber(nextNumber(order));
            return Records.done(signal, store.create(userId, order));
        }
        if (dto instanceof SalesOrder order && request.get(DTOType.RID) instanceof RID reservationOrder) {
            return Records.done(signal, fromReservation(userId, order, reservationOrder.toString()));
        }
        if (dto instanceof SalesOrder || dto instanceof ReservationOrder) {
            lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            open.put(lastTimestamp, new Open(userId, (OrganizationObject) dto, new LinkedHashMap<>()));
            return List.of(List.of(signal, new Timestamp(lastTimestamp), Records.info(ResponseMessage.DONE)));
        }
        if (dto instanceof SalesOrderItem item) {
            return item(signal, item, (Container) request.get(DTOType.CONTAINER));
        }
        return null;
    }

    /**
     * Takes an item of an open order; an item sent twice counts once, and one of an order that is
     * complete already changes nothing.
     */
    private List<List<AbstractDTO>> item(SignalingType signal, SalesOrderItem item, Container instances) {
        Open order = open.get(item.getTimestamp());
        if (order == null) {
            return List.of(List.of(signal, Records.info(ResponseMessage.DONE)));
        }
        order.items().putIfAbsent(item, instances);
        int count = order.order() instanceof SalesOrder sale ? sale.getItemCount() : ((ReservationOrder) order.order()).getItemCount();
        if (order.items().size() < count) {
            return List.of(List.of(signal, Records.info(ResponseMessage.DONE)));
        }
        open.remove(item.getTimestamp());
        DTOWithId done = order.order() instanceof SalesOrder sale ? sell(order.userId(), sale, order.items())
                : reserve(order.userId(), (ReservationOrder) order.order(), order.items());
        return List.of(List.of(signal, done, Records.info(ResponseMessage.DONE)));
    }

    private SalesOrder sell(long userId, SalesOrder sale, Map<SalesOrderItem, Container> items) {
        sale.setOrderNumber(nextNumber(sale));
        store.create(userId, sale);
        items.forEach((item, instances) -> {
            WarehouseOut out = store(userId, goodsOut(sale, item.getBundleId(), item.getInventoryId(), item.getPrice(),
                    item.getDiscount(), item.getMeasurementUnitValue()));
            if (instances != null) {
                instances.getDtoSet().stream().map(rid -> store.find(DTOType.INSTANCE, rid.toString()))
                        .filter(Instance.class::isInstance).map(Instance.class::cast).forEach(instance -> {
                            instance.setWhoId(out.getId());
                            store.update(instance);
                        });
            }
        });
        return sale;
    }

    private ReservationOrder reserve(long userId, ReservationOrder order, Map<SalesOrderItem, Container> items) {
        store.create(userId, order);
        items.keySet().forEach(item -> {
            Reservation reservation = new Reservation();
            reservation.setOrganizationId(order.getOrganizationId());
            reservation.setReservationOrderId(order.getId());
            reservation.setBundleId(item.getBundleId());
            reservation.setInventoryId(item.getInventoryId());
            reservation.setWarehouseId(warehouseOf(item.getInventoryId()));
            reservation.setTitle(titleOf(item.getBundleId()));
            reservation.setPrice(item.getPrice());
            reservation.setDiscount(item.getDiscount());
            reservation.setTaxRate(taxRateOf(item.getBundleId()));
            reservation.setMeasurementUnitValue(item.getMeasurementUnitValue());
            store.create(userId, reservation);
        });
        return order;
    }

    private SalesOrder fromReservation(long userId, SalesOrder sale, String reservationOrderId) {
        if (!(store.find(DTOType.RESERVATION_ORDER, reservationOrderId) instanceof ReservationOrder reserved)) {
            return null;
        }
        List<Reservation> reservations = store.list(DTOType.RESERVATION).stream().map(Reservation.class::cast)
                .filter(reservation -> reservationOrderId.equals(reservation.getReservationOrderId())).toList();
        sale.setCustomerId(reserved.getCustomerId());
        sale.setTax(reserved.getTax());
        sale.setItemCount(reservations.size());
        sale.setOrderNumber(nextNumber(sale));
        store.create(userId, sale);
        reservations.forEach(reservation -> store(userId, goodsOut(sale, reservation.getBundleId(),
                reservation.getInventoryId(), reservation.getPrice(), reservation.getDiscount(),
                reservation.getMeasurementUnitValue())));
        reserved.setStatus(ReservationOrder.ReservationStatus.FULFILLED);
        store.update(reserved);
        return sale;
    }

    private WarehouseOut goodsOut(SalesOrder sale, String bundleId, String inventoryId, BigDecimal price,
                                  BigDecimal discount, Double units) {
        WarehouseOut out = new WarehouseOut();
        out.setOrganizationId(sale.getOrganizationId());
        out.setBundleId(bundleId);
        out.setInventoryId(inventoryId);
        out.setWarehouseId(warehouseOf(inventoryId));
        out.setSalesOrderId(sale.getId());
        out.setSalesOrderNumber(sale.getOrderNumber());
        out.setReason(WarehouseOut.Reason.SELLING);
        out.setNote(titleOf(bundleId));
        out.setPrice(price);
        out.setDiscount(discount);
        out.setTaxRate(taxRateOf(bundleId));
        out.setMeasurementUnitValue(units);
        return out;
    }

    private WarehouseOut store(long userId, WarehouseOut out) {
        return (WarehouseOut) store.create(userId, out);
    }

    /**
     * A goods out of a sale that comes back takes its amount and tax off its sales order; the
     * update itself is left to the store.
     */
    private List<List<AbstractDTO>> returned(AbstractDTO dto) {
        if (dto instanceof WarehouseOut out && out.getReason() == WarehouseOut.Reason.RETURN
                && store.find(DTOType.WAREHOUSE_OUT, out.getId()) instanceof WarehouseOut before
                && before.getReason() == WarehouseOut.Reason.SELLING
                && store.find(DTOType.SALES_ORDER, out.getSalesOrderId()) instanceof SalesOrder sale) {
            BigDecimal amount = PriceCalculator.calculateAmount(before, (Bundle) store.find(DTOType.BUNDLE, before.getBundleId()));
            BigDecimal tax = PriceCalculator.calculateTax(before, amount);
            sale.setTotalAmount(sale.getTotalAmount().subtract(amount).subtract(tax));
            sale.setTax(sale.getTax().subtract(tax));
            store.update(sale);
        }
        return null;
    }

    private List<List<AbstractDTO>> get(long userId, SignalingType signal, GetRequest get, Map<DTOType, AbstractDTO> request) {
        Set<Long> organisations = store.organisationsIn(userId, request);
        DTOType by = get.getRidType();
        String rid = get.getRid();
        Integer year = request.get(DTOType.FISCAL_YEAR) instanceof FiscalYear fiscalYear ? fiscalYear.getYear() : null;
        if (signal.getTarget() == DTOType.PAYMENT_STATUS && (by == DTOType.CUSTOMER || by == DTOType.SUPPLIER)) {
            return statuses(signal, list(by, organisations).toList());
        }
        if (signal.getTarget() == DTOType.SALES_ORDER && by == DTOType.WAREHOUSE) {
            return goods(signal, get, organisations);
        }
        Stream<DTOWithId> records = switch (signal.getTarget()) {
            case PAYMENT -> by == DTOType.CUSTOMER || by == DTOType.SUPPLIER ? payments(rid) : null;
            case WAREHOUSE_IN -> by == DTOType.SUPPLIER
                    ? list(DTOType.WAREHOUSE_IN, organisations).filter(in -> rid.equals(((WarehouseIn) in).getSupplierId())) : null;
            case SALES_ORDER -> by == DTOType.CUSTOMER ? sales(organisations, rid, year)
                    : year != null && rid == null ? sales(organisations, null, year) : null;
            case WAREHOUSE_OUT -> by == DTOType.SALES || by == DTOType.CUSTOMER
                    ? goodsOut(organisations, by == DTOType.CUSTOMER ? rid : null, year) : null;
            case RESERVATION -> by == DTOType.RESERVATION_ORDER ? list(DTOType.RESERVATION, organisations)
                    .filter(reservation -> rid.equals(((Reservation) reservation).getReservationOrderId())) : null;
            default -> null;
        };
        if (records == null) {
            return null;
        }
        List<DTOWithId> all = records.toList();
        List<List<AbstractDTO>> replies = new ArrayList<>();
        all.stream().filter(record -> record.getUpdatedAt() > get.getTimestamp())
                .sorted(Comparator.comparingLong(DTOWithId::getUpdatedAt)).limit(get.getLimit())
                .forEach(record -> replies.add(List.of(signal, record, Records.info(ResponseMessage.STREAM_PART))));
        // The ids of all of them, so that a client whose list is newer than some of them asks for
        // those it lacks one by one.
        for (int first = 0; first < all.size(); first += RIDS_PER_REPLY) {
            Container rids = new Container();
            all.subList(first, Math.min(all.size(), first + RIDS_PER_REPLY))
                    .forEach(record -> rids.getDtoSet().add(new RID(record.getId())));
            replies.add(List.of(signal, rids, Records.info(ResponseMessage.RID_CONTAINER)));
        }
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    private Stream<DTOWithId> list(DTOType type, Set<Long> organisations) {
        return store.list(type).stream().filter(record -> record instanceof OrganizationObject object
                && organisations.contains(object.getOrganizationId()));
    }

    private Stream<DTOWithId> sales(Set<Long> organisations, String customerId, Integer year) {
        return list(DTOType.SALES_ORDER, organisations).filter(sale -> inYear(sale, year)
                && (customerId == null || customerId.equals(((SalesOrder) sale).getCustomerId())));
    }

    /** The goods out of sales, of one customer's sales if one is given. */
    private Stream<DTOWithId> goodsOut(Set<Long> organisations, String customerId, Integer year) {
        return list(DTOType.WAREHOUSE_OUT, organisations).filter(out -> inYear(out, year)
                && store.find(DTOType.SALES_ORDER, ((WarehouseOut) out).getSalesOrderId()) instanceof SalesOrder sale
                && (customerId == null || customerId.equals(sale.getCustomerId())));
    }

    private static boolean inYear(DTOWithId record, Integer year) {
        return year == null || Instant.ofEpochMilli(record.getCreatedAt()).atZone(ZoneId.systemDefault()).getYear() == year;
    }

    /**
     * The payments of a supplier or customer: one for each of its cash flow transactions, made
     * when first asked for.
     */
    private Stream<DTOWithId> payments(String ownerId) {
        Set<String> paid = new HashSet<>();
        store.list(DTOType.PAYMENT).forEach(payment -> paid.add(((Payment) payment).getTransactionId()));
        transactionsOf(ownerId).filter(transaction -> !paid.contains(transaction.getId())).forEach(transaction -> {
            Payment payment = new Payment();
            payment.setOrganizationId(transaction.getOrganizationId());
            payment.setTransactionId(transaction.getId());
            payment.setTransactionType(transaction.getTransactionType());
            payment.setOwnerType(transaction.getOwnerType());
            payment.setOwnerId(ownerId);
            payment.setAmount(transaction.getAmount());
            payment.setCurrencyId(transaction.getCurrencyId());
            payment.setNote(transaction.getDescription());
            store.create(transaction.getCreatedBy(), payment);
        });
        return store.list(DTOType.PAYMENT).stream().filter(payment -> ownerId.equals(((Payment) payment).getOwnerId()));
    }

    private Stream<Transaction> transactionsOf(String ownerId) {
        return store.list(DTOType.TRANSACTION).stream().map(Transaction.class::cast)
                .filter(transaction -> ownerId.equals(transaction.getOwnerId()));
    }

    private List<List<AbstractDTO>> statuses(SignalingType signal, List<DTOWithId> owners) {
        List<List<AbstractDTO>> replies = new ArrayList<>();
        for (int first = 0; first < owners.size(); first += STATUSES_PER_REPLY) {
            Container container = new Container();
            owners.subList(first, Math.min(owners.size(), first + STATUSES_PER_REPLY))
                    .forEach(owner -> container.getDtoSet().add(status(owner)));
            replies.add(List.of(signal, container, Records.info(ResponseMessage.STREAM_PART)));
        }
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    private PaymentStatus status(DTOWithId owner) {
        PaymentStatus status = new PaymentStatus();
        status.setOwnerId(owner.getId());
        boolean supplier = owner.getType() == DTOType.SUPPLIER;
        BigDecimal payable = BigDecimal.ZERO;
        BigDecimal paid = BigDecimal.ZERO;
        if (supplier) {
            payable = store.list(DTOType.WAREHOUSE_IN).stream().map(WarehouseIn.class::cast)
                    .filter(in -> owner.getId().equals(in.getSupplierId()))
                    .map(WarehouseIn::getTotalCost).reduce(payable, BigDecimal::add);
        } else {
            for (DTOWithId record : store.list(DTOType.SALES_ORDER)) {
                if (record instanceof SalesOrder sale && owner.getId().equals(sale.getCustomerId())) {
                    payable = payable.add(sale.getTotalAmount());
                    paid = paid.add(sale.getPaidAmount());
                }
            }
        }
        // A supplier is paid by outflows, a customer pays by inflows; the other way is a refund.
        for (Transaction transaction : transactionsOf(owner.getId()).toList()) {
            BigDecimal amount = transaction.getExchangeCurrencyId() != null ? transaction.getExchangeAmount() : transaction.getAmount();
            paid = transaction.isOutflow() == supplier ? paid.add(amount) : paid.subtract(amount);
        }
        status.setPayableAmount(payable);
        status.setPaidAmount(paid);
        return status;
    }

    /** The goods of a warehouse for a sales point, each in one reply with what goes with it. */
    private List<List<AbstractDTO>> goods(SignalingType signal, GetRequest get, Set<Long> organisations) {
        List<List<AbstractDTO>> replies = new ArrayList<>();
        list(DTOType.INVENTORY, organisations).map(Inventory.class::cast)
                .filter(inventory -> get.getRid().equals(inventory.getWarehouseId()) && !inventory.isClosed())
                .limit(get.getLimit()).forEach(inventory -> {
                    if (store.find(DTOType.BUNDLE, inventory.getBundleId()) instanceof Bundle bundle) {
                        List<AbstractDTO> reply = new ArrayList<>(List.of(signal, bundle));
                        Stream.of(DTOType.PRICE, DTOType.TAX, DTOType.PACKAGING).map(type -> latest(type, bundle.getId()))
                                .filter(Objects::nonNull).forEach(reply::add);
                        reply.add(stock(inventory));
                        reply.add(Records.info(ResponseMessage.STREAM_PART));
                        replies.add(reply);
                    }
                });
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    private WarehouseStatus stock(Inventory inventory) {
        List<WarehouseIn> in = store.list(DTOType.WAREHOUSE_IN).stream().map(WarehouseIn.class::cast)
                .filter(goodsIn -> inventory.getId().equals(goodsIn.getInventoryId())).toList();
        double out = store.list(DTOType.WAREHOUSE_OUT).stream().map(WarehouseOut.class::cast)
                .filter(goodsOut -> inventory.getId().equals(goodsOut.getInventoryId()) && goodsOut.reducesInventory())
                .mapToDouble(WarehouseOut::getMeasurementUnitValue).sum();
        WarehouseStatus status = new WarehouseStatus(inventory.getBundleId(), inventory.getId(),
                in.stream().mapToDouble(WarehouseIn::getMeasurementUnitValue).sum(), out);
        status.setReservationUnit(store.list(DTOType.RESERVATION).stream().map(Reservation.class::cast)
                .filter(reservation -> inventory.getId().equals(reservation.getInventoryId())
                        && store.find(DTOType.RESERVATION_ORDER, reservation.getReservationOrderId()) instanceof ReservationOrder order
                        && holds(order))
                .mapToDouble(Reservation::getMeasurementUnitValue).sum());
        // Goods bought in a purchase unit of their own give the stock in that unit too.
        if (!in.isEmpty() && in.stream().allMatch(goodsIn -> goodsIn.getPurchaseMeasurementUnitId() != null)) {
            status.setPurchaseUnitId(in.get(in.size() - 1).getPurchaseMeasurementUnitId());
            status.setPurchaseUnitValue(in.stream().mapToDouble(WarehouseIn::getPurchaseMeasurementUnitValue).sum());
        }
        return status;
    }

    /** Whether a reservation order still holds its goods. */
    private static boolean holds(ReservationOrder order) {
        return (order.getStatus() == ReservationOrder.ReservationStatus.ACTIVE
                || order.getStatus() == ReservationOrder.ReservationStatus.READY_FOR_DELIVERY)
                && (order.getExpiration() == null || order.getExpiration().isAfter(Instant.now()));
    }

    private DTOWithId latest(DTOType type, String bundleId) {
        return store.list(type).stream().filter(record -> bundleId.equals(((Appendable) record).getBundleId()))
                .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
    }

    private String warehouseOf(String inventoryId) {
        return store.find(DTOType.INVENTORY, inventoryId) instanceof Inventory inventory ? inventory.getWarehouseId() : null;
    }

    private String titleOf(String bundleId) {
        return store.find(DTOType.BUNDLE, bundleId) instanceof Bundle bundle ? bundle.getTitle() : null;
    }

    private double taxRateOf(String bundleId) {
        return latest(DTOType.TAX, bundleId) instanceof Tax tax ? tax.getTax() : 0.0;
    }

    private int nextNumber(OrganizationObject order) {
        return orderNumbers.merge(order.getType() + ":" + order.getOrganizationId(), 1, Integer::sum);
    }
}
