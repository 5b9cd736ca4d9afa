package com.selrira.midapp.ast.api.enums;

/**
 * Status of a firmware update process.
 */
public enum AstUpdateStatus {
	/** normal status during an update process */
	OK,

	/** user has canceled the firmware update process */
	CANCELLED,

	/** invalid parameter was given in the set... functions */
	INVALID_PARAMETER,

	/** the firmware will not be updated on that kind of device. */
	INVALID_DEVICE,

	/** the function of the API has been called in an unexpected way. */
	INVALID_STATE,

	/**
	 * the updater which should update the firmware has returned an invalid
	 * status.
	 */
	INVALID_UPDATER
}
