package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.cashflow.TransactionStatus;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.report.CCAgentReport;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.report.SalesSummary;
import com.zalvotor.model.dto.org.report.SalesSummaryHeader;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the area of the
 * organisation service for cash flow, reports and the timesheet. What it is given is stored in the
 * general store; each report is computed from the stored records of the organisation a request acts
 * in, dated by their creation time.
 * <ul>
 * <li>A conversion out of a currency into another (CONVERSION_OUT with an exchange currency) is
 * stored with its other half, a CONVERSION_IN of the exchanged amount in the exchange currency; the
 * reply carries both in a Container.</li>
 * <li>Transactions asked for with a FiscalYear: those of that year.</li>
 * <li>TRANSACTION_STATUS: per currency, the sums of the inflows and of the outflows.</li>
 * <li>SALES_REPORT of a FiscalYear: per bundle, a SalesReport of each month with goods in
 * (WarehouseIn: units, cost) or out (a WarehouseOut that reduces the stock: units; a sale's: amount
 * after discount), and a WarehouseStatus of its units in and out until the end of the year.</li>
 * <li>SALES_SUMMARY of a FiscalYear: the months' sums over the bundles, with the gross profit of the
 * moving average price (PriceCalculator) and the taxes of goods in and out; a header with the
 * year's gross profit, the stock value at its end, what customers still owe of the year's sales
 * orders less what they paid in that year (credit) and what the year's goods in from suppliers cost
 * less what suppliers were paid that year (debt).</li>
 * <li>CC_AGENT_REPORT of a member: per bundle and month of this year, the goods out of sales that
 * the member's user recorded.</li>
 * <li>WORK_TIME of a day of this year: the entries begun that day or the day before; of a member:
 * his entries.</li>
 * <li>WORK_TIME_REPORT: per member, the hours of his closed entries in each month of this year, an
 * entry counting at most 12 hours.</li>
 * <li>PRICE_LIST, of all bundles or of one: each bundle's latest price and packaging.</li>
 * </ul>
 */
public class Reports implements Area {

    private static final long MAX_WORK_MINUTES = 720;

    private final Organisations store;

    public Reports(Organisations store) {
        this.store = store;
    }

    @Override
    public List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        if (signal.getEvent() == SignalingType.Event.CREATE && request.get(signal.getTarget()) instanceof Transaction tx
                && tx.getTransactionType() == Transaction.TransactionType.CONVERSION_OUT && tx.getExchangeCurrencyId() != null) {
            return convert(userId, signal, tx);
        }
        if (signal.getEvent() != SignalingType.Event.GET || !(request.get(DTOType.GET_REQUEST) instanceof GetRequest get)) {
            return null;
        }
        Scope scope = new Scope(userId, request);
        int year = request.get(DTOType.FISCAL_YEAR) instanceof FiscalYear fiscalYear ? fiscalYear.getYear() : Year.now().getValue();
        return switch (signal.getTarget()) {
            case TRANSACTION -> request.containsKey(DTOType.FISCAL_YEAR)
                    ? stream(signal, get, records(scope, DTOType.TRANSACTION, Transaction.class).filter(tx -> year(tx) == year)) : null;
            case TRANSACTION_STATUS -> status(signal, scope);
            case SALES_REPORT -> salesReport(signal, scope, year);
            case SALES_SUMMARY -> salesSummary(signal, scope, year);
            case CC_AGENT_REPORT -> agentReport(signal, scope, get);
            case WORK_TIME -> workTime(signal, scope, get);
            case WORK_TIME_REPORT -> workTimeReport(signal, scope);
            case PRICE_LIST -> priceList(signal, scope, get);
            default -> null;
        };
    }

    private List<List<AbstractDTO>> convert(long userId, SignalingType signal, Transaction out) {
        Transaction in = new Transaction();
        in.setOrganizationId(out.getOrganizationId());
        in.setTransactionType(Transaction.TransactionType.CONVERSION_IN);
        in.setCurrencyId(out.getExchangeCurrencyId());
        in.setAmount(out.getExchangeAmount());
        in.setExchangeCurrencyId(out.getCurrencyId());
        in.setExchangeAmount(out.getAmount());
        in.setExchangeRate(out.getExchangeRate());
        in.setCategoryId(out.getCategoryId());
        in.setDescription(out.getDescription());
        Container both = new Container();
        both.getDtoSet().add(store.create(userId, out));
        both.getDtoSet().add(store.create(userId, in));
        return List.of(List.of(signal, both, Records.info(ResponseMessage.DONE)));
    }

    private List<List<AbstractDTO>> status(SignalingType signal, Scope scope) {
        Map<String, TransactionStatus> sums = new LinkedHashMap<>();
        records(scope, DTOType.TRANSACTION, Transaction.class).forEach(tx -> {
            TransactionStatus sum = sums.computeIfAbsent(tx.getCurrencyId(),
                    currency -> new TransactionStatus(currency, BigDecimal.ZERO, BigDecimal.ZERO));
            if (tx.isInflow()) {
                sum.setInAmount(sum.getInAmount().add(tx.getAmount()));
            } else if (tx.isOutflow()) {
                sum.setOutAmount(sum.getOutAmount().add(tx.getAmount()));
            }
        });
        Container container = new Container();
        container.getDtoSet().addAll(sums.values());
        return List.of(List.of(signal, container, Records.info(ResponseMessage.DONE)));
    }

    /** Who asks, and the rest of the request, which names the organisation he acts in. */
    private record Scope(long userId, Map<DTOType, AbstractDTO> request) {
    }

    /** The goods in and out of one bundle, with its reports of each month of a year. */
    private record Stock(Bundle bundle, List<WarehouseIn> in, List<WarehouseOut> out, EnumMap<Month, SalesReport> months) {
    }

    private List<Stock> stock(Scope scope, int year) {
        List<WarehouseIn> allIn = records(scope, DTOType.WAREHOUSE_IN, WarehouseIn.class).toList();
        List<WarehouseOut> allOut = records(scope, DTOType.WAREHOUSE_OUT, WarehouseOut.class)
                .filter(WarehouseOut::reducesInventory).toList();
        return records(scope, DTOType.BUNDLE, Bundle.class).map(bundle -> {
            Predicate<Appendable> of = movement -> bundle.getId().equals(movement.getBundleId()) && year(movement) <= year;
            Stock stock = new Stock(bundle, allIn.stream().filter(of).toList(), allOut.stream().filter(of).toList(),
                    new EnumMap<>(Month.class));
            stock.in().stream().filter(in -> year(in) == year).forEach(in -> {
                SalesReport report = report(stock, in);
                report.setWhiUnit(report.getWhiUnit() + in.getMeasurementUnitValue());
                report.setCost(report.getCost().add(in.getTotalCost()));
            });
            stock.out().stream().filter(out -> year(out) == year).forEach(out -> {
                SalesReport report = report(stock, out);
                report.setWhoUnit(report.getWhoUnit() + out.getMeasurementUnitValue());
                report.setSalesAmount(report.getSalesAmount().add(sales(out, bundle)));
            });
            return stock;
        }).toList();
    }

    private static SalesReport report(Stock stock, DTOWithId movement) {
        return stock.months().computeIfAbsent(date(movement.getCreatedAt()).getMonth(), month -> {
            SalesReport report = new SalesReport();
            report.setBundleId(stock.bundle().getId());
            report.setMonth(month);
            return report;
        });
    }

    private List<List<AbstractDTO>> salesReport(SignalingType signal, Scope scope, int year) {
        List<List<AbstractDTO>> replies = new ArrayList<>();
        for (Stock stock : stock(scope, year)) {
            Container months = new Container();
            months.getDtoSet().addAll(stock.months().values());
            WarehouseStatus status = new WarehouseStatus(stock.bundle().getId(), null,
                    stock.in().stream().mapToDouble(WarehouseIn::getMeasurementUnitValue).sum(),
                    stock.out().stream().mapToDouble(WarehouseOut::getMeasurementUnitValue).sum());
            replies.add(List.of(signal, stock.bundle(), months, status, Records.info(ResponseMessage.STREAM_PART)));
        }
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    private List<List<AbstractDTO>> salesSummary(SignalingType signal, Scope scope, int year) {
        EnumMap<Month, SalesSummary> months = new EnumMap<>(Month.class);
        SalesSummaryHeader header = new SalesSummaryHeader();
        for (Stock stock : stock(scope, year)) {
            PriceCalculator.calculateMovingAverage(stock.bundle(), stock.months());
            stock.months().values().forEach(report -> {
                SalesSummary summary = months.computeIfAbsent(report.getMonth(), month -> {
                    SalesSummary empty = new SalesSummary();
                    empty.setMonth(month);
                    return empty;
                });
                summary.setWhiUnit(summary.getWhiUnit() + report.getWhiUnit());
                summary.setWhoUnit(summary.getWhoUnit() + report.getWhoUnit());
                summary.setCost(summary.getCost().add(report.getCost()));
                summary.setSalesAmount(summary.getSalesAmount().add(report.getSalesAmount()));
                summary.setGrossProfit(summary.getGrossProfit().add(report.getGrossProfit()));
            });
            stock.in().stream().filter(in -> year(in) == year).forEach(in -> {
                SalesSummary summary = months.get(date(in.getCreatedAt()).getMonth());
                summary.setWhiTax(summary.getWhiTax().add(in.getTax()));
            });
            stock.out().stream().filter(out -> year(out) == year).forEach(out -> {
                SalesSummary summary = months.get(date(out.getCreatedAt()).getMonth());
                summary.setWhoTax(summary.getWhoTax().add(PriceCalculator.calculateTax(out, sales(out, stock.bundle()))));
            });
            stock.months().values().stream().max(Comparator.comparing(SalesReport::getMonth)).ifPresent(last ->
                    header.setTotalStockValue(header.getTotalStockValue().add(last.getRemainingStockValue())));
        }
        months.values().forEach(summary -> header.setGrossProfit(header.getGrossProfit().add(summary.getGrossProfit())));
        header.setCredit(records(scope, DTOType.SALES_ORDER, SalesOrder.class).filter(order -> year(order) == year)
                .map(order -> order.getTotalAmount().subtract(order.getPaidAmount())).reduce(BigDecimal.ZERO, BigDecimal::add)
                .subtract(paid(scope, year, Transaction.OwnerType.CUSTOMER)));
        BigDecimal supplied = records(scope, DTOType.WAREHOUSE_IN, WarehouseIn.class)
                .filter(in -> in.getSupplierId() != null && year(in) == year)
                .map(WarehouseIn::getTotalCost).reduce(BigDecimal.ZERO, BigDecimal::add);
        header.setDebt(supplied.subtract(paid(scope, year, Transaction.OwnerType.SUPPLIER)));
        Container container = new Container();
        container.getDtoSet().addAll(months.values());
        return List.of(List.of(signal, header, container, Records.info(ResponseMessage.DONE)));
    }

    /**
     * The amount of a goods out after discount if it is a sale; other goods out (used up, lost,
     * ...) leave the stock but bring in nothing.
     */
    private static BigDecimal sales(WarehouseOut out, Bundle bundle) {
        return out.getReason() == WarehouseOut.Reason.SELLING ? PriceCalculator.calculateAmount(out, bundle) : BigDecimal.ZERO;
    }

    /**
     * What the year's cash flow paid suppliers or was paid by customers, as their payment status
     * counts it (see Trade): a supplier is paid by outflows, a customer pays by inflows, and the
     * other way is a refund; an exchanged amount counts in the base currency.
     */
    private BigDecimal paid(Scope scope, int year, Transaction.OwnerType owner) {
        return records(scope, DTOType.TRANSACTION, Transaction.class).filter(tx -> tx.getOwnerType() == owner && year(tx) == year)
                .map(tx -> {
                    BigDecimal amount = tx.getExchangeAmount().signum() > 0 ? tx.getExchangeAmount() : tx.getAmount();
                    return tx.isOutflow() == (owner == Transaction.OwnerType.SUPPLIER) ? amount : amount.negate();
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private List<List<AbstractDTO>> agentReport(SignalingType signal, Scope scope, GetRequest get) {
        Long agent = store.find(DTOType.MEMBER, get.getRid()) instanceof Member member ? member.getUserId() : null;
        int year = Year.now().getValue();
        Map<String, EnumMap<Month, CCAgentReport>> bundles = new LinkedHashMap<>();
        records(scope, DTOType.WAREHOUSE_OUT, WarehouseOut.class)
                .filter(out -> agent != null && out.getCreatedBy() == agent && year(out) == year
                        && out.getReason() == WarehouseOut.Reason.SELLING
                        && store.find(DTOType.BUNDLE, out.getBundleId()) != null)
                .forEach(out -> {
                    Bundle bundle = (Bundle) store.find(DTOType.BUNDLE, out.getBundleId());
                    CCAgentReport report = bundles.computeIfAbsent(out.getBundleId(), id -> new EnumMap<>(Month.class))
                            .computeIfAbsent(date(out.getCreatedAt()).getMonth(), month -> {
                                CCAgentReport empty = new CCAgentReport();
                                empty.setBundleId(out.getBundleId());
                                empty.setMonth(month);
                                return empty;
                            });
                    report.setWhoUnit(report.getWhoUnit() + out.getMeasurementUnitValue());
                    report.setSalesAmount(report.getSalesAmount().add(PriceCalculator.calculateAmount(out, bundle)));
                });
        List<List<AbstractDTO>> replies = new ArrayList<>();
        bundles.forEach((id, months) -> {
            Container container = new Container();
            container.getDtoSet().addAll(months.values());
            replies.add(List.of(signal, store.find(DTOType.BUNDLE, id), container, Records.info(ResponseMessage.STREAM_PART)));
        });
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    private List<List<AbstractDTO>> workTime(SignalingType signal, Scope scope, GetRequest get) {
        Stream<WorkTime> entries = records(scope, DTOType.WORK_TIME, WorkTime.class);
        if (get.getRidType() == DTOType.WORK_TIME && get.getRid() != null) {
            LocalDate day = LocalDate.now().withDayOfYear(Integer.parseInt(get.getRid()));
            Set<LocalDate> days = Set.of(day, day.minusDays(1));
            return stream(signal, get, entries.filter(entry -> days.contains(date(entry.getStart().toEpochMilli()))));
        }
        if (get.getRidType() == DTOType.MEMBER) {
            return stream(signal, get, entries.filter(entry -> Objects.equals(get.getRid(), entry.getMemberId())));
        }
        return null;
    }

    private List<List<AbstractDTO>> workTimeReport(SignalingType signal, Scope scope) {
        int year = Year.now().getValue();
        List<WorkTime> entries = records(scope, DTOType.WORK_TIME, WorkTime.class)
                .filter(entry -> entry.getEnd() != null && date(entry.getStart().toEpochMilli()).getYear() == year).toList();
        List<List<AbstractDTO>> replies = new ArrayList<>();
        records(scope, DTOType.MEMBER, Member.class).forEach(member -> {
            EnumMap<Month, WorkTimeReport> months = new EnumMap<>(Month.class);
            entries.stream().filter(entry -> member.getId().equals(entry.getMemberId())).forEach(entry -> {
                WorkTimeReport report = months.computeIfAbsent(date(entry.getStart().toEpochMilli()).getMonth(), month -> {
                    WorkTimeReport empty = new WorkTimeReport();
                    empty.setMemberId(member.getId());
                    empty.setMonth(month);
                    return empty;
                });
                long minutes = Math.min(Duration.between(entry.getStart(), entry.getEnd()).toMinutes(), MAX_WORK_MINUTES);
                report.setHours(report.getHours() + minutes / 60.0);
            });
            Container container = new Container();
            container.getDtoSet().addAll(months.values());
            replies.add(List.of(signal, member, container, Records.info(ResponseMessage.STREAM_PART)));
        });
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    private List<List<AbstractDTO>> priceList(SignalingType signal, Scope scope, GetRequest get) {
        List<List<AbstractDTO>> replies = new ArrayList<>();
        records(scope, DTOType.BUNDLE, Bundle.class)
                .filter(bundle -> get.getRidType() != DTOType.BUNDLE || bundle.getId().equals(get.getRid()))
                .forEach(bundle -> {
                    Container container = new Container();
                    Stream.of(DTOType.PRICE, DTOType.PACKAGING)
                            .map(type -> records(scope, type, Appendable.class)
                                    .filter(part -> bundle.getId().equals(part.getBundleId()))
                                    .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null))
                            .filter(Objects::nonNull).forEach(container.getDtoSet()::add);
                    if (!container.getDtoSet().isEmpty()) {
                        replies.add(List.of(signal, container, Records.info(ResponseMessage.STREAM_PART)));
                    }
                });
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    /**
     * Each record of the stream with STREAM_PART, as the general store lists them (changed after
     * the request's time, oldest change first, at most its limit), then END_OF_STREAM.
     */
    private static List<List<AbstractDTO>> stream(SignalingType signal, GetRequest get, Stream<? extends DTOWithId> records) {
        List<List<AbstractDTO>> replies = new ArrayList<>();
        records.filter(record -> record.getUpdatedAt() > get.getTimestamp())
                .sorted(Comparator.comparingLong(DTOWithId::getUpdatedAt)).limit(get.getLimit())
                .forEach(record -> replies.add(List.of(signal, record, Records.info(ResponseMessage.STREAM_PART))));
        replies.add(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        return replies;
    }

    private <T> Stream<T> records(Scope scope, DTOType type, Class<T> kind) {
        return store.visible(scope.userId(), type, scope.request()).filter(kind::isInstance).map(kind::cast);
    }

    private static int year(DTOWithId record) {
        return date(record.getCreatedAt()).getYear();
    }

    private static LocalDate date(long timestamp) {
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
