/*
 * Holds user-related state: an observable list of users and a map from id to address. initialize
 * does nothing, and the user list is exposed directly so callers can change it in place.
 */
package com.zalvotor.core.module.user;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.AbstractModule;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.idm.User;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UserModule extends AbstractModule {
    private UUID userActor;

    private final ObservableList<User> userList = FXCollections.observableArrayList();
    private final Map<String, Address> addressMap = new HashMap<>();

    public UserModule(ApplicationContext context) {
        super(context);
        userActor = null;
    }

    @Override
    public void initialize() {
        // do nothing
    }

    @Override
    public UUID getActor() {
        return userActor;
    }

    public ObservableList<User> getUserList() {
        return userList;
    }

    /**
     * Returns the address stored under that id, or null when the map has no entry for it.
     */
    public Address getAddress(String id) {
        return addressMap.get(id);
    }
}
