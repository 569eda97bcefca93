/*
 * A contract type with a code and a name on top of an id. It writes and reads the two strings
 * after the inherited fields, and compares by id, code and name.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class ContractType extends DTOWithId {
    private String contractCode;
    private String contractName;

    public ContractType() {}

    @Override
    public DTOType getType() {
        return DTOType.CONTRACT_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Inherited fields go first, then code and name, which parse reads back in this order.
        super.serialize(buffer);
        this.dataLength += buffer.putString(contractCode);
        this.dataLength += buffer.putString(contractName);
        // Commits after all fields have been counted into dataLength.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        contractCode = buffer.getString();
        contractName = buffer.getString();
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContractType that = (ContractType) o;
        // hashCode uses the same three values, so equal objects hash alike.
        return Objects.equals(this.getId(), that.getId()) &&
                Objects.equals(contractCode, that.contractCode) &&
                Objects.equals(contractName, that.contractName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId(), contractCode, contractName);
    }
}
