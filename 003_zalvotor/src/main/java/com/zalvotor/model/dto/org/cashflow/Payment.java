/*
 * Holds one payment record tied to an owner and a transaction, and converts it to and from a
 * binary buffer. serialize first writes the superclass fields, then the two enum ordinals as
 * single bytes, the amount as a double and four strings. It adds each write's return value to
 * dataLength before calling commitSerialization. parse reads the same fields back in the same
 * order. equals and hashCode cover one shared field set, which includes the inherited id.
 */
package com.zalvotor.model.dto.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class Payment extends OrganizationObject {

    /**
     * Both enums are nested in Transaction, so Payment uses the same wire ordinals. Neither field
     * has a default, so both must be set before serialize, which calls ordinal() on them and fails
     * on null.
     */
    private Transaction.TransactionType transactionType;
    private Transaction.OwnerType ownerType;
    /**
     * Stored as a BigDecimal but sent as a double, so any precision beyond a double is lost. For
     * example, 10.00 comes back from parse as 10.0, which BigDecimal.equals treats as a different
     * value because the scale differs.
     */
    private BigDecimal amount;
    private String currencyId;


    private String ownerId;
    private String transactionId;
    private String note;




    @Override
    public DTOType getType() {
        return DTOType.PAYMENT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Each put's return value is added to dataLength, which commitSerialization then uses. The
        // write order here must match the read order in parse field for field.
        dataLength += buffer.put8bits((short) transactionType.ordinal());
        dataLength += buffer.put8bits((short) ownerType.ordinal());

        dataLength += buffer.putDouble(amount.doubleValue());
        dataLength += buffer.putString(currencyId);
        dataLength += buffer.putString(ownerId);
        dataLength += buffer.putString(transactionId);
        dataLength += buffer.putString(note);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Unknown ordinals do not throw: TransactionType maps them to NOT_DEFINED and OwnerType
        // maps them to OTHER.
        this.transactionType = Transaction.TransactionType.fromOrdinal(buffer.get8bits());
        this.ownerType = Transaction.OwnerType.fromOrdinal(buffer.get8bits());

        this.amount = BigDecimal.valueOf(buffer.getDouble());
        this.currencyId = buffer.getString();
        this.ownerId = buffer.getString();
        this.transactionId = buffer.getString();
        this.note = buffer.getString();
    }

    public Transaction.TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(Transaction.TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public Transaction.OwnerType getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(Transaction.OwnerType ownerType) {
        this.ownerType = ownerType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean equals(Object o) {
        // The exact-class check means a subclass instance never equals a Payment. Of the inherited
        // state, only getId takes part in the comparison.
        if (o == null || getClass() != o.getClass()) return false;
        Payment payment = (Payment) o;
        return transactionType == payment.transactionType &&
                ownerType == payment.ownerType &&
                Objects.equals(getId(), payment.getId()) &&
                Objects.equals(amount, payment.amount) &&
                Objects.equals(currencyId, payment.currencyId) &&
                Objects.equals(ownerId, payment.ownerId) &&
                Objects.equals(transactionId, payment.transactionId) &&
                Objects.equals(note, payment.note);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal payments give equal hashes.
        return Objects.hash(getId(), transactionType, ownerType, amount, currencyId, ownerId, transactionId, note);
    }

}
