/*
 * Owner kinds with stored codes 0 to 2, which match their declaration order.
 */
package unnamed;

public enum OwnerType {
	OWNER_DEVICE(0), OWNER_USER(1), OWNER_GROUP(2);

	private int code;

	private OwnerType(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
