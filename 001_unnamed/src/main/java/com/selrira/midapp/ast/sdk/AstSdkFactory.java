package com.selrira.midapp.ast.sdk;

import android.content.Context;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.sdk.comm.LoggingListener;

import unnamed.NativeLogger;
import unnamed.SdkController;

/**
 * Factory used to retrieve an {@link AstSdk} instance.
 */
public class AstSdkFactory {
    /**
     * Shared by every getSdk call and never reset here, so only the first call builds the
     * controller and later calls reconfigure it.
     */
    private static SdkController controller = null;

    /**
     * Returns the AST SDK instance. The instance is created on the first call; every later call returns the
     * same instance and only reconfigures it.
     *
     * @param context         application context
     * @param sdkEventHandler listener which will handle SDK events
     * @return the AstSdk instance
     */
    public static AstSdk getSdk(Context context, AstSdkListener sdkEventHandler) {
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(697).newLine();
        try {
            if (controller == null) {
                controller = new SdkController(context, new LoggingListener(sdkEventHandler));
            } else {
                // Later calls swap in the new context and listener on the existing controller,
                // then call showDevWarning.
                controller.configure(context, new LoggingListener(sdkEventHandler));
                SdkController.showDevWarning(context);
            }
        } catch (Throwable e) {
            // Any Throwable, Errors included, is logged and rethrown unchecked, so callers need no
            // throws clause.
            NativeLogger.LOG.appendWithThread("API").appendPlaceholder(698).appendThrowable(e).newLine();
            throw new RuntimeException(e);
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(699).newLine();
        return controller;
    }
}
