package com.selrira.midapp.ast.api.enums;

/**
 * Device types
 * 
 * 
 */
public enum AstDeviceType {
	/**
	 * MIDENTITY mini or air
	 */
	MIDENTITY,
	/**
	 * Virtual device
	 */
	VIRTUALDEVICE;

	/**
	 * @return if the device type is a hardware device
	 */
	public static boolean isHardware(final AstDeviceType deviceType) {
		// Any value other than VIRTUALDEVICE counts as hardware, including a null argument.
		return (deviceType != AstDeviceType.VIRTUALDEVICE);
	}
}
