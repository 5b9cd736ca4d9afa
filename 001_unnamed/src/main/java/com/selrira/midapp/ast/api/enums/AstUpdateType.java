package com.selrira.midapp.ast.api.enums;

/**
 * Types of updates available.
 */
public enum AstUpdateType {
	/** update the mobile client */
	CLIENT,
	/**
	 * update the firmware of the associated device (e.g. biometry device or air
	 * mini)
	 */
	FIRMWARE
}
