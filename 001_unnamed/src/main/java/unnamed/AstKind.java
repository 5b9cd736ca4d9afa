/*
 * Maps two kinds to fixed integer codes, 0x01 and 0x02, which getCode returns.
 */
package unnamed;

public enum AstKind {
    AST(0x01), AST_DEVICE(0x02);

    private int code;

    private AstKind(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
