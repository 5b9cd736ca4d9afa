package com.selrira.midapp.ast.api.enums;

/**
 * Used to request information on the device
 */
public enum AstInformationKey {
    /**
     * The configured name in the knowledge space for this device
     */
    LOCAL_KS_DEVICE_NAME,

    /**
     * The serial number of the connected device in ASCII format
     */
    DEVICE_SERIAL_NUMBER,

    /**
     * The firmware version of the connected device in ASCII format
     */
    DEVICE_FIRMWARE_VERSION,

    /**
     * The Bluetooth version of the connected device in ASCII format
     */
    DEVICE_BLUETOOTH_VERSION,

    /**
     * Prduct id of the connected device.
     * Can be one of following:
     * 02 - MIDENTITY Air
     * 04 - MIDENTITY Air Plus
     * 05 - MIDENTITY mini
     */
    DEVICE_PRODUCT_ID,

    /**
     * Hardware version of the connected device in ASCII format
     */
    DEVICE_HARDWARE_VERSION,

    /**
     * Returns app blocked if no compatible host device is available.
     * If application is still on app blocked state and we have valid host device
     * then flag should be cleared and host device connected (MIDENTITY/VirtualDevice)
     */
    UNSUPPORTED_HOST_DEVICE

}
