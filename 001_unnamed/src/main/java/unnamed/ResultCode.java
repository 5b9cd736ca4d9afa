/*
 * Maps result statuses to signed integer codes. OK is 0, the other non-negative codes are sparse
 * (1, 3 to 6, 12, 18 to 21), and the negative codes run without gaps from -1 to -33. Deprecated
 * constants are still declared, so fromCode still resolves their codes.
 */
package unnamed;

public enum ResultCode {
    OK(0), 
    @Deprecated
    TIMEOUT(1),
    @Deprecated
    DEVICE_NOT_AVAILABLE(3), 
    UPDATE_AVAILABLE(4), 
    ACTIVATE_CERTIFICATE(5), 
    NEED_REGISTRATION(6), 
    BUSY(12), 
    APP_REGISTERED(18), 
    @Deprecated
    UNEXPECTED_COMMAND(19), 
    NO_PENDING_TRANSACTIONS(20),
    ACTIVATION_SUCCESSFUL(21), 
    
    NEGATIVE_STATUS(-1), 
    USER_CANCEL(-2),
    USER_CONFIRMATION_TIMEOUT(-3),
    INVALID_PIN(-4),
    MAXIMUM_RETRY_COUNTER_REACHED(-5),
    INVALID_NEW_PIN_FORMAT(-6),
    REGISTER_PIN_ERROR(-7),
    INVALID_ACTIVATION_CODE(-8),
    UNKNOWN_VERSION(-9),
    UNKNOWN_CLIENT_TYPE(-10),
    UPDATE_NECESSARY(-11),
    WRONG_CREDENTIALS(-12),
    INVALID_USER(-13),
    INVALID_CERTIFICATE(-14),
    @Deprecated
    UNKNOWN_CERTIFICATE(-15),
    INTERNAL_ERROR(-16),
    ACTIVATION_CODE_EXPIRED(-17),
    UNKNOWN_DEVICETYPE(-18),
    LOCKED_CERTIFICATE(-19),
    LOCKED_USER(-20),
    UNMAPPED_CERTIFICATE(-21),
    UNSUPPORTED_COMMAND(-22),
    NO_ISSUER_FOUND(-23),
    @Deprecated
    CERTIFICATE_EXPIRED(-24),
    NO_CERTIFICATE_FOUND(-25), 
    @Deprecated
    RETRIES_EXCEEDED(-26),
    TEXT_TOO_LONG(-27),
    NOT_UNIQUE(-28),
    INVALID_KEY_LENGTH(-29),
    PROPERTY_NOT_EXISTS(-30),
    TEMPORARY_LOCKED(-31),
    ACTIVATION_UNMATCH_USER(-32),
    PROPERTY_READ_ONLY(-33);

    private int code;

    private ResultCode(int code) {
        this.code = code;
    }
    
    /**
     * Returns all this ResultCode's possible values.
     * 
     * @return an array with ResultCodes. Never null.
     */
    public static ResultCode[] getAll() {
        // Each call returns a fresh copy, so changing it leaves the enum's own values unaffected.
        return values().clone();
    }

    public final int getCode() {
        return code;
    }

    /**
     * Takes a byte, which widens to int with its sign before the comparison, so (byte) -4 gives
     * INVALID_PIN; every declared code fits in a byte. A code with no constant, such as 2, gives
     * null.
     */
    public static ResultCode fromCode(byte code) {
        for (ResultCode e : getAll()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
