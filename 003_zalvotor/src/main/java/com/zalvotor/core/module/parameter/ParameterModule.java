/*
 * Keeps the program's parameter data in JavaFX observable collections, with flat lists for
 * countries, currencies, properties and the other parameters and tree registries for ratings,
 * roles, status types and deliverable types. initialize() builds the four registries with
 * placeholder roots and a property-list listener that passes service properties on to the network
 * module and orgServiceMap. It then queues loadCache() on the JavaFX application thread.
 * loadCache() fills five collections from StorageModule DAOs and schedules a repeating task that
 * writes them back through StorageModule.cache(). The lookup methods scan a list and return null
 * when nothing matches.
 */
package com.zalvotor.core.module.parameter;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.CountryEntity;
import com.zalvotor.core.model.CurrencyEntity;
import com.zalvotor.core.model.DeliverableTypeEntity;
import com.zalvotor.core.model.DeliverableTypeMappingEntity;
import com.zalvotor.core.model.PropertyEntity;
import com.zalvotor.core.module.AbstractModule;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.logging.Log;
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
import com.zalvotor.ui.util.TreeItemRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class ParameterModule extends AbstractModule {

    /**
     * Key prefix that marks a property as an org service; ORG_SERVICE_CURRENT also starts with it,
     * so a property keyed "org.service.current" passes the prefix check below and is handed to the
     * network module too.
     */
    public static final String ORG_SERVICE = "org.service.";
    public static final String ORG_SERVICE_CURRENT = "org.service.current";

    private UUID parameterActor;

    // Parameter objects
    private final ObservableList<AttributeType> attributeTypeList = FXCollections.observableArrayList();
    private final ObservableList<ContractType> contractTypeList = FXCollections.observableArrayList();
    private final ObservableList<Gender> genderList = FXCollections.observableArrayList();
    private final ObservableList<MeasurementUnit> unitList = FXCollections.observableArrayList();
    private final ObservableList<StatusTypeMapping> statusTypeMappingList = FXCollections.observableArrayList();
    private final ObservableList<DeliverableTypeMapping> deliverableTypeMappingList = FXCollections.observableArrayList();
    private final ObservableList<Country> countryList = FXCollections.observableArrayList();
    private final ObservableList<Currency> currencyList = FXCollections.observableArrayList();
    private final ObservableList<Property> propertyList = FXCollections.observableArrayList();

    /**
     * The four registries are created in initialize() and stay null until it runs, so their
     * getters return null before then.
     */
    private TreeItemRegistry<Rating> ratingRegistry;
    private TreeItemRegistry<Role> roleRegistry;
    private TreeItemRegistry<StatusType> statusTypeRegistry;
    private TreeItemRegistry<DeliverableType> deliverableTypeRegistry;

    /**
     * Backed by a ConcurrentHashMap, which rejects null keys and values, so putting a service
     * property whose value is null throws NullPointerException inside the listener.
     */
    private ObservableMap<String, String> orgServiceMap;

    public ParameterModule(ApplicationContext context) {
        super(context);
    }

    @Override
    public void initialize() {
        deliverableTypeRegistry = new TreeItemRegistry<>();
        DeliverableType deliverableTypeRoot = new DeliverableType();
        // Each root is a placeholder node with the same id in its own registry; stored items are
        // added beneath the root that initialize() set.
        deliverableTypeRoot.setId("#-3:-3");
        deliverableTypeRoot.setName("ROOT");
        deliverableTypeRoot.setDescription("DEFAULT ROOT");;
        deliverableTypeRegistry.initialize(deliverableTypeRoot);

        ratingRegistry = new TreeItemRegistry<>();
        Rating ratingRoot = new Rating();
        ratingRoot.setId("#-3:-3");
        ratingRoot.setName("Root");
        ratingRegistry.initialize(ratingRoot);
        roleRegistry = new TreeItemRegistry<>();
        Role roleRoot = new Role();
        roleRoot.setId("#-3:-3");
        roleRoot.setName("ROOT");
        roleRegistry.initialize(roleRoot);
        statusTypeRegistry = new TreeItemRegistry<>();
        StatusType statusTypeRoot = new StatusType();
        statusTypeRoot.setId("#-3:-3");
        statusTypeRoot.setName("ROOT");
        statusTypeRoot.setDescription("DEFAULT ROOT");
        statusTypeRegistry.initialize(statusTypeRoot);

        Map<String, String> map = new ConcurrentHashMap<>();
        orgServiceMap = FXCollections.observableMap(map);

        // Registered before loadCache() runs, so properties loaded from storage go through this
        // listener as well as any added later.
        propertyList.addListener((ListChangeListener<Property>) change -> {
            // next() must be called before reading each sub-change, and one change can hold
            // several sub-changes, so the loop visits them all.
            while (change.next()) {
                // Only additions are handled (a replace also counts as an addition), and removing
                // a property leaves its entry in orgServiceMap and the network module.
                if (change.wasAdded()) {
                    change.getAddedSubList().forEach(property -> {
                        if (property.getKey().startsWith(ORG_SERVICE)) {
                            context().getNetworkModule().addOrgService(property.getValue());
                            orgServiceMap.put(property.getKey(), property.getValue());
                            Log.d("ParameterModule", "add org service: " + property.getValue());
                        }
                    });
                }
            }
        });

        // Deferred to the JavaFX application thread, so the lists are filled and the listener
        // fires there; it runs only once the JavaFX toolkit is running.
        Platform.runLater(this::loadCache);
    }

    private void loadCache() {
        // Load cached data
        StorageModule storage = context().getStorageModule();
        // Only countries, currencies, deliverable types, deliverable type mappings and properties
        // are filled here; the other lists and the rating, role and status type registries are
        // left as they are.
        storage.getCountryDAO().loadAll().stream().map(CountryEntity::toCountry).forEach(countryList::add);
        storage.getCurrencyDAO().loadAll().stream().map(CurrencyEntity::toCurrency).forEach(currencyList::add);
        // Deliverable types go into the registry rather than into a list, which gives them their
        // place in the tree.
        storage.getDeliverableTypeDAO().loadAll().stream().map(DeliverableTypeEntity::toDeliverableType)
                .forEach(deliverableTypeRegistry::add);
        storage.getDeliverableTypeMappingDAO().loadAll().stream().map(DeliverableTypeMappingEntity::toDeliverableTypeMapping)
                .forEach(deliverableTypeMappingList::add);
        // Properties are loaded last; each add fires the listener, so stored "org.service."
        // entries reach the network module and orgServiceMap.
        storage.getPropertyDAO().loadAll().stream().map(PropertyEntity::toProperty).forEach(propertyList::add);

        // Cache every 3 minutes, starting after 2 minutes
        context().getExecutor().scheduleWithFixedDelay(() -> {
            // The executor thread only queues these five tasks; each cache() call runs on the
            // JavaFX thread, where the lists are also changed, so a list is not read while it is
            // being changed.
            Platform.runLater(() -> storage.cache(countryList, storage.getCountryDAO(), CountryEntity::new));
            Platform.runLater(() -> storage.cache(currencyList, storage.getCurrencyDAO(), CurrencyEntity::new));
            // The registry's getAll() result is what gets compared and saved, so deliverable types
            // are written from the registry rather than from a list.
            Platform.runLater(() -> storage.cache(deliverableTypeRegistry.getAll(), storage.getDeliverableTypeDAO(),
                    DeliverableTypeEntity::new));
            Platform.runLater(() -> storage.cache(deliverableTypeMappingList, storage.getDeliverableTypeMappingDAO(),
                    DeliverableTypeMappingEntity::new));
            Platform.runLater(() -> storage.cache(propertyList, storage.getPropertyDAO(), PropertyEntity::new));
        }, 2, 3, TimeUnit.MINUTES);
    }

    @Override
    public UUID getActor() {
        return parameterActor;
    }

    public AttributeType getAttributeType(String name) {
        // Returns the first type whose name matches; a null name never matches and gives null.
        return attributeTypeList.stream().filter(type -> type.getName().equals(name)).findFirst().orElse(null);
    }

    public ObservableList<AttributeType> getAttributeTypeList() {
        return attributeTypeList;
    }

    public ObservableList<ContractType> getContractTypeList() {
        return contractTypeList;
    }

    /**
     * Same linear scan by id as the other lookups; a unit with a null id throws
     * NullPointerException during the scan.
     */
    public MeasurementUnit getMeasurementUnit(String id) {
        return unitList.stream().filter(unit -> unit.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<MeasurementUnit> getUnitList() {
        return unitList;
    }

    public ObservableList<StatusTypeMapping> getStatusTypeMappingList() {
        return statusTypeMappingList;
    }

    public ObservableList<DeliverableTypeMapping> getDeliverableTypeMappingList() {
        return deliverableTypeMappingList;
    }

    /**
     * With the list [A, B] and an id equal to B's id, A is skipped and B is returned; an unknown
     * id returns null.
     */
    public Country getCountry(String id) {
        return countryList.stream().filter(country -> country.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<Country> getCountryList() {
        return countryList;
    }

    public Currency getCurrency(String id) {
        return currencyList.stream().filter(currency -> currency.getId().equals(id)).findFirst().orElse(null);
    }

    public ObservableList<Currency> getCurrencyList() {
        return currencyList;
    }

    public ObservableList<Gender> getGenderList() {
        return genderList;
    }

    public ObservableList<Property> getPropertyList() {
        return propertyList;
    }

    public TreeItemRegistry<Rating> getRatingRegistry() {
        return ratingRegistry;
    }

    public TreeItemRegistry<Role> getRoleRegistry() {
        return roleRegistry;
    }

    public TreeItemRegistry<StatusType> getStatusTypeRegistry() {
        return statusTypeRegistry;
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return deliverableTypeRegistry;
    }

    public ObservableMap<String, String> getOrgServiceMap() {
        return orgServiceMap;
    }

}
