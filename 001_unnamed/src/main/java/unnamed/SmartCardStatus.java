package unnamed;

public enum SmartCardStatus {
    SC_INVALID (0x0000),
    SC_NEED_PUK_PIN	(0x0001),
    SC_NEED_PIN	(0x0002),
    SC_OK	(0x000F),
    SC_BLOCKED	(0x0010)
    ;

    private int code;

    public static SmartCardStatus[] valuesCopy() {

        // A fresh copy each time, so callers cannot change the shared values array.
        return values().clone();
    }

    SmartCardStatus(int code) {
        this.code = code;
    }

    /**
     *     Gets the smart card status object from the code passed in.
     *
     *    @param      code        code of the smart card status
     *    @return                 <code>SmartCardStatus</code> object
     */
    public static SmartCardStatus fromCode(int code) {

        for (SmartCardStatus status: valuesCopy()) {

            if (status.code == code) {
                return status;
            }
        }

        //return the smart card invalid
        return SC_INVALID;
    }
}
