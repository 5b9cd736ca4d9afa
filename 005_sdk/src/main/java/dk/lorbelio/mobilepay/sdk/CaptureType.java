package dk.lorbelio.mobilepay.sdk;

/**
 * MobilePay sends CAPTURE, RESERVE and PARTIAL_CAPTURE as the codes Y, N and P.
 */
public enum CaptureType {

    /**
     * Reserve the MobilePay amount for capture later.
     */
    RESERVE,

    /**
     * Executes an instant capture with the given amount.
     */
    CAPTURE,

    /**
     * Executes a partial capture of the MobilePay amount.
     */
    PARTIAL_CAPTURE
}
