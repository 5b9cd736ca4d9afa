package dk.lorbelio.mobilepay.sdk.model;

import java.io.Serializable;

/**
 * Immutable once built: an error reported for a payment. Being Serializable lets it travel in
 * an Intent or Bundle.
 */
public class FailureResult implements Serializable {
    /**
     * All fields are final and set only in the constructor. Nothing is checked, so errorMessage
     * and orderId may be null.
     */
    private final int errorCode;
    private final String errorMessage;
    private final String orderId;

    public FailureResult(int errorCode, String errorMessage, String orderId) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.orderId = orderId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getOrderId() {
        return orderId;
    }
}
