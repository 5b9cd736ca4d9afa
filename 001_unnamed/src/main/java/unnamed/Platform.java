/*
 * Platforms with codes 0 to 7. The codes are stored, so they stay fixed even if the constants are
 * reordered.
 */
package unnamed;

public enum Platform {
    ANDROID_ARM(0), IOS_ARMV7(1), WINDOWS(2), MAC_OS(3), LINUX(4),
    ANDROID_X86(5), IOS_ARMV7S(6), IOS_ARM64(7);

    private int code;

    private Platform(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

}
