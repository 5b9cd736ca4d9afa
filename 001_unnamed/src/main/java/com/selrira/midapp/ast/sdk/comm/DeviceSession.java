package com.selrira.midapp.ast.sdk.comm;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

import java.util.concurrent.locks.ReentrantLock;

import unnamed.Platform;
import unnamed.SdkSettings;

/**
 * The SDK settings and the lock that one device's modules read.
 */
public interface DeviceSession {
    /**
     * This lock is shared by one device's modules. Being reentrant, a thread holding it may lock
     * again but must unlock as many times.
     */
    ReentrantLock getLock();

    /**
     * If a different lock is installed, threads holding the old one do not block threads taking
     * the new one.
     */
    void setLock(ReentrantLock reentrantLock);

    /**
     * Scope of current device.
     */
    enum ComponentScope {
        SOFTWARE,
        HARDWARE,
        BOTH
    }

    /**
     * @return the app's locale (two letters, from init)
     */
    String getLocale();

    /**
     * @return the app version (six bytes, from init)
     */
    byte[] getAppVersion();

    /**
     * @return the app name (from init)
     */
    String getAppName();

    /**
     * @return the Android version (at most 32 characters)
     */
    String getOsVersion();

    /**
     * @return the device name, "Manufacturer: model" (at most 32 bytes)
     */
    String getDeviceName();

    /**
     * @return the platform of this client, sent as CLIENT_TYPE
     */
    Platform getPlatform();

    /**
     * @return configuration of device
     */
    SdkSettings getConfig();

    /**
     * @return device scope {@link ComponentScope}
     */
    ComponentScope getMode();

    /**
     * @return the connectionRetryCounter setting
     */
    int getConnectionRetryCounter();

    /**
     * @return the connectionRetryInterval setting, in seconds
     */
    int getConnectionRetryInterval();

    /**
     * @return the serverBusyTimeout setting
     */
    int getServerBusyTimeout();

    /**
     * @return device type
     */
    AstDeviceType getDeviceType();

    /**
     * @return whether the device name is used (useDeviceNameSoftware for the virtual device, else useDeviceNameHardware)
     */
    boolean isDeviceNameEnabled();

    /**
     * @return allowed host devices
     */
    String getAllowedHostDevices();

    /**
     * @param sdkContext the context whose settings are copied
     */
    void copySettingsFrom(SdkContext sdkContext);
}
