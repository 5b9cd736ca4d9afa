/*
 * Maps each protocol parameter to an integer tag code and to the TlvDataType its value is encoded
 * as. Codes are listed in ascending order and each appears once, so fromCode finds at most one
 * match. Several codes inside the range are absent and map to nothing. The five
 * RESERVED_DO_NOT_USE entries carry a null value type, so code that reads getValueType must allow
 * for null.
 */
package unnamed;

public enum ParameterId {
    CARDHOLDER_CERTIFICATE(0x7F21, TlvDataType.OCTETSTRING),
    USER_ID (0x9F58, TlvDataType.UTF8STRING),
    CERT_SERIAL_NUMBER (0x9F59, TlvDataType.OCTETSTRING),
    CERT_ISSUER (0x9F5A, TlvDataType.UTF8STRING),
    DEVICE_KEY (0x9F5B, TlvDataType.OCTETSTRING),
    ACTIVATION_CODE (0x9F5C, TlvDataType.IA5STRING),
    HASH_PIN (0x9F5D, TlvDataType.OCTETSTRING),
    DISPLAY_MESSAGE (0x9F5E, TlvDataType.UTF8STRING),
    /**
     * A reserved code still resolves through fromCode, but its value type is null.
     */
    RESERVED_DO_NOT_USE1 (0x9F5F, null),
    CERTIFICATE (0x9F60, TlvDataType.OCTETSTRING),
    ALERT_ERROR_CODE (0x9F61, TlvDataType.INTEGER),
    RETRY_COUNTER (0x9F62, TlvDataType.INTEGER),
    TIMEOUT_VALUE (0x9F63, TlvDataType.INTEGER),
    PKCS7_DATA (0x9F64, TlvDataType.OCTETSTRING),
    MESSAGE_TYPE (0x9F65, TlvDataType.INTEGER),
    REQUIRES_USER_CONFIRMATION (0x9F66, TlvDataType.BOOLEAN),
    REQUIRES_PIN_ENTRY (0x9F67, TlvDataType.BOOLEAN),
    LOGIN_OTP (0x9F68, TlvDataType.OCTETSTRING),
    LOCALE (0x9F69, TlvDataType.IA5STRING),
    PIN_DIALOG_REASON (0x9F6A, TlvDataType.INTEGER),
    SERVER_VERSION (0x9F6B, TlvDataType.OCTETSTRING),
    /**
     * 0x9F6C and 0x9F6D are skipped here, as are 0x9F71, 0x9F72, 0x9F7C, 0x9F7D, 0x9F82, 0x9F8D,
     * 0x9F8F and 0x9F90 further down, and fromCode returns null for all of them.
     */
    NEW_PIN (0x9F6E, TlvDataType.UTF8STRING),
    ALERT_SUB_SYSTEM (0x9F6F, TlvDataType.INTEGER),
    HASH_UDID (0x9F70, TlvDataType.OCTETSTRING),
    SHORT_OTP (0x9F73, TlvDataType.BOOLEAN),
    DISPLAY_HEIGHT (0x9F74, TlvDataType.INTEGER),
    DISPLAY_WIDTH (0x9F75, TlvDataType.INTEGER),
    DEVICE_TYPE (0x9F76, TlvDataType.INTEGER),
    CLIENT_TYPE (0x9F77, TlvDataType.INTEGER),
    CLIENT_VERSION (0x9F78, TlvDataType.OCTETSTRING),
    CLIENT_CHECKSUM (0x9F79, TlvDataType.OCTETSTRING),
    DEVICE_VERSION (0x9F7A, TlvDataType.OCTETSTRING),
    SIGNATURE_PKCS_1_5 (0x9F7B, TlvDataType.OCTETSTRING),
    CONFIRMATION_TYPE (0x9F7E, TlvDataType.INTEGER),
    RESERVED_DO_NOT_USE2 (0x9F7F, null),
    PUK (0x9F80, TlvDataType.UTF8STRING),
    CERT_COMMON_NAME (0x9F81, TlvDataType.UTF8STRING),
    RESERVED_DO_NOT_USE3 (0x9F83, null),
    RESERVED_DO_NOT_USE4 (0x9F84, null),
    RESERVED_DO_NOT_USE5 (0x9F85, null),
    CAPABILITIES (0x9F86, TlvDataType.OCTETSTRING),
    PIN_STATE (0x9F87, TlvDataType.INTEGER),
    PIN_MIN_LENGTH (0x9F88, TlvDataType.INTEGER),
    PIN_MAX_LENGTH (0x9F89, TlvDataType.INTEGER),
    PUK_MIN_LENGTH (0x9F8A, TlvDataType.INTEGER),
    PUK_MAX_LENGTH (0x9F8B, TlvDataType.INTEGER),
    ACTIVATION_DIALOG_REASON (0x9F8C, TlvDataType.INTEGER),
    PROPERTY_TIME_TO_LIVE (0x9F8E, TlvDataType.INTEGER),
    EMBEDDED_COMMAND (0x9F91, TlvDataType.OCTETSTRING),
    EMBEDDED_RESPONSE (0x9F92, TlvDataType.OCTETSTRING),
    BLUETOOTH_VERSION (0x9F93, TlvDataType.OCTETSTRING),
    PIN (0xDF08, TlvDataType.UTF8STRING),
    CLIENT_OS_VERSION (0xDF27, TlvDataType.UTF8STRING),
    CLIENT_DEVICE (0xDF28, TlvDataType.UTF8STRING),
    CLIENT_RISKS (0xDF29, TlvDataType.OCTETSTRING),
    AES2 (0xDF2A, TlvDataType.OCTETSTRING),
    APP_NAME (0xDF2B, TlvDataType.UTF8STRING),
    PROPERTY_OWNER (0xDF2C, TlvDataType.INTEGER),
    PROPERTY_KEY (0xDF2D, TlvDataType.IA5STRING),
    PROPERTY_VALUE (0xDF2E, TlvDataType.OCTETSTRING),
    PROPERTY_TYPE (0xDF2F, TlvDataType.INTEGER),
    PROPERTY_FLAGS (0xDF30, TlvDataType.INTEGER),
    DOWNLOAD_URL (0xDF31, TlvDataType.UTF8STRING),
    UPDATE_TYPE (0xDF32, TlvDataType.INTEGER),
    DIGEST (0xDF33, TlvDataType.OCTETSTRING),
    EXPIRED_IN_SECONDS (0xDF34, TlvDataType.INTEGER),
    INFO_URL (0xDF35, TlvDataType.UTF8STRING),
    HW_SERIAL_NO (0xDF36, TlvDataType.IA5STRING),
    PERSONALIZED_CERTIFICATE (0xDF37, TlvDataType.OCTETSTRING),
    RETRY_AGAIN_DELAY (0xDF38, TlvDataType.INTEGER);

    private int code;
    /**
     * Null only for the reserved constants.
     */
    private TlvDataType valueType;

    private ParameterId(int code, TlvDataType valueType) {
        this.code = code;
        this.valueType = valueType;
    }

    /**
     * fromCode compares this with plain int equality, so callers must pass the code as a whole int
     * such as 0x9F58.
     */
    public final int getCode() {
        return code;
    }

    public final TlvDataType getValueType() {
        return valueType;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument, or null when none does. For example, fromCode(0x9F65) returns MESSAGE_TYPE,
     * fromCode(0x9F5F) returns RESERVED_DO_NOT_USE1 whose getValueType() is null, and
     * fromCode(0x9F6C) returns null. values() builds a new array on each call, so every lookup
     * allocates and takes time linear in the 70 constants.
     */
    public static ParameterId fromCode(int code) {
        for(ParameterId x : ParameterId.values()) {
            if (x.code == code)
                return x;
        }
        return null;
    }
}
