/*
 * Ties each known configuration parameter to its string key and resolves a key back to its
 * constant by a linear scan over values().
 */
package com.selrira.midapp.ast.api.enums;

/**
 * Enumeration with known config parameter keys
 */
public enum AstConfigParameter {
    WHITELIST("whitelist"),
    CONFIG_BUNDLE("configBundle"),
    USER_CREDENTIALS_PATH("userCredentialsPath"),
    CERTIFICATE_POLICY("certificatePolicy"),
    SERVER_BUSY_TIMEOUT("serverBusyTimeout"),
    CONNECTION_RETRY_COUNTER("connectionRetryCounter"),
    CONNECTION_RETRY_INTERVAL("connectionRetryInterval"),
    WEB_VIEW_ERROR_PAGE("webViewErrorPage"),
    USE_DEVICE_NAME_SOFTWARE("useDeviceNameSoftware"),
    USE_DEVICE_NAME_HARDWARE("useDeviceNameHardware"),
    /**
     * Only this key starts with an uppercase letter; find compares with equals, so a lookup must
     * match this case exactly.
     */
    WEB_VIEW_BASIC_AUTH("WebViewBasicAuth"),
    ALLOWED_HOST_DEVICES("allowedHostDevicesAndroid");



    String key;
    private AstConfigParameter(String key){
        this.key = key;
    }
    public final String getKey(){ return this.key; }

    /**
     * Returns null for an unknown key; a null key also gives null, because every stored key is a
     * non-null literal.
     */
    public static AstConfigParameter find(String key){
        for(AstConfigParameter p: AstConfigParameter.values()){
            if (p.getKey().equals(key)){
                return p;
            }
        }
        return null;
    }
}
