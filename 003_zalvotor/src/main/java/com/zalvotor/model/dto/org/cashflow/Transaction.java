/*
 * Models one cash movement, which is an inflow, an outflow or one side of a currency conversion,
 * and converts it to and from a binary buffer. serialize writes the superclass fields, the two
 * enum ordinals as one byte each, three amounts as doubles and five strings, summing each write's
 * return value into dataLength before commitSerialization. parse reads the fields back in the same
 * order and maps the bytes through the fromOrdinal methods. isConversion, isInflow and isOutflow
 * classify the type, and equals and hashCode share one field set.
 */
package com.zalvotor.model.dto.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class Transaction extends OrganizationObject {

    /**
     * The wire value is the constant's ordinal, so adding or reordering constants changes what
     * existing data decodes to. fromOrdinal hard-codes 0 to 3 and would need the same change.
     */
    public enum TransactionType {
        INFLOW, OUTFLOW, CONVERSION_OUT, CONVERSION_IN, NOT_DEFINED;

        public static TransactionType fromOrdinal(Short ordinal) {
            // Null and anything outside 0 to 3 become NOT_DEFINED. That includes 4, NOT_DEFINED's
            // own ordinal, so NOT_DEFINED still round-trips.
            if(ordinal == null) return NOT_DEFINED;
            if(ordinal == 0) return INFLOW;
            if(ordinal == 1) return OUTFLOW;
            if(ordinal == 2) return CONVERSION_OUT;
            if(ordinal == 3) return CONVERSION_IN;
            return NOT_DEFINED;
        }
    }
    private TransactionType transactionType;

    public enum OwnerType {
        CUSTOMER, MEMBER, SUPPLIER, TEAM, OTHER;

        /**
         * Unlike TransactionType, this indexes values() directly, so new constants decode without
         * edits here. For example, 2 gives SUPPLIER, while 5, 7 or a negative value falls back to
         * OTHER.
         */
        public static OwnerType fromOrdinal(Short ordinal) {
            if(ordinal == null) return OTHER;

            OwnerType[] values = OwnerType.values();

            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : OTHER;
        }
    }
    /**
     * Defaults to OTHER so serialize works when no owner type is set. transactionType and amount
     * have no default and must be set first, because serialize calls ordinal() and doubleValue()
     * on them.
     */
    private OwnerType ownerType = OwnerType.OTHER;

    private BigDecimal amount;
    /**
     * The exchange fields start at 0.0 so a transaction that is not a conversion can still be
     * serialized.
     */
    private BigDecimal exchangeAmount = BigDecimal.valueOf(0.0);
    private BigDecimal exchangeRate = BigDecimal.valueOf(0.0);
    private String exchangeCurrencyId;
    private String currencyId;


    private String categoryId;
    private String ownerId;
    private String description;



    @Override
    public DTOType getType() {
        return DTOType.TRANSACTION;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        dataLength += buffer.put8bits((short) transactionType.ordinal());
        dataLength += buffer.put8bits((short) ownerType.ordinal());

        // Amounts travel as doubles, so 10.00 set here is parsed back as 10.0. BigDecimal.equals
        // counts that scale difference, so a parsed copy may not equal the original.
        dataLength += buffer.putDouble(amount.doubleValue());
        dataLength += buffer.putDouble(exchangeAmount.doubleValue());
        dataLength += buffer.putDouble(exchangeRate.doubleValue());
        dataLength += buffer.putString(exchangeCurrencyId);
        dataLength += buffer.putString(currencyId);


        dataLength += buffer.putString(categoryId);
        dataLength += buffer.putString(ownerId);
        dataLength += buffer.putString(description);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        // The read order mirrors serialize exactly. A field added on one side without the other
        // shifts every later read.
        this.transactionType = TransactionType.fromOrdinal(buffer.get8bits());
        this.ownerType = OwnerType.fromOrdinal(buffer.get8bits());

        this.amount = BigDecimal.valueOf(buffer.getDouble());
        this.exchangeAmount = BigDecimal.valueOf(buffer.getDouble());
        this.exchangeRate = BigDecimal.valueOf(buffer.getDouble());
        this.exchangeCurrencyId = buffer.getString();
        this.currencyId = buffer.getString();

        this.categoryId = buffer.getString();
        this.ownerId = buffer.getString();
        this.description = buffer.getString();
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public OwnerType getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(OwnerType ownerType) {
        this.ownerType = ownerType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getExchangeAmount() {
        return exchangeAmount;
    }

    public void setExchangeAmount(BigDecimal exchangeAmount) {
        this.exchangeAmount = exchangeAmount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getExchangeCurrencyId() {
        return exchangeCurrencyId;
    }

    public void setExchangeCurrencyId(String exchangeCurrencyId) {
        this.exchangeCurrencyId = exchangeCurrencyId;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A null or NOT_DEFINED type is neither a conversion, an inflow nor an outflow.
     */
    public boolean isConversion() {
        return transactionType == TransactionType.CONVERSION_OUT || transactionType == TransactionType.CONVERSION_IN;
    }

    /**
     * CONVERSION_IN counts as an inflow and CONVERSION_OUT as an outflow, so a conversion is also
     * reported as a movement in one direction. Each of the four defined directions satisfies
     * exactly one of isInflow and isOutflow.
     */
    public boolean isInflow() {
        return transactionType == TransactionType.INFLOW || transactionType == TransactionType.CONVERSION_IN;
    }

    public boolean isOutflow() {
        return transactionType == TransactionType.OUTFLOW || transactionType == TransactionType.CONVERSION_OUT;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class must match, so subclasses never compare equal. getId is the only
        // inherited value compared.
        if (o == null || getClass() != o.getClass()) return false;
        Transaction that = (Transaction) o;
        return transactionType == that.transactionType &&
                ownerType == that.ownerType &&
                Objects.equals(getId(), that.getId()) &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(exchangeAmount, that.exchangeAmount) &&
                Objects.equals(exchangeRate, that.exchangeRate) &&
                Objects.equals(exchangeCurrencyId, that.exchangeCurrencyId) &&
                Objects.equals(currencyId, that.currencyId) &&
                Objects.equals(categoryId, that.categoryId) &&
                Objects.equals(ownerId, that.ownerId) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, which keeps the two consistent.
        return Objects.hash(getId(), transactionType, ownerType, amount, exchangeAmount, exchangeRate, exchangeCurrencyId, currencyId, categoryId, ownerId, description);
    }



}
