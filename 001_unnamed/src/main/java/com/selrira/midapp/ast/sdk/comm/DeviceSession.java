package com.selrira.midapp.ast.sdk.comm;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

import java.util.concurrent.locks.ReentrantLock;

import unnamed.Platform;
import unnamed.SdkSettings;

/**
 * The SDK settings and the lock that one device's modules read.
 */
public interface DeviceSession {
    ReentrantLock getLock();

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
    String getName();

    /**
     * @return the app version (six bytes, from init)
     */
    byte[] getKey();

    /**
     * @return the app name (from init)
     */
    String getHost();

    /**
     * @return the Android version (at most 32 characters)
     */
    String getVersion();

    /**
     * @return the device name, "Manufacturer: model" (at most 32 bytes)
     */
    String getPath();

    /**
     * @return the platform of this client, sent as CLIENT_TYPE
     */
    Platform getState();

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
    int getPort();

    /**
     * @return the connectionRetryInterval setting, in seconds
     */
    int getTimeout();

    /**
     * @return the serverBusyTimeout setting
     */
    int getRetryCount();

    /**
     * @return device type
     */
    AstDeviceType getDeviceType();

    /**
     * @return whether the device name is used (useDeviceNameSoftware for the virtual device, else useDeviceNameHardware)
     */
    boolean isEnabled();

    /**
     * @return allowed host devices
     */
    String getAllowedHostDevices();

    /**
     * @param sdkContext the context whose settings are copied
     */
    void setObserver(SdkContext sdkContext);
}
