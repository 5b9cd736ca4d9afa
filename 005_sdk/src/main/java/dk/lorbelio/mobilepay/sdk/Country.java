package dk.lorbelio.mobilepay.sdk;

/**
 * MobilePays supported country
 *
 */
public enum Country {
    /**
     * Denmark
     */
    DENMARK,
    /**
     * Finland
     */
    FINLAND,
    /**
     * Norway
     */
    NORWAY
}
