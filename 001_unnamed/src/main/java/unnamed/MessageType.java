/*
 * Maps each message type to a wire code, a MAC-protected flag and an AuthMode. The one-argument
 * constructor defaults to unprotected with AuthMode.NO. Only the nine constants built with the
 * three-argument form are MAC protected, and all of them use AuthMode.MAC; no constant here uses
 * SHA_RSA. fromCode scans a copy of the constants and returns the first one whose code matches, or
 * null.
 */
package unnamed;

public enum MessageType {
    LOAD_CERTIFICATE_CHAIN_LINK(0x69),
    DEVICE_HELLO(0x101, true, AuthMode.MAC), 
    SERVER_HELLO(0x102, true, AuthMode.MAC), 
    ACTIVATION(0x103, true, AuthMode.MAC), 
    TRANSACTION(0x104, true, AuthMode.MAC), 
    DEVICE_SIGNATURE(0x105, true, AuthMode.MAC), 
    DISPLAY_MESSAGE(0x106, true, AuthMode.MAC), 
    APP_BINDING(0x110), 
    APP_STARTUP(0x111), 
    START_DEVICE_HELLO(0x112), 
    START_DEVICE_SESSION(0x113), 
    GET_LOGIN_OTP(0x114), 
    ALERT(0x115), 
    DISCONNECT(0x116), 
    ACTIVATIONCODE_DIALOG(0x117), 
    PIN_DIALOG(0x118), 
    DISPLAY_TRANSACTION_DIALOG(0x119), 
    CLIENT_BID(0x11a), 
    CLIENT_IDLE(0x11b), 
    GIVE_DIRECTION(0x11c), 
    POLL(0x11d),
    REGISTER_PIN(0x11e, true, AuthMode.MAC),
    CHANGE_PIN(0x11f), 
    APP_REACTIVATION(0x120), 
    DISPLAY_MESSAGE_DIALOG(0x121),
    GET_CERTIFICATE(0x122),
    EXCHANGE_CAPABILITIES(0x123),
    EXCHANGE_PROPERTIES(0x124),
    VERIFY_PIN(0x125, true, AuthMode.MAC),
    TRANSACTION_ACKNOWLEDGEMENT(0x126),
    CHECK_PIN(0x127),
    HANDLE_TRANSPORT_PIN(0x128),
    RESET(0x129),
    DEVICE_RESET(0x12a),
    PROXY_DEVICE(0x12b),
    PROXY_SERVER(0x12c, true, AuthMode.MAC),
    SET_PROPERTY(0x12d),
    GET_PROPERTY(0x12e),
    DISPLAY_MESSAGE_ACKNOWLEDGEMENT(0x12f),

    /**
     * Codes are distinct across all constants, so fromCode's first match is its only match. For
     * example, 0x12c resolves to PROXY_SERVER and 0x107 resolves to null.
     */
    REVERSE_BUFFER(0x200);

    private int code;
    private boolean macProtected;
    private AuthMode authMode;

    /**
     * Returns all this MessageTypes's possible values.
     * 
     * @return an array with MessageTypes. Never null.
     */
    public static MessageType[] getAll() {
        // Cloning stops callers from changing the array, but it allocates a new array on every
        // call, including each fromCode call.
        return values().clone();
    }

    private MessageType(int c) {
        this(c, false, AuthMode.NO);
    }

    private MessageType(int c, boolean supportsMac, AuthMode authMode) {
        code = c;
        macProtected = supportsMac;
        this.authMode = authMode;
    }

    public final int getCode() {
        return code;
    }

    public final boolean isMacProtected() {
        return macProtected;
    }

    public final AuthMode getAuthMode() {
        return authMode;
    }

    public static MessageType fromCode(int c) {
        for (MessageType e : getAll()) {
            if (e.code == c) {
                return e;
            }
        }
        // An unknown code yields null instead of an exception, so results must be null-checked.
        return null;
    }
}
