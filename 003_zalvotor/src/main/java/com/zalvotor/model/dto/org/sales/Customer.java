/*
 * Represents a customer of an organization: display and contact strings, links to another
 * organization and to a user by numeric id, a one-byte category and two flags. serialize writes
 * these after the inherited header, and parse reads them back in the same order. equals and
 * hashCode cover the id plus every field.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;

@NoArgsConstructor
@Getter
@Setter
public class Customer extends OrganizationObject {

    private String name;
    private String ccAgentId;
    private String contactInfo;

    /**
     * Both ids start at 0 and travel as varints.
     */
    private Long customerOrganizationId = 0L;
    private Long userId = 0L;

    private byte category = 0;

    private boolean organization;
    private boolean linked;

    @Override
    public DTOType getType() {
        return DTOType.CUSTOMER;
    }

    @Override
    public void serialize(ByteBuffer byteBuffer) throws Exception {
        super.serialize(byteBuffer);
        dataLength += byteBuffer.putString(name);
        dataLength += byteBuffer.putString(ccAgentId);
        dataLength += byteBuffer.putString(contactInfo);
        dataLength += byteBuffer.putVarInt(customerOrganizationId);
        dataLength += byteBuffer.putVarInt(userId);
        dataLength += byteBuffer.put8bits(category);
        dataLength += byteBuffer.putBoolean(organization);
        dataLength += byteBuffer.putBoolean(linked);
        commitSerialization(byteBuffer);
    }

    @Override
    public void parse(ByteBuffer byteBuffer) throws Exception {
        super.parse(byteBuffer);
        name = byteBuffer.getString();
        ccAgentId = byteBuffer.getString();
        contactInfo = byteBuffer.getString();
        customerOrganizationId = byteBuffer.getVarInt();
        userId =  byteBuffer.getVarInt();
        // The cast keeps the low 8 bits, so a stored value above 127 reads back negative; for
        // example, 200 becomes -56.
        category = (byte) byteBuffer.get8bits();
        organization = byteBuffer.getBoolean();
        linked = byteBuffer.getBoolean();
    }

    /**
     * Takes a boxed Byte and passes it to the inherited toByte with 0 as the fallback, then stores
     * the result in the primitive field.
     */
    public void setCategory(Byte category) {
        this.category = toByte(category, (byte) 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Customer customer = (Customer) o;
        // Primitive fields compare with ==, while boxed and string fields use Objects.equals, so
        // nulls on both sides match.
        return Objects.equals(getId(), customer.getId())
                && category == customer.category
                && linked == customer.linked
                && organization == customer.organization
                && Objects.equals(name, customer.name)
                && Objects.equals(ccAgentId, customer.ccAgentId)
                && Objects.equals(contactInfo, customer.contactInfo)
                && Objects.equals(customerOrganizationId, customer.customerOrganizationId)
                && Objects.equals(userId, customer.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                getId(),
                name,
                ccAgentId,
                contactInfo,
                customerOrganizationId,
                userId,
                category,
                organization,
                linked);
    }
}
