/*
 * Reasons for a PIN request, with stored codes 0 to 2 that getCode returns.
 */
package unnamed;

public enum PinReason {
	TRANSPORT_PIN(0), TRANSACTION_REQUIRES_PIN(1), PREVIOUS_PIN_WRONG(2);

	private int code;

	private PinReason(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
