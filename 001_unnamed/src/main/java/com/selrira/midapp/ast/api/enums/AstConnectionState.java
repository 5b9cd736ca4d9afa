package com.selrira.midapp.ast.api.enums;

/**
 * status of the connection between the portable device and the mobile device
 * 
 * 
 */
public enum AstConnectionState {
	/**
	 * Keys 1 and 3 are unassigned, so find returns null for them.
	 */
	CONNECTED(0), DISCONNECTED(2), CONNECTION_LOST(4), RECONNECTED(5);

	int key;

	AstConnectionState(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	/**
	 * Returns null for any key not listed, including the gaps 1 and 3.
	 */
	public static AstConnectionState find(int key) {
		for (AstConnectionState p : AstConnectionState.values()) {
			if (p.getKey() == key) {
				return p;
			}
		}

		return null;
	}
}
