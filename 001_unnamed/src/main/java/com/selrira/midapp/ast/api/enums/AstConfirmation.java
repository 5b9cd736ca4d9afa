package com.selrira.midapp.ast.api.enums;

/**
 * results of a confirmation request on the portable device
 * 
 * 
 */
public enum AstConfirmation {
	OK(0), CANCEL(1), TIMEOUT(2);

	int key;

	AstConfirmation(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	/**
	 * Returns null when no constant has the given key, for example 3.
	 */
	public static AstConfirmation find(int key) {
		for (AstConfirmation p : AstConfirmation.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
