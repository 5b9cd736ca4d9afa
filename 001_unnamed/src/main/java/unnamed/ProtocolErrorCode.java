package unnamed;

/**
 * Enum der Fehlercodes
 */
public enum ProtocolErrorCode {

    ERROR_NONE(0),

    ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND(1000 + 1),

    ERROR_UNEXPECTED_COMMAND_STATUS_CLIENT_BID(2000 + 1),

    ERROR_TLV_PARSER_ALERT(2000 + 2),

    ERROR_KEEP_ALIVE_INTERRUPTED(2000 + 3),

    ;

    int code;

    private ProtocolErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

}
