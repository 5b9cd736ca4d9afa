package com.selrira.midapp.ast.sdk.comm;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

import java.util.concurrent.locks.ReentrantLock;

import unnamed.Platform;
import unnamed.SdkSettings;

/**
 * Representation of an available device.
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
     * @return name of device
     */
    String getName();

    /**
     * @return key of device
     */
    byte[] getKey();

    /**
     * @return host of device
     */
    String getHost();

    /**
     * @return version of device
     */
    String getVersion();

    /**
     * @return path of device
     */
    String getPath();

    /**
     * @return state of device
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
     * @return communication port of device
     */
    int getPort();

    /**
     * @return communication timeout
     */
    int getTimeout();

    /**
     * @return number of retries
     */
    int getRetryCount();

    /**
     * @return device type
     */
    AstDeviceType getDeviceType();

    /**
     * @return whether the device is enabled
     */
    boolean isEnabled();

    /**
     * @return allowed host devices
     */
    String getAllowedHostDevices();

    /**
     * @param sdkContext observing source
     */
    void setObserver(SdkContext sdkContext);
}
