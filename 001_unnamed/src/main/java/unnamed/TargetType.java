/*
 * Two targets, APP and FIRMWARE, each with an integer code; fromCode maps 0 or 1 back and returns
 * null otherwise.
 */
package unnamed;

public enum TargetType {
    APP(0),
    FIRMWARE(1);

    private int code;

    public static TargetType[] all() {
        return TargetType.values().clone();
    }

    private TargetType(int code) {
        this.code = code;
    }

    public static TargetType fromCode(int code) {
        for(TargetType x : TargetType.values())
            if(x.code == code)
                return x;
        return null;
    }
}
