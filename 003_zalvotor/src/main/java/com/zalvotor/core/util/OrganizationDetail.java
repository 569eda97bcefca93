/*
 * Mutable holder that keeps an organization's address, contact and settings together, so they can
 * be passed around as one value. Each setter swaps one part and leaves the other two.
 */
package com.zalvotor.core.util;

import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.org.setting.Settings;

/**
 * The address, contact and settings of one organization, kept together by organization id.
 */
public class OrganizationDetail {
    private Address address;
    private Contact contact;
    private Settings settings;

    /**
     * Stores the three objects as given, without copying them.
     */
    public OrganizationDetail(Address address, Contact contact, Settings settings) {
        this.address = address;
        this.contact = contact;
        this.settings = settings;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }
}
