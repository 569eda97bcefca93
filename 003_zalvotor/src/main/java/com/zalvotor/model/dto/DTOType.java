/*
 * Maps each wire type code to a data transfer class and a factory for it, so a reader can turn a
 * numeric code into a fresh, empty object. Each constant carries a code stored as a short, the
 * class it stands for and a supplier that builds an instance. A static table, filled once from
 * values(), backs reverse(); GetRequest.parse uses reverse() to turn a 16-bit field back into a
 * constant, while getType() gives the code to write. Many constants share VoidDTO and carry no
 * data of their own, and two of them have no class at all.
 */
package com.zalvotor.model.dto;

import com.zalvotor.model.dto.cms.ContentId;
import com.zalvotor.model.dto.cms.DataChunk;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.idm.User;
import com.zalvotor.model.dto.index.BundleData;
import com.zalvotor.model.dto.index.search.SearchRequest;
import com.zalvotor.model.dto.index.search.SearchTerm;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.DeliverableHolder;
import com.zalvotor.model.dto.org.Favorite;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.InstanceHolder;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.MemberAction;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.org.appendable.Attachment;
import com.zalvotor.model.dto.org.appendable.Attribute;
import com.zalvotor.model.dto.org.appendable.Color;
import com.zalvotor.model.dto.org.appendable.Comment;
import com.zalvotor.model.dto.org.appendable.Component;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.DeliveryInfo;
import com.zalvotor.model.dto.org.appendable.Description;
import com.zalvotor.model.dto.org.appendable.Dimension;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Picture;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Priority;
import com.zalvotor.model.dto.org.appendable.Publisher;
import com.zalvotor.model.dto.org.appendable.Size;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.Thickness;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.appendable.Weight;
import com.zalvotor.model.dto.org.cashflow.Payment;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.cashflow.TransactionStatus;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.report.CCAgentReport;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.report.SalesSummary;
import com.zalvotor.model.dto.org.report.SalesSummaryHeader;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.CustomerOrder;
import com.zalvotor.model.dto.org.sales.CustomerOrderItem;
import com.zalvotor.model.dto.org.sales.Sales;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.setting.Permissions;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.parameter.AttributeType;
import com.zalvotor.model.dto.parameter.ContractType;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.model.dto.parameter.Gender;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.model.dto.parameter.Rating;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.parameter.StatusTypeMapping;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.io.InvalidObjectException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A collection of all possible types of communication object.
 */
public enum DTOType {
    SIGNALING_TYPE(180, SignalingType.class, SignalingType::new),
    // Support
    CONTAINER(186, Container.class, Container::new),
    /**
     * IntContainer.getType() returns this constant, which ties that class to code 187.
     */
    INT_CONTAINER(187, IntContainer.class, IntContainer::new),
    STRING_CONTAINER(188, StringContainer.class, StringContainer::new),
    // Operators
    ADDRESS(201, Address.class, Address::new),
    CONTACT(202, Contact.class, Contact::new),
    AUTH_DATA(204, AuthData.class, AuthData::new),
    DATA_CHUNK(210, DataChunk.class, DataChunk::new),
    FILE_CONTENT(211, FileContent.class, FileContent::new),
    CONTENT_ID(212, ContentId.class, ContentId::new),

    // Client calls
    CALLBACK(600, VoidDTO.class, VoidDTO::new),
    /**
     * This constant and the menu-group constants after it have no fields of their own;
     * createInstance() builds an empty VoidDTO for each of them.
     */
    RESERVED(690, VoidDTO.class, VoidDTO::new),
    // Menu group representation
    MENU_GROUP_ADMIN(691, VoidDTO.class, VoidDTO::new),
    MENU_GROUP_MANAGER(692, VoidDTO.class, VoidDTO::new),
    MENU_GROUP_WORK_TIME_AGENT(693, VoidDTO.class, VoidDTO::new),
    MENU_GROUP_BOOKKEEPER(694, VoidDTO.class, VoidDTO::new),
    MENU_GROUP_PURCHASING(696, VoidDTO.class, VoidDTO::new),
    MENU_GROUP_SALES(697, VoidDTO.class, VoidDTO::new),
    MENU_GROUP_REPORTER(699, VoidDTO.class, VoidDTO::new),

    // Domain
    FISCAL_YEAR(218, FiscalYear.class, FiscalYear::new),
    /**
     * Codes need not rise in declaration order. The lookup is keyed by the code, so these 2xx
     * domain constants can follow the 6xx menu groups.
     */
    ORG_IDENTITY(220, OrgIdentity.class, OrgIdentity::new),
    ORGANIZATION_DETAIL(221, VoidDTO.class, VoidDTO::new),
    ORGANIZATION(222, Organization.class, Organization::new),
    USER(223, User.class, User::new),
    /**
     * dtoClass is null here and for USER_PROFILE, so getDTOClass() returns null for these two
     * while createInstance() still returns a VoidDTO. Code that reflects on the class must handle
     * that.
     */
    USER_BOARD(224, null, VoidDTO::new),
    USER_PROFILE(225, null, VoidDTO::new),

    // Parameters
    ATTRIBUTE_TYPE(300, AttributeType.class, AttributeType::new),
    CONTRACT_TYPE(301, ContractType.class, ContractType::new),
    COUNTRY(302, Country.class, Country::new),
    CURRENCY(303, Currency.class, Currency::new),
    GENDER(304, Gender.class, Gender::new),
    DELIVERABLE_TYPE(310, DeliverableType.class, DeliverableType::new),
    DELIVERABLE_TYPE_MAPPING(312, DeliverableTypeMapping.class, DeliverableTypeMapping::new),
    RATING(313, Rating.class, Rating::new),
    ROLE(315, Role.class, Role::new),
    PROPERTY(327, Property.class, Property::new),
    STATUS_TYPE(328, StatusType.class, StatusType::new),
    STATUS_TYPE_MAPPING(329, StatusTypeMapping.class, StatusTypeMapping::new),
    UNIT(330, MeasurementUnit.class, MeasurementUnit::new),
    EXCHANGE_RATE(345, com.zalvotor.model.dto.org.setting.ExchangeRate.class, ExchangeRate::new),
    FAVORITE(347, Favorite.class, Favorite::new),
    PERMISSIONS(349, Permissions.class, Permissions::new),
    SETTINGS(350, Settings.class, Settings::new),
    PAYMENT_STATUS(353, com.zalvotor.model.dto.org.cashflow.PaymentStatus.class, PaymentStatus::new),
    TRANSACTION_CATEGORY(355, com.zalvotor.model.dto.org.setting.TransactionCategory.class, TransactionCategory::new),
    TRANSACTION_STATUS(356, com.zalvotor.model.dto.org.cashflow.TransactionStatus.class, TransactionStatus::new),

    // Entities and allied types
    BUNDLE(402, Bundle.class, Bundle::new),
    BUNDLE_DATA(404, BundleData.class, BundleData::new),
    DELIVERABLE_HOLDER(413, DeliverableHolder.class, DeliverableHolder::new),
    /**
     * Its code sits outside the 4xx run around it, as do SALES_SUMMARY, INSTANCE and PUBLISHER.
     * Only the number, not the position in the list, identifies a type in reverse().
     */
    INSTANCE_HOLDER(936, InstanceHolder.class, InstanceHolder::new),
    DELIVERABLE(414, Deliverable.class, Deliverable::new),
    MEMBER(415, Member.class, Member::new),
    MEMBERSHIP(416, Membership.class, Membership::new),
    TEAM(417, Team.class, Team::new),
    MEMBER_ACTION(418, MemberAction.class, MemberAction::new),
    PAYMENT(419, Payment.class, Payment::new),
    PURCHASE_ORDER(420, PurchaseOrder.class, PurchaseOrder::new),
    SALES(421, Sales.class, Sales::new),
    SALES_ORDER(422, SalesOrder.class, SalesOrder::new),
    SALES_REPORT(423, SalesReport.class, SalesReport::new),
    SALES_SUMMARY(724, SalesSummary.class, SalesSummary::new),
    SALES_SUMMARY_HEADER(725, SalesSummaryHeader.class, SalesSummaryHeader::new),
    SALES_ORDER_ITEM(424, SalesOrderItem.class, SalesOrderItem::new),
    TRANSACTION(425, Transaction.class, Transaction::new),
    CUSTOMER(426, Customer.class, Customer::new),
    SUPPLIER(427, Supplier.class, Supplier::new),
    CC_AGENT_REPORT(428, CCAgentReport.class, CCAgentReport::new),
    WAREHOUSE(430, Warehouse.class, Warehouse::new),
    WAREHOUSE_STATUS(431, WarehouseStatus.class, WarehouseStatus::new),
    WORK_TIME(434, WorkTime.class, WorkTime::new),
    WORK_TIME_REPORT(435, WorkTimeReport.class, WorkTimeReport::new),
    RESERVATION(438, com.zalvotor.model.dto.org.reservation.Reservation.class, Reservation::new),
    RESERVATION_ORDER(439, ReservationOrder.class, ReservationOrder::new),
    CUSTOMER_ORDER(441, com.zalvotor.model.dto.org.sales.CustomerOrder.class, CustomerOrder::new),
    CUSTOMER_ORDER_ITEM(442, com.zalvotor.model.dto.org.sales.CustomerOrderItem.class, CustomerOrderItem::new),
    // Appended types
    ATTACHMENT(444, Attachment.class, Attachment::new),
    ATTRIBUTE(445, Attribute.class, Attribute::new),
    COLOR(447, Color.class, Color::new),
    COMMENT(448, Comment.class, Comment::new),
    COMPONENT(449, Component.class, Component::new),
    COST(450, Cost.class, Cost::new),
    DELIVERY_INFO(453, DeliveryInfo.class, DeliveryInfo::new),
    DESCRIPTION(454, Description.class, Description::new),
    DIMENSION(455, Dimension.class, Dimension::new),
    INSTANCE(700, com.zalvotor.model.dto.org.appendable.Instance.class, Instance::new),
    PICTURE(457, Picture.class, Picture::new),
    PACKAGING(458, Packaging.class, Packaging::new),
    PRICE(459, Price.class, Price::new),
    PRIORITY(460, Priority.class, Priority::new),
    PUBLISHER(800, Publisher.class, Publisher::new),
    STATUS_REPORT(461, StatusReport.class, StatusReport::new),
    SIZE(462, Size.class, Size::new),
    TAX(470, Tax.class, Tax::new),
    THICKNESS(471, Thickness.class, Thickness::new),
    INVENTORY(474, Inventory.class, Inventory::new),
    WAREHOUSE_IN(475, WarehouseIn.class, WarehouseIn::new),
    WAREHOUSE_OUT(476, WarehouseOut.class, WarehouseOut::new),
    WEIGHT(480, Weight.class, Weight::new),
    WORKSPACE(490, Workspace.class, Workspace::new),
    // Placeholder type without own data
    PRICE_LIST(499, VoidDTO.class, VoidDTO::new),

    // Protocol communication objects
    RID(540, RID.class, RID::new),
    // Internal types
    BATCH_JOB(530, BatchJob.class, BatchJob::new),
    // CRUD-operations
    // Get-requests
    GET_REQUEST(550, GetRequest.class, GetRequest::new),
    SEARCH_REQUEST(551, SearchRequest.class, SearchRequest::new),
    SEARCH_TERM(552, SearchTerm.class, SearchTerm::new),
    // System information
    REQUEST_ID(554, RequestID.class, RequestID::new),
    RESPONSE_INFO(555, ResponseInfo.class, ResponseInfo::new),
    TIMESTAMP(556, Timestamp.class, Timestamp::new),;

    /**
     * Reverse table from code to constant. It is keyed by boxed Short so reverse() can pass its
     * argument straight to containsKey and get. Codes must stay unique: put keeps only the last
     * constant for a repeated code, and the earlier one could then no longer be reached through
     * reverse().
     */
    private static final HashMap<Short, DTOType> lookup = new HashMap<>();
    static {
        // Runs once, when the enum class initialises. Java creates enum constants before it runs
        // other static initialisers, so values() is already complete here.
        Arrays.stream(DTOType.values()).forEach( type -> lookup.put(type.getType(), type) );
    }

    /**
     * Wire code. Every code in the list, from 180 to 936, fits in a short, so the cast in the
     * constructor loses nothing.
     */
    private final short type;
    private final Class<? extends AbstractDTO> dtoClass;
    /**
     * Supplier is fully qualified because the imported purchase.Supplier class would otherwise
     * shadow java.util.function.Supplier in this file.
     */
    private final java.util.function.Supplier<? extends AbstractDTO> factory;

    /**
     * Takes an int so the constants can be written as plain literals, and narrows it to short once
     * here.
     */
    DTOType(int type, Class<? extends AbstractDTO> dtoClass, java.util.function.Supplier<? extends AbstractDTO> factory) {
        this.type = (short) type;
        this.dtoClass = dtoClass;
        this.factory = factory;
    }

    /**
     * Looks the code up in the table. For example, reverse((short) 540) gives RID, while
     * reverse((short) 123) throws InvalidObjectException with message "123". Callers that read a
     * 16-bit field cast it to short first, as GetRequest.parse does, so the boxed key matches the
     * table's Short keys.
     */
    public static DTOType reverse(Short type) throws InvalidObjectException {
        if( lookup.containsKey(type) ) {
            return lookup.get(type);
        } else {
            throw new InvalidObjectException(type.toString());
        }
    }

    public short getType() {
        return type;
    }

    /**
     * Returns null for USER_BOARD and USER_PROFILE; every other constant returns a class.
     */
    public Class<? extends AbstractDTO> getDTOClass() {
        return dtoClass;
    }

    /**
     * Calls the factory; the constructor references in this list build a new, empty object on
     * every call. The method is final so no constant body can override it.
     */
    public final AbstractDTO createInstance() {
        return factory.get();
    }
}
