/*
 * Lists the kinds of components, each with a fixed integer code; the channel passes AST_CHANNEL's
 * code to native initialization.
 */
package unnamed;

/**
 * Component types with their numeric codes.
 */
public enum ComponentType {
    APP_SDK_SW(0x0),
    CLIENT_SW(0x1),
    BID_REQUESTER_SW(0x2),
    APP_SDK_HW(0x3),
    CLIENT_HW(0x4),
    BID_REQUESTER_HW(0x5),
    AST_CHANNEL(0x6);

    public int code;

    ComponentType(int code) {
        this.code = code;
    }
}
