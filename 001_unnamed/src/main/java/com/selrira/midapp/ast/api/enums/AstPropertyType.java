/*
 * Maps stored property value types to integer codes 0 to 4 and back.
 */
package com.selrira.midapp.ast.api.enums;

/**
 * Types of stored properties
 * 
 * 
 */
public enum AstPropertyType {
	OCTETSTRING(0), INTEGER(1), BOOLEAN(2), UTF8STRING(3), DATE(4);

	int key;

	AstPropertyType(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	/**
	 * Scans values() in order; an unrecognised code such as 5 returns null rather than throwing.
	 */
	public static AstPropertyType findPropertyType(int key) {
		for (AstPropertyType p : AstPropertyType.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
