/*
 * Holds the in-memory data for organizations in a JavaFX client: observable lists of entities,
 * tree registries for deliverables and teams, and properties for the selected organization and the
 * base currency. initialize() fills the enum lists, creates both registry roots and the detail
 * map, and binds the member and membership filters to the selected organization. It then posts
 * loadCache() to the FX thread, which appends stored members, memberships, customers,
 * deliverables, bundles and instances and schedules their periodic write-back. Lookups scan their
 * list and return the first match or null, and several of them give null until an organization is
 * selected.
 */
package com.zalvotor.core.module.org;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.BundleEntity;
import com.zalvotor.core.model.CustomerEntity;
import com.zalvotor.core.model.DeliverableEntity;
import com.zalvotor.core.model.InstanceEntity;
import com.zalvotor.core.model.MemberEntity;
import com.zalvotor.core.model.MembershipEntity;
import com.zalvotor.core.module.AbstractModule;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.TreeItemRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;

/**
 * Getters hand out the same list, map and property instances the module keeps, so callers' edits
 * are seen by the filtered views and by the periodic write-back.
 */
public class OrgModule extends AbstractModule {

    private UUID orgActor;
    private final ObservableList<Appendable.Type> appendableTypeList = FXCollections.observableArrayList();
    private final ObservableList<WarehouseOut.Reason> warehouseOutReasonList = FXCollections.observableArrayList();
    private final ObservableList<ExchangeRate> exchangeRateList = FXCollections.observableArrayList();
    private final ObservableList<TransactionCategory> transactionCategoryList = FXCollections.observableArrayList();
    private final ObservableList<Bundle> bundleList = FXCollections.observableArrayList();
    private final ObservableList<Instance> instanceList = FXCollections.observableArrayList();
    private final ObservableList<Member> memberList = FXCollections.observableArrayList();
    /**
     * Live view over memberList that changes as memberList changes; until initialize() binds its
     * predicate, the predicate is null and every member passes.
     */
    private final FilteredList<Member> filterableMemberList = new FilteredList<>(memberList);
    private final ObservableList<Membership> membershipList = FXCollections.observableArrayList();
    private final FilteredList<Membership> filterableMembershipList = new FilteredList<>(membershipList);
    private final ObservableList<Organization> organizationList = FXCollections.observableArrayList();
    private final ObservableList<Supplier> supplierList = FXCollections.observableArrayList();
    private final ObservableList<PurchaseOrder> purchaseOrderList = FXCollections.observableArrayList();
    private final ObservableList<Customer> customerList = FXCollections.observableArrayList();
    private final ObservableList<Warehouse> warehouseList = FXCollections.observableArrayList();
    private final ObservableList<ReservationOrder> reservationOrderList = FXCollections.observableArrayList();
    private final ObservableList<SalesOrder> salesOrderList = FXCollections.observableArrayList();
    private final ObservableList<Transaction> transactionList = FXCollections.observableArrayList();
    private final ObservableList<WorkTime> workTimeList = FXCollections.observableArrayList();
    /**
     * Created in initialize() and null before it; the backing ConcurrentHashMap rejects null keys
     * and values.
     */
    private ObservableMap<Long, OrganizationDetail> organizationDetailMap;
    /**
     * Both registries are null until initialize() creates them and sets their roots.
     */
    private TreeItemRegistry<Deliverable> deliverableRegistry;
    private TreeItemRegistry<Team> teamRegistry;
    /**
     * Starts null; while it is null both filtered lists are empty and the user lookups below
     * return null.
     */
    private final ObjectProperty<Organization> selectedOrganization = new SimpleObjectProperty<>(null);
    private final ObjectProperty<Currency> baseCurrency = new SimpleObjectProperty<>(null);


    /**
     * Does no setup; initialize() must run before the filters, registries or detail map are
     * usable.
     */
    public OrgModule(ApplicationContext context) {
        super(context);

    }

    @Override
    public void initialize() {
        // Each list receives every constant of its enum, in declaration order.
        appendableTypeList.addAll(Appendable.Type.values());
        warehouseOutReasonList.addAll(WarehouseOut.Reason.values());
        deliverableRegistry = new TreeItemRegistry<>();
        // The root goes into the registry before loadCache() adds stored deliverables under it,
        // which is why loadCache() is posted only at the end of initialize().
        Deliverable root = new Deliverable();
        root.setId("#-3:-3");
        root.setShortCode("ROOT");
        root.setTitle("DEFAULT ROOT");
        deliverableRegistry.initialize(root);
        teamRegistry = new TreeItemRegistry<>();
        Team teamRoot = new Team();
        // The team root uses the same id as the deliverable root; the two registries are separate,
        // so the ids do not clash.
        teamRoot.setId("#-3:-3");
        teamRoot.setName("ROOT");
        teamRegistry.initialize(teamRoot);
        // Listeners are notified only for changes made through the observable wrapper, not for
        // writes made straight to dm.
        Map<Long, OrganizationDetail> dm = new ConcurrentHashMap<>();
        organizationDetailMap = FXCollections.observableMap(dm);

        ObjectProperty<Predicate<Member>> memberFilter = new SimpleObjectProperty<>();
        // The binding builds a new predicate each time selectedOrganization changes, and the
        // FilteredList re-filters on every new predicate. For example, if the selected
        // organization's id is 7 and the members have ids 7, 7 and 9, two are shown. Members with
        // a null organization id never pass.
        memberFilter.bind(Bindings.createObjectBinding(() -> member ->
                        selectedOrganization.get() != null &&
                                selectedOrganization.get().getOrganizationId()
                                        .equals(member.getOrganizationId()),
                selectedOrganization
        ));
        // Because the predicate is bound, any later direct set on it throws, so a different filter
        // has to replace this binding.
        filterableMemberList.predicateProperty().bind(memberFilter);

        ObjectProperty<Predicate<Membership>> membershipFilter = new SimpleObjectProperty<>();
        membershipFilter.bind(Bindings.createObjectBinding(() -> membership ->
                        selectedOrganization.get() != null &&
                                selectedOrganization.get().getOrganizationId()
                                        .equals(membership.getOrganizationId()),
                selectedOrganization
        ));
        filterableMembershipList.predicateProperty().bind(membershipFilter);

        // Runs after initialize() returns, on the FX thread, so the appends to observable lists
        // reach listeners on the thread that owns the UI.
        Platform.runLater(this::loadCache);
    }

    /**
     * Appends without clearing, so a second call would duplicate entries. Only these six kinds are
     * read from storage; the other lists are left as they are.
     */
    private void loadCache() {
        StorageModule storage = context().getStorageModule();
        storage.getMemberDAO().loadAll().stream()
                .map(MemberEntity::toMember)
                .forEach(memberList::add);
        storage.getMembershipDAO().loadAll().stream()
                .map(MembershipEntity::toMembership)
                .forEach(membershipList::add);
        storage.getCustomerDAO().loadAll().stream()
                .map(CustomerEntity::toCustomer)
                .forEach(customerList::add);
        storage.getDeliverableDAO().loadAll().stream()
                .map(DeliverableEntity::toDeliverable)
                .forEach(deliverableRegistry::add);
        storage.getBundleDAO().loadAll().stream()
                .map(BundleEntity::toBundle)
                .forEach(bundleList::add);
        storage.getInstanceDAO().loadAll().stream()
                .map(InstanceEntity::toInstance)
                .forEach(instanceList::add);

        // periodically write the in-memory lists back to local storage on the FX thread
        context().getExecutor().scheduleWithFixedDelay(() -> {
            // The scheduled task runs on the executor thread and only posts work, so each list is
            // written on the FX thread as its own runnable. With a fixed delay counted from the
            // end of each run, writes happen at about 2, 5 and 8 minutes after loadCache(), and so
            // on.
            Platform.runLater(() -> storage.cache(memberList, storage.getMemberDAO(), MemberEntity::new));
            Platform.runLater(() -> storage.cache(membershipList, storage.getMembershipDAO(), MembershipEntity::new));
            Platform.runLater(() -> storage.cache(customerList, storage.getCustomerDAO(), CustomerEntity::new));
            // getAll() runs when the posted runnable executes, so each write picks up the
            // registry's current contents.
            Platform.runLater(() -> storage.cache(deliverableRegistry.getAll(), storage.getDeliverableDAO(), DeliverableEntity::new));
            Platform.runLater(() -> storage.cache(bundleList, storage.getBundleDAO(), BundleEntity::new));
            Platform.runLater(() -> storage.cache(instanceList, storage.getInstanceDAO(), InstanceEntity::new));
        }, 2, 3, TimeUnit.MINUTES);
    }

    @Override
    public UUID getActor() {
        return orgActor;
    }

    /**
     * Searches only the filtered view, so a member of another organization gives null, and any id
     * gives null while no organization is selected.
     */
    public Member getFilteredMember(String id) {
        return filterableMemberList.stream().filter(member -> member.getId().equals(id)).findFirst().orElse(null);
    }

    public ObjectProperty<Organization> selectedOrganizationProperty() {
        return selectedOrganization;
    }

    public ObjectProperty<Currency> baseCurrencyProperty() {
        return baseCurrency;
    }

    public ObservableList<Appendable.Type> getAppendableTypeList() {
        return appendableTypeList;
    }

    public ObservableList<WarehouseOut.Reason> getWarehouseOutReasonList() {
        return warehouseOutReasonList;
    }

    /**
     * Tries the exact direction first and falls back to the reverse pair. If only an A→B rate is
     * stored, asking for B→A returns that A→B object, so callers must check its from and to ids to
     * know whether to invert it. Returns null when neither direction is listed.
     */
    public ExchangeRate getExchangeRate(String fromCurrencyId, String toCurrencyId) {
        ExchangeRate exchangeRate = exchangeRateList.stream()
                .filter(rate -> rate.getFromCurrencyId().equals(fromCurrencyId) && rate.getToCurrencyId().equals(toCurrencyId))
                .findFirst().orElse(null);
        if (exchangeRate == null) {
            exchangeRate = exchangeRateList.stream()
                    .filter(rate -> rate.getFromCurrencyId().equals(toCurrencyId) && rate.getToCurrencyId().equals(fromCurrencyId))
                    .findFirst().orElse(null);
        }
        return exchangeRate;
    }

    public ObservableList<ExchangeRate> getExchangeRateList() {
        return exchangeRateList;
    }

    public TransactionCategory getTransactionCategory(String id) {
        return transactionCategoryList.stream().filter(category -> category.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<TransactionCategory> getTransactionCategoryList() {
        return transactionCategoryList;
    }

    /**
     * Unlike the other id lookups, this one also requires the bundle to belong to the currently
     * selected organization.
     */
    public Bundle getBundle(String id) {
        return bundleList.stream()
                .filter(bundle -> bundle.belongsTo(selectedOrganization.get()) && bundle.getId().equals(id))
                .findFirst().orElse(null);
    }

    public ObservableList<Bundle> getBundleList() {
        return bundleList;
    }

    public ObservableList<Instance> getInstanceList() {
        return instanceList;
    }

    public ObservableList<Member> getMemberList() {
        return memberList;
    }

    public FilteredList<Member> getFilterableMemberList() {
        return filterableMemberList;
    }

    public ObservableList<Membership> getMembershipList() {
        return membershipList;
    }

    public FilteredList<Membership> getFilterableMembershipList() {
        return filterableMembershipList;
    }

    /**
     * Matches on both the member id and the member's organization id, so a membership for the same
     * member id in another organization is skipped.
     */
    public Membership getMembership(Member member) {
        return membershipList.stream()
                .filter(membership -> membership.getMemberId().equals(member.getId()) &&
                        membership.getOrganizationId().equals(member.getOrganizationId()))
                .findFirst().orElse(null);
    }

    /**
     * Uses the current user's id from the application context.
     */
    public Member getMemberForUser() {
        return getMemberForUser(context().getUserId());
    }

    /**
     * Compares organization ids with Objects.equals, so two null ids count as equal; with no
     * selected organization the result is null.
     */
    public Member getMemberForUser(long userId) {
        Organization org = selectedOrganization.get();
        if (org != null) return memberList.stream().filter(member -> member.getUserId() == userId
                && Objects.equals(member.getOrganizationId(), org.getOrganizationId())
        ).findFirst().orElse(null);
        return null;
    }

    /**
     * Each step of the chain from member to membership to role returns null as soon as a link is
     * missing.
     */
    public Membership getMembershipForUser() {
        Member member = getMemberForUser();
        if (member != null)
            return getMembership(member);
        return null;
    }

    public Role getMemberRoleForUser() {
        Membership membership = getMembershipForUser();
        // Resolves the membership's role id through the parameter module's role registry.
        if (membership != null)
            return context().getParameterModule().getRoleRegistry().get(membership.getRoleId());
        return null;
    }

    public ObservableList<Organization> getOrganizationList() {
        return organizationList;
    }

    public ObservableMap<Long, OrganizationDetail> getOrganizationDetailMap() {
        return organizationDetailMap;
    }

    /**
     * Like the other plain id lookups, this scans the whole list and returns the first match or
     * null, without any check on the selected organization.
     */
    public Supplier getSupplier(String id) {
        return supplierList.stream().filter(supplier -> supplier.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<Supplier> getSupplierList() {
        return supplierList;
    }

    public PurchaseOrder getPurchaseOrder(String id) {
        return purchaseOrderList.stream().filter(order -> order.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<PurchaseOrder> getPurchaseOrderList() {
        return purchaseOrderList;
    }

    public Customer getCustomer(String id) {
        return customerList.stream().filter(customer -> customer.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<Customer> getCustomerList() {
        return customerList;
    }

    /**
     * Null until initialize() has run.
     */
    public TreeItemRegistry<Deliverable> getDeliverableRegistry() {
        return deliverableRegistry;
    }

    public TreeItemRegistry<Team> getTeamRegistry() {
        return teamRegistry;
    }

    public Warehouse getWarehouse(String id) {
        return warehouseList.stream().filter(warehouse -> warehouse.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<Warehouse> getWarehouseList() {
        return warehouseList;
    }

    /**
     * loadCache() and the periodic write-back do not touch this list or the ones below it, so
     * their contents come only from callers.
     */
    public ObservableList<ReservationOrder> getReservationOrderList() {
        return reservationOrderList;
    }

    public ObservableList<SalesOrder> getSalesOrderList() {
        return salesOrderList;
    }

    public ObservableList<Transaction> getTransactionList() {
        return transactionList;
    }

    public ObservableList<WorkTime> getWorkTimeList() {
        return workTimeList;
    }

}
