/*
 * Maps the reasons for prompting for a PIN to integer codes 0 to 2; find returns null for any
 * other code.
 */
package com.selrira.midapp.ast.api.enums;

/**
 * reasons to ask the user for a PIN
 * 
 * 
 */
public enum AstPinReason {
	TRANSPORT_PIN(0), TRANSACTION(1), PREVIOUS_PIN_WRONG(2);

	int key;

	AstPinReason(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	public static AstPinReason find(int key) {
		for (AstPinReason p : AstPinReason.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
