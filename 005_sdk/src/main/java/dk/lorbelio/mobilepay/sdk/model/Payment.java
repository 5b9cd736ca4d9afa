/*
 * Holds the details of one payment request as mutable fields that callers fill through setters and
 * read back through getters. Each setter stores its argument directly, with no checks, so the
 * @NonNull and @Size annotations guide static analysis only and are not enforced at runtime.
 */
package dk.lorbelio.mobilepay.sdk.model;

import android.support.annotation.NonNull;
import android.support.annotation.Size;

import java.math.BigDecimal;

public class Payment {

    private String orderId;
    /**
     * BigDecimal keeps the price as an exact decimal rather than a rounded binary fraction.
     */
    private BigDecimal productPrice;
    private String productName;
    private String receiptMessage;
    private String bulkRef;
    private String serverCallbackUrl;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(@NonNull @Size(min = 1, max = 50) String orderId) {
        // Any string is stored here, including an empty, null or over-50-character one.
        this.orderId = orderId;
    }

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(@NonNull BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    @Deprecated
    public String getProductName() {
        return productName;
    }

    @Deprecated
    public void setProductName(String productName) { this.productName = productName; }

    @Deprecated
    public String getReceiptMessage() {
        return receiptMessage;
    }

    @Deprecated
    public void setReceiptMessage(@Size(max = 66) String receiptMessage) {
        // The 66-character limit is a lint hint only; longer text is kept as given.
        this.receiptMessage = receiptMessage;
    }

    /**
     * Setter for the bulk reference
     *
     */
    public void setBulkRef(@NonNull @Size(max = 18) String bulkRef) {
        // Unlike the callback URL, the bulk reference is marked non-null, but null still gets
        // stored.
        this.bulkRef = bulkRef;
    }

    /**
     * Getter for the bulk reference
     *
     */
    public String getBulkRef() {
        return bulkRef;
    }

    /**
     * Setter for the server callback url
     *
     */
    public void setServerCallbackUrl(@Size(max=255) String serverCallbackUrl)
    {
        this.serverCallbackUrl = serverCallbackUrl;
    }

    /**
     * Getter for the server callback url
     *
     */
    public String getServerCallbackUrl () { return serverCallbackUrl; }
}
