package unnamed;

/**
 * Represents the user interaction to confirm / reject the transaction.
 */
public enum ConfirmationMode {
    /**
     * Code 0 stays defined so that received values still map, but new code should pick one of the
     * other modes.
     */
    @Deprecated
    NO_CONFIRMATION (0x00),
    FULL_CONFIRMATION (0x01),
    SPLIT_CONFIRMATION (0x02),
    HARDWARE_CONFIRMATION (0x03);

    private int code;

    private ConfirmationMode(int code) {
        this.code = code;
    }

    /**
     * @return the mapped code
     */
    public final int getCode() {
        return code;
    }

}
