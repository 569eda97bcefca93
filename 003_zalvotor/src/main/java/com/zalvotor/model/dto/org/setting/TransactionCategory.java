/*
 * A named transaction category with a description and two flags, one for non-operational expenses
 * and one for VAT transfers. It is serialized after the parent's data as two strings and two
 * booleans and parsed back in the same order. The flags start as false, and their setters pass
 * values through the inherited toBoolean with false as the fallback. toString yields the name, so
 * the category displays as its name, or as null when it has no name.
 */
package com.zalvotor.model.dto.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class TransactionCategory extends OrganizationObject {
    private String name, description;
    private Boolean nonOperationalExpense = false, vatTransfer = false;

    @Override
    public DTOType getType() {
        return DTOType.TRANSACTION_CATEGORY;
    }

    @Override
    public void serialize( final ByteBuffer buffer ) throws Exception {
        super.serialize( buffer );
        this.dataLength += buffer.putString( name );
        this.dataLength += buffer.putString( description );
        // The explicit (boolean) casts unbox the fields, so a null flag would throw
        // NullPointerException here.
        this.dataLength += buffer.putBoolean( (boolean) nonOperationalExpense );
        this.dataLength += buffer.putBoolean( (boolean) vatTransfer );

        commitSerialization( buffer );
    }

    @Override
    public void parse( final ByteBuffer buffer ) throws Exception {
        super.parse( buffer );
        // Name and description come first, then non-operational expense, then VAT transfer,
        // mirroring serialize.
        this.name = buffer.getString();
        this.description = buffer.getString();
        this.nonOperationalExpense = buffer.getBoolean();
        this.vatTransfer = buffer.getBoolean();
    }

    public String getName() {
        return name;
    }

    public void setName( final String name ) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( final String description ) {
        this.description = description;
    }

    public Boolean isVatTransfer() {
        return vatTransfer;
    }

    public void setVatTransfer( final Boolean vatTransfer ) {
        this.vatTransfer = toBoolean( vatTransfer, false );
    }

    public Boolean isNonOperationalExpense() {
        return nonOperationalExpense;
    }

    public void setNonOperationalExpense( final Boolean nonOperationalExpense ) {
        this.nonOperationalExpense = toBoolean( nonOperationalExpense, false );
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        final TransactionCategory that = (TransactionCategory) o;
        return Objects.equals( getId(), that.getId() ) &&
                nonOperationalExpense == that.nonOperationalExpense &&
                vatTransfer == that.vatTransfer &&
                Objects.equals( name, that.name ) &&
                Objects.equals( description, that.description );
    }

    @Override
    public int hashCode() {
        // Hashes the inherited id with the same four fields that equals checks, so equal
        // categories hash alike.
        return Objects.hash( getId(), name, description, nonOperationalExpense, vatTransfer );
    }
}
