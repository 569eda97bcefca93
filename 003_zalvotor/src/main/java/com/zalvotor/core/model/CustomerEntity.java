/*
 * Persists a sales Customer DTO as an organization-owned entity holding a required name, optional
 * agent and contact references, numeric ids for a linked organization and user, a byte category
 * and two flags. The DTO constructor and toCustomer copy the same fields in opposite directions,
 * each passing through the parent's handling first.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.sales.Customer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class CustomerEntity extends OrganizationObjectEntity {
    @Column(nullable = false)
    private String name;
    private String ccAgentId;
    private String contactInfo;
    /**
     * The 0L defaults for customerOrganizationId and userId apply only through the no-argument
     * constructor. The DTO constructor copies whatever the DTO holds, and the userId column
     * rejects null on save.
     */
    private Long customerOrganizationId = 0L;
    @Column(nullable = false)
    private Long userId = 0L;
    /**
     * Held as a byte, so only values from -128 to 127 fit; it starts at 0.
     */
    private byte category = 0;
    private boolean organization;
    private boolean linked;

    public CustomerEntity() {
        super();
    }

    /**
     * The parent constructor takes the DTO first, then each customer field is copied directly,
     * with no defaults kept.
     */
    public CustomerEntity(Customer customerDTO) {
        super(customerDTO);
        this.name = customerDTO.getName();
        this.ccAgentId = customerDTO.getCcAgentId();
        this.contactInfo = customerDTO.getContactInfo();
        this.customerOrganizationId = customerDTO.getCustomerOrganizationId();
        this.userId = customerDTO.getUserId();
        this.category = customerDTO.getCategory();
        this.organization = customerDTO.isOrganization();
        this.linked = customerDTO.isLinked();
    }

    /**
     * setOrgData fills the inherited part of the new DTO before the customer fields are set.
     */
    public Customer toCustomer() {
        Customer customerDTO = new Customer();
        setOrgData(customerDTO);
        customerDTO.setName(this.name);
        customerDTO.setCcAgentId(this.ccAgentId);
        customerDTO.setContactInfo(this.contactInfo);
        customerDTO.setCustomerOrganizationId(this.customerOrganizationId);
        customerDTO.setUserId(this.userId);
        customerDTO.setCategory(this.category);
        customerDTO.setOrganization(this.organization);
        customerDTO.setLinked(this.linked);
        return customerDTO;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCcAgentId() {
        return ccAgentId;
    }

    public void setCcAgentId(String ccAgentId) {
        this.ccAgentId = ccAgentId;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public Long getCustomerOrganizationId() {
        return customerOrganizationId;
    }

    public void setCustomerOrganizationId(Long customerOrganizationId) {
        this.customerOrganizationId = customerOrganizationId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public byte getCategory() {
        return category;
    }

    public void setCategory(byte category) {
        this.category = category;
    }

    public boolean isOrganization() {
        return organization;
    }

    public void setOrganization(boolean organization) {
        this.organization = organization;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    /**
     * Equality covers rid and every field declared here, but not id, and hashCode uses the same
     * set. Since there is no identity shortcut, comparing an entity with itself still runs the
     * full check; because of Objects.equals, null rid or ids on both sides count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CustomerEntity that = (CustomerEntity) o;
        return Objects.equals(this.getRid(), that.getRid()) && category == that.category && organization == that.organization && linked == that.linked && Objects.equals(name, that.name) && Objects.equals(ccAgentId, that.ccAgentId) && Objects.equals(contactInfo, that.contactInfo) && Objects.equals(customerOrganizationId, that.customerOrganizationId) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getRid(), name, ccAgentId, contactInfo, customerOrganizationId, userId, category, organization, linked);
    }
}
