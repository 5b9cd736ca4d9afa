/*
 * Maps PIN-check outcomes to integer codes and back through find.
 */
package com.selrira.midapp.ast.api.enums;

/**
 * reasons/status for checkFirstUsePin or checkSignPin and checkGrandPin
 * 
 * 
 */
public enum AstCheckPinReason {
	/**
	 * Codes are not contiguous: 3 to 14 have no constant, so find returns null for them.
	 */
	SC_INVALID(0), SC_NEED_PUK_PIN(1), SC_NEED_PIN(2), SC_OK(15), SC_BLOCKED(16);

	int key;

	AstCheckPinReason(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	public static AstCheckPinReason find(int key) {
		for (AstCheckPinReason p : AstCheckPinReason.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
