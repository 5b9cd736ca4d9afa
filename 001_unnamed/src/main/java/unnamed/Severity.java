/*
 * Four severities with codes 0x00 to 0x03. The code has no getter and is used only by fromCode to
 * decode.
 */
package unnamed;

public enum Severity {

    INFORMATION(0x00), WARNING(0x01), ERROR(0x02), DISPLAYED_ON_HARDWARE(0x03);

    private int code;

    private Severity(int code) {
        this.code = code;
    }

    public static Severity fromCode(int c) {
        for (Severity e : values()) {
            if (e.code == c) {
                return e;
            }
        }
        // Input out of range, such as 4, returns null instead of throwing.
        return null;
    }
}
