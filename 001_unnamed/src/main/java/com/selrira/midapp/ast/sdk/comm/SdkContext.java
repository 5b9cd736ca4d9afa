/*
 * Collects the app parameters validated by setAppParameters, the connection settings pulled from
 * the AstSdkListener by loadConnectionParameters, device details and the parsed SDK config
 * gathered by initDeviceInfo, and permission checks that depend on the loaded component scope.
 * Each of these steps returns an AstStatus and, on failure, also sends a numeric error code to the
 * listener's onReport on a fresh thread instead of throwing. One context can seed another through
 * copySettingsFrom, which shares the listener, config and app version array by reference. The
 * getters serve the DeviceSession interface and return null, zero or false for anything not loaded
 * yet.
 */
package com.selrira.midapp.ast.sdk.comm;

import android.content.pm.PackageManager;
import android.os.Build;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.SdkApiErrorCode;
import unnamed.ConfigStorage;
import unnamed.SdkSettings;
import unnamed.CommonUtils;
import unnamed.Platform;
import unnamed.ComponentId;

/**
 * Holds the settings passed to the SDK over the API, together with the device information
 * and the loaded SDK configuration.
 */
public final class SdkContext implements DeviceSession {
    /**
     * Device type sent with every asynchronous error report and mixed into every hash as a
     * constant term; it does not depend on the instance's own deviceType.
     */
    private static final AstDeviceType DEFAULT_DEVICE_TYPE = AstDeviceType.VIRTUALDEVICE;

    /**
     * Null for contexts built with the listener constructor; isDeviceNameEnabled then uses the
     * hardware flag.
     */
    private final AstDeviceType deviceType;

    private String appName;
    /**
     * Exactly 6 bytes once setAppParameters succeeds; the caller's array is kept rather than
     * copied, so later changes by the caller show through here.
     */
    private byte[] appVersion;
    private String locale;
    /**
     * Set only by loadConnectionParameters; copySettingsFrom, equals and hashCode all leave it
     * out.
     */
    private String allowedHostDevices;
    private String osVersion;
    private String deviceName;

    private Platform platform;

    private SdkSettings sdkConfig;

    /**
     * Null until loadConnectionParameters gets past all its parameters; checkPermissions and
     * getMode read it.
     */
    private ComponentScope componentScope;

    private boolean useDeviceNameSoftware;
    private boolean useDeviceNameHardware;

    /**
     * These three arrive from the listener as Integer values and are unboxed on assignment.
     */
    private int serverBusyTimeout;
    private int connectionRetryInterval;
    private int connectionRetryCounter;

    /**
     * Attached to every CommException thrown by loadSdkConfig and getRequiredParameter; null in
     * per-device contexts.
     */
    private final ComponentId errorSource;

    /**
     * Source of every config parameter and target of every error report; each ReportThread
     * captures the value current when it is created.
     */
    private AstSdkListener listener;

    /**
     * Only set through setLock and never locked inside this class; it still takes part in equals
     * and hashCode.
     */
    private ReentrantLock lock;

    /**
     * Listener-facing context: deviceType and lock stay null, and every field except the listener
     * and error source waits for the load methods.
     */
    public SdkContext(final AstSdkListener listener, final ComponentId errorSource) {
        this.listener = listener;
        this.errorSource = errorSource;
        this.deviceType = null;
    }

    /**
     * Per-device context. listener, errorSource and lock start as null. A listener must come
     * from copySettingsFrom or setListener before any error can be reported or any parameter read.
     */
    public SdkContext(final AstDeviceType deviceType) {
        this.listener = null;
        this.errorSource = null;
        this.deviceType = deviceType;
        this.lock = null;
    }

    /**
     * Copies the settings of another context by reference, so the appVersion array and sdkConfig
     * are shared. deviceType, errorSource, lock and allowedHostDevices keep this instance's
     * values.
     */
    public final void copySettingsFrom(final SdkContext sdkContext) {
        this.appName = sdkContext.appName;
        this.appVersion = sdkContext.appVersion;
        this.componentScope = sdkContext.componentScope;
        this.deviceName = sdkContext.deviceName;
        this.osVersion = sdkContext.osVersion;
        this.platform = sdkContext.platform;
        this.connectionRetryCounter = sdkContext.connectionRetryCounter;
        this.connectionRetryInterval = sdkContext.connectionRetryInterval;
        this.listener = sdkContext.listener;
        this.locale = sdkContext.locale;
        this.sdkConfig = sdkContext.sdkConfig;
        this.serverBusyTimeout = sdkContext.serverBusyTimeout;
        this.useDeviceNameHardware = sdkContext.useDeviceNameHardware;
        this.useDeviceNameSoftware = sdkContext.useDeviceNameSoftware;
    }

    public final void setLock(final ReentrantLock lock) {
        this.lock = lock;
    }

    public final ReentrantLock getLock() {
        return this.lock;
    }

    public final void setListener(final AstSdkListener listener) {
        this.listener = listener;
    }

    /**
     * Reads CONFIG_BUNDLE, casts it to String and hands it, null included, to the ConfigStorage
     * instance as its base path; a non-String value throws ClassCastException here, with no error
     * report.
     */
    public final void loadAppConfigBundle() {
        String configBundle = (String) listener.getAppConfigParameter(AstConfigParameter.CONFIG_BUNDLE);
        ConfigStorage.INSTANCE.getInstance().setBasePath(configBundle);
    }

    public final AstStatus setAppParameters(final String locale, final byte[] appVersion,
                                            final String astAppName) {
        // Checks run in a fixed order and stop at the first failure, which reports its own code
        // and returns INVALID_PARAMETER; no field changes unless all of them pass.
        if (locale == null) {
            reportErrorAsync(SdkApiErrorCode.PARAM_LOCALE_IS_NULL.getCode());
            return AstStatus.INVALID_PARAMETER;
        }

        // Length is counted in chars: "de" passes, "deu" and "d" fail.
        if (locale.length() != 2) {
            reportErrorAsync(SdkApiErrorCode.PARAM_LOCALE_LENGTH.getCode());
            return AstStatus.INVALID_PARAMETER;
        }

        if (appVersion == null) {
            reportErrorAsync(SdkApiErrorCode.PARAM_APP_VERSION_IS_NULL.getCode());
            return AstStatus.INVALID_PARAMETER;
        }

        if (appVersion.length != 6) {
            reportErrorAsync(SdkApiErrorCode.PARAM_APP_VERSION_LENGTH.getCode());
            return AstStatus.INVALID_PARAMETER;
        }

        if (astAppName == null) {
            reportErrorAsync(SdkApiErrorCode.PARAM_APP_NAME_IS_EMPTY.getCode());
            return AstStatus.INVALID_PARAMETER;
        }

        try {
            // The limit is in UTF-8 bytes, not chars: 32 ASCII letters pass, 33 fail, and 11
            // three-byte characters, 33 bytes, fail too.
            if (astAppName.getBytes("UTF-8").length > 32) {
                reportErrorAsync(SdkApiErrorCode.PARAM_APP_NAME_TOO_LONG.getCode());
                return AstStatus.INVALID_PARAMETER;
            }
        } catch (UnsupportedEncodingException e) {
            reportErrorAsync(SdkApiErrorCode.UNSUPPORTED_STRING_ENCODING.getCode());
            return AstStatus.INVALID_PARAMETER;
        }

        // The three fields are assigned together only here, after every check has passed.
        this.appName = astAppName;
        this.locale = locale;
        this.appVersion = appVersion;

        return AstStatus.OK;
    }

    /**
     * Parameters are read in this fixed order. The first missing or wrongly typed one aborts with
     * its own code. Fields assigned before it keep their new values, and componentScope stays as it was.
     */
    public final AstStatus loadConnectionParameters() {
        String policy;

        try {
            // Each call throws CommException carrying that parameter's own null or type code; the
            // catch turns it into one async report and INVALID_PARAMETER.
            connectionRetryCounter = getRequiredParameter(Integer.class, AstConfigParameter.CONNECTION_RETRY_COUNTER,
                    SdkApiErrorCode.PARAM_CONNECTION_RETRY_COUNTER_IS_NULL,
                    SdkApiErrorCode.PARAM_CONNECTION_RETRY_COUNTER_TYPE);

            connectionRetryInterval = getRequiredParameter(Integer.class, AstConfigParameter.CONNECTION_RETRY_INTERVAL,
                    SdkApiErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_IS_NULL,
                    SdkApiErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_TYPE);

            serverBusyTimeout = getRequiredParameter(Integer.class, AstConfigParameter.SERVER_BUSY_TIMEOUT,
                    SdkApiErrorCode.PARAM_SERVER_BUSY_TIMEOUT_IS_NULL,
                    SdkApiErrorCode.PARAM_SERVER_BUSY_TIMEOUT_TYPE);

            useDeviceNameHardware = getRequiredParameter(Boolean.class, AstConfigParameter.USE_DEVICE_NAME_HARDWARE,
                    SdkApiErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_IS_NULL,
                    SdkApiErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_TYPE);

            useDeviceNameSoftware = getRequiredParameter(Boolean.class, AstConfigParameter.USE_DEVICE_NAME_SOFTWARE,
                    SdkApiErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_IS_NULL,
                    SdkApiErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_TYPE);

            // policy stays local: it only decides componentScope below and is not stored.
            policy = getRequiredParameter(String.class, AstConfigParameter.CERTIFICATE_POLICY,
                    SdkApiErrorCode.PARAM_CERTIFICATE_POLICY_IS_NULL,
                    SdkApiErrorCode.PARAM_CERTIFICATE_POLICY_TYPE);

            allowedHostDevices = getRequiredParameter(String.class, AstConfigParameter.ALLOWED_HOST_DEVICES,
                    SdkApiErrorCode.PARAM_ALLOWED_HOST_DEVICES_IS_NULL,
                    SdkApiErrorCode.PARAM_ALLOWED_HOST_DEVICES_TYPE);
        } catch (CommException e) {
            reportErrorAsync(e.detail);
            return AstStatus.INVALID_PARAMETER;
        }

        // Matching is exact and case-sensitive: "software" gives SOFTWARE, "hardware" gives
        // HARDWARE, and any other string, e.g. "Software" or "both", gives BOTH.
        if (policy.equals("software")) {
            componentScope = ComponentScope.SOFTWARE;
        } else if (policy.equals("hardware")) {
            componentScope = ComponentScope.HARDWARE;
        } else {
            componentScope = ComponentScope.BOTH;
        }

        return AstStatus.OK;
    }

    /**
     * Fills osVersion, deviceName and platform first, then loads the SDK config; the three device
     * fields keep their new values even when the config load fails.
     */
    public final AstStatus initDeviceInfo() {
        // OS version, cut to at most 32 characters
        this.osVersion = Build.VERSION.RELEASE;
        if (this.osVersion.length() > 32) {
            this.osVersion = this.osVersion.substring(0, 32);
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Both sides are lower-cased in the English locale so the prefix test ignores case, while
        // the model keeps its own spelling of the prefix. Example with manufacturer "maker": model
        // "Maker M1" gives "Maker:" + " M1" = "Maker: M1", model "MakerM1" gives "Maker:M1", and
        // model "M1" gives "maker: M1".
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            String prefix = model.substring(0, manufacturer.length()) + ":";
            model = prefix + model.substring(manufacturer.length(), model.length());
        } else {
            model = manufacturer + ": " + model;
        }

        if (model != null && model.length() != 0) {
            char firstChar = model.charAt(0);
            // Only the first character is upper-cased, e.g. "maker: M1" becomes "Maker: M1".
            if (!Character.isUpperCase(firstChar)) {
                model = Character.toUpperCase(firstChar) + model.substring(1);
            }

            // device name is limited to 32 bytes
            while (model.getBytes().length > 32) {
                // Drops one char per pass and re-measures in the platform default charset, so a
                // multibyte character goes whole and the result can end below 32 bytes, e.g. 33
                // bytes ending in a 2-byte char becomes 31.
                model = model.substring(0, model.length() - 1);
            }
        } else {
            model = "";
        }

        this.deviceName = model;

        this.platform = CommonUtils.getPlatform();

        try {
            sdkConfig = loadSdkConfig();
        } catch (CommException e) {
            reportErrorAsync(SdkApiErrorCode.ERROR_LOADING_SDK_CONFIG_FILE.getCode());
            return AstStatus.INTERNAL_ERROR;
        }

        return AstStatus.OK;
    }

    /**
     * Inner thread that delivers one report code to the listener given at construction, always
     * with DEFAULT_DEVICE_TYPE.
     */
    final class ReportThread extends Thread {
        private int reportCode;
        private AstSdkListener listener;

        public ReportThread(final int reportCode, final AstSdkListener listener) {
            this.reportCode = reportCode;
            this.listener = listener;
        }

        @Override
        public final void run() {
            listener.onReport(DEFAULT_DEVICE_TYPE, reportCode);
        }
    }

    /**
     * Starts one new thread per report, so the calling method returns its status at once; reports
     * from separate calls have no guaranteed order.
     */
    private void reportErrorAsync(final int detail) {
        new ReportThread(detail, this.listener).start();
    }

    /**
     * Depends on componentScope from loadConnectionParameters. If it is still null, only the storage
     * permission is checked.
     */
    public final AstStatus checkPermissions() {
        PackageManager manager = ContextHolder.INSTANCE.getContext().getPackageManager();
        String packageName = ContextHolder.INSTANCE.getContext().getPackageName();

        // Bluetooth and Bluetooth admin are checked only for the BOTH or HARDWARE scope, in that
        // order; the first denied permission reports its code and returns INTERNAL_ERROR.
        if (componentScope == ComponentScope.BOTH || componentScope == ComponentScope.HARDWARE) {
            if (manager.checkPermission("android.permission.BLUETOOTH", packageName) == PackageManager.PERMISSION_DENIED) {
                reportErrorAsync(SdkApiErrorCode.ERROR_MISSING_BLUETOOTH_PERMISSION.getCode());
                return AstStatus.INTERNAL_ERROR;
            }

            if (manager.checkPermission("android.permission.BLUETOOTH_ADMIN", packageName) == PackageManager.PERMISSION_DENIED) {
                reportErrorAsync(SdkApiErrorCode.ERROR_MISSING_BLUETOOTH_ADMIN_PERMISSION.getCode());
                return AstStatus.INTERNAL_ERROR;
            }
        }

        // Storage is checked for every scope, a null one included.
        if (manager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName) == PackageManager.PERMISSION_DENIED) {
            reportErrorAsync(SdkApiErrorCode.ERROR_MISSING_WRITE_EXTERNAL_STORAGE_PERMISSION.getCode());
            return AstStatus.INTERNAL_ERROR;
        }

        return AstStatus.OK;
    }

    // ================================================================================
    // Configuration operations
    // ================================================================================

    private SdkSettings loadSdkConfig() throws CommException {
        // Parses the SDK config read through ConfigStorage, then requires six values, the two URLs
        // and four certificates, and throws CommException with that value's code at the first
        // null.
        SdkSettings result;

        try {
            result = new SdkSettings(ConfigStorage.INSTANCE.readSdkConfig());
        } catch (XmlPullParserException e) {
            throw new CommException(e, errorSource, SdkApiErrorCode.SDK_CONFIG_PARSING_FAILED.getCode());
        } catch (MalformedURLException e) {
            throw new CommException(e, errorSource, SdkApiErrorCode.SDK_CONFIG_PARSING_FAILED.getCode());
        } catch (IOException e) {
            throw new CommException(e, errorSource, SdkApiErrorCode.SDK_CONFIG_IO_EXCEPTION.getCode());
        }

        if (result.getUrl() == null) {
            throw new CommException(errorSource, SdkApiErrorCode.SDK_CONFIG_URL_IS_NULL.getCode());
        }

        if (result.getUrlSecure() == null) {
            throw new CommException(errorSource, SdkApiErrorCode.SDK_CONFIG_SECURE_URL_IS_NULL.getCode());
        }

        if (result.getCertificateSsmsCa() == null) {
            throw new CommException(errorSource, SdkApiErrorCode.SDK_CONFIG_CERTIFICATE_CA_IS_NULL.getCode());
        }

        if (result.getCertificateSsmsCaAsm() == null) {
            throw new CommException(errorSource, SdkApiErrorCode.SDK_CONFIG_CERTIFICATE_CA_ASM_IS_NULL.getCode());
        }

        if (result.getCertificateSsmsCaAsmCv() == null) {
            throw new CommException(errorSource, SdkApiErrorCode.SDK_CONFIG_CERTIFICATE_CA_ASM_CV_IS_NULL.getCode());
        }

        if (result.getCertificateSsmsCaCv() == null) {
            throw new CommException(errorSource, SdkApiErrorCode.SDK_CONFIG_CERTIFICATE_CA_CV_IS_NULL.getCode());
        }

        return result;
    }

    // ================================================================================
    // Generic operations
    // ================================================================================

    private <T> T getRequiredParameter(
            final Class<T> type, final AstConfigParameter parameterName, final SdkApiErrorCode nullCode,
            final SdkApiErrorCode typeCode
    )
            throws CommException {
        // Fetches one parameter from the listener: null throws with nullCode, and a value not of
        // the requested type throws with typeCode, e.g. a Long where Integer is required.
        // isInstance also accepts subclasses, and the cast cannot fail after it.
        Object parameter = listener.getAppConfigParameter(parameterName);

        if (parameter == null) {
            throw new CommException(errorSource, nullCode.getCode());
        }

        if (!type.isInstance(parameter)) {
            throw new CommException(errorSource, typeCode.getCode());
        }

        return type.cast(parameter);
    }

    // ================================================================================
    // Getters/Setters
    // ================================================================================

    @Override
    public final String getLocale() {
        return locale;
    }

    @Override
    public final byte[] getAppVersion() {
        // Returns the stored array itself, so a caller's changes alter this context.
        return appVersion;
    }

    @Override
    public final String getAppName() {
        return appName;
    }

    @Override
    public final String getOsVersion() {
        return osVersion;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    @Override
    public final Platform getPlatform() {
        return platform;
    }

    @Override
    public final SdkSettings getConfig() {
        return sdkConfig;
    }

    @Override
    public final AstDeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public final ComponentScope getMode() {
        // Null until loadConnectionParameters has succeeded.
        return componentScope;
    }

    @Override
    public final boolean isDeviceNameEnabled() {
        // VIRTUALDEVICE picks the software flag; any other type, and the null type of
        // listener-built contexts, picks the hardware flag.
        return deviceType == AstDeviceType.VIRTUALDEVICE ? useDeviceNameSoftware : useDeviceNameHardware;
    }

    @Override
    public final String getAllowedHostDevices() {
        return allowedHostDevices;
    }

    @Override
    public final int getConnectionRetryCounter() {
        return connectionRetryCounter;
    }

    @Override
    public final int getConnectionRetryInterval() {
        return connectionRetryInterval;
    }

    @Override
    public final int getServerBusyTimeout() {
        return serverBusyTimeout;
    }

    @Override
    public final boolean equals(final Object obj) {
        // An instanceof test rather than a class comparison, but the class is final, so only
        // SdkContext instances pass; null fails here.
        if (!(obj instanceof SdkContext)) {
            return false;
        }

        SdkContext instance = (SdkContext) obj;

        // listener and errorSource are compared by identity, the array by content, and the
        // rest with equals or ==; a field that is still null equals only null.
        if (Objects.equals(appName, instance.appName) && Arrays.equals(appVersion, instance.appVersion) && Objects.equals(componentScope, instance.componentScope) && Objects.equals(deviceName, instance.deviceName) && Objects.equals(osVersion, instance.osVersion) && Objects.equals(platform, instance.platform) && connectionRetryCounter == instance.connectionRetryCounter && connectionRetryInterval == instance.connectionRetryInterval && deviceType == instance.deviceType && listener == instance.listener && Objects.equals(locale, instance.locale) && Objects.equals(sdkConfig, instance.sdkConfig) && serverBusyTimeout == instance.serverBusyTimeout && Objects.equals(lock, instance.lock) && errorSource == instance.errorSource && useDeviceNameHardware == instance.useDeviceNameHardware && useDeviceNameSoftware == instance.useDeviceNameSoftware) {
            return true;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // The usual 17/31 accumulation over the fields equals compares, plus the constant
        // DEFAULT_DEVICE_TYPE term; hashing listener and errorSource by their own hashCode stays
        // consistent because equal contexts hold the very same references.
        int result = 17;
        result = 31 * result + DEFAULT_DEVICE_TYPE.hashCode();
        result = 31 * result + Objects.hashCode(appName);
        result = 31 * result + Arrays.hashCode(appVersion);
        result = 31 * result + Objects.hashCode(componentScope);
        result = 31 * result + Objects.hashCode(deviceName);
        result = 31 * result + Objects.hashCode(osVersion);
        result = 31 * result + Objects.hashCode(platform);
        result = 31 * result + connectionRetryCounter;
        result = 31 * result + connectionRetryInterval;
        result = 31 * result + Objects.hashCode(deviceType);
        result = 31 * result + Objects.hashCode(listener);
        result = 31 * result + Objects.hashCode(locale);
        result = 31 * result + Objects.hashCode(sdkConfig);
        result = 31 * result + serverBusyTimeout;
        result = 31 * result + Objects.hashCode(errorSource);
        result = 31 * result + Boolean.valueOf(useDeviceNameHardware).hashCode();
        result = 31 * result + Boolean.valueOf(useDeviceNameSoftware).hashCode();
        // lock is hashed last; like the other reference fields it may still be null.
        result = 31 * result + Objects.hashCode(lock);
        return result;
    }
}
