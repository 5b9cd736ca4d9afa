/*
 * Pairs each reason with a fixed integer code, zero for OK, which getCode returns.
 */
package unnamed;

/**
 * Reason of an ACTIVATIONCODE_DIALOG (TLV ACTIVATION_DIALOG_REASON).
 */
public enum ActivationDialogReason {
	OK(0), REGISTER_APP(1), PREVIOUS_CREDENTIALS_WRONG(2), MISMATCHED_USER(3);

	private int code;

	private ActivationDialogReason(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
