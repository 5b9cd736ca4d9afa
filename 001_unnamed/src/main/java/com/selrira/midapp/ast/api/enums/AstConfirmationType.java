package com.selrira.midapp.ast.api.enums;

/**
 * reasons to start a confirmation request on the portable device
 * 
 * 
 */
public enum AstConfirmationType {
	/**
	 * Key 0 stays reserved for this deprecated value so that existing key mappings do not shift.
	 */
	@Deprecated
	NO_CONFIRMATION(0),

	/**
	 * Before a signature is done the signing data must be confirmed on the
	 * device. In this case the API will show a dialog.
	 * 
	 * If the format of the signing data cannot be displayed correctly on the
	 * device the signing process will be canceled.
	 * 
	 */
	CONFIRMATION_REQUIRED(1),

	/**
	 * For hardware confirmations the signing data will not be displayed on the
	 * mobile device. Instead it will be sent to the hardware device where it
	 * will be confirmed first.
	 * 
	 * The signature will then be done on the hardware device. That means if the
	 * PIN is set to never shown on hardware the user will get a dialog to
	 * confirm the data. The result of this confirmation will be forwarded to
	 * the signature implementation.
	 * 
	 * It is also possible that the signing data cannot be displayed on the
	 * hardware device but on the virtual device instead. In this case the
	 * agent_asm will show a dialog to confirm the data.
	 * 
	 */
	SPLIT_CONFIRMATION(2),

	/**
	 * No Javadoc describes this value; its key 3 must stay distinct from the other keys, because
	 * find returns the first match.
	 */
	HARDWARE_CONFIRMATION(3);

	int key;

	AstConfirmationType(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	/**
	 * Scans values() in declaration order and returns null for a key outside 0 to 3.
	 */
	public static AstConfirmationType find(int key) {
		for (AstConfirmationType p : AstConfirmationType.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
