package com.selrira.midapp.ast.api.enums;

/**
 * Status of the device name on the server and in the local cache
 * 
 * 
 */
public enum AstDeviceNameStatus {
	SET_ON_SERVER(0),
	
	NOT_SET_ON_SERVER(1),
	
	LOCALLY_CACHED(2),
	
	NOT_LOCALLY_CACHED(3);

	int key;

	AstDeviceNameStatus(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	/**
	 * Returns null for a key outside 0 to 3.
	 */
	public static AstDeviceNameStatus find(final int key) {
		for (AstDeviceNameStatus p : AstDeviceNameStatus.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
