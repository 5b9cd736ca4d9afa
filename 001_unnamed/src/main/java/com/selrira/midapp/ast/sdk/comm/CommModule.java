package com.selrira.midapp.ast.sdk.comm;

/**
 * Mapping of communication parties in AST SDK
 */
public enum CommModule {
    /**
     * Declaration order fixes each constant's ordinal(); reordering changes those values.
     */
    ROUTER, NATIVE_SSMS, COMM_WRAPPER, SDK_API, APP_SDK, CLIENT, DEVICE, WEBVIEW, BID_REQUESTER
}
