/*
 * Value types with codes 0 to 4. fromCode scans values() and returns null for an unknown code such
 * as 5.
 */
package unnamed;

public enum ValueType {
	OCTETSTRING(0), INTEGER(1), BOOLEAN(2), UTF8STRING(3), DATE(4);

	private int code;

	private ValueType(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}

	public static ValueType fromCode(int c) {
		for (ValueType e : values()) {
			if (e.code == c) {
				return e;
			}
		}
		return null;
	}
}
