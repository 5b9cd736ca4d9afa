/*
 * Maps property owner kinds to integer codes 0 to 2 and back.
 */
package com.selrira.midapp.ast.api.enums;

/**
 * Ownertypes of a Property
 * 
 * 
 */
public enum AstPropertyOwner {
	OWNER_DEVICE(0), OWNER_USER(1), OWNER_GROUP(2);

	int key;

	AstPropertyOwner(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	/**
	 * Linear scan over values(); a code outside 0 to 2 yields null, so callers must check.
	 */
	public static AstPropertyOwner findPropertyOwner(int key) {
		for (AstPropertyOwner p : AstPropertyOwner.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
