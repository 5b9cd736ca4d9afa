/*
 * Carries the outcome of a successful payment as an immutable, Java-serializable value whose
 * fields are fixed once in the constructor and only read afterwards.
 */
package dk.lorbelio.mobilepay.sdk.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class SuccessResult implements Serializable {
    private final String signature;
    private final String orderId;
    private final String transactionId;
    private final BigDecimal amountWithdrawnFromCard;

    /**
     * Stores the arguments exactly as passed, without checks, so null values are accepted.
     */
    public SuccessResult(String signature, String orderId, String transactionId, BigDecimal amountWithdrawnFromCard) {
        this.signature = signature;
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.amountWithdrawnFromCard = amountWithdrawnFromCard;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public BigDecimal getAmountWithdrawnFromCard() {
        return amountWithdrawnFromCard;
    }
}
