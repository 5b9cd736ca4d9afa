/*
 * Declares the native entry points and starts a background thread that initializes the native
 * layer in two steps. First, nb_2 gets two things: the app's files directory as a zero-terminated
 * ISO-8859-1 byte string, and a launch intent for the app's own package. Second, nb_1 gets the
 * stored SDK configuration after its keystream mask is removed; this step runs only if the first
 * returned 0. Failures are stored as a CommException for getError rather than thrown.
 * ContextHolder must already hold a context, or run throws.
 */
package com.selrira.midapp.ast.sdk.comm;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.CommonUtils;
import unnamed.ComponentId;
import unnamed.ConfigStorage;
import unnamed.NativeLogger;
import unnamed.NativeErrorCode;

public class InterfaceNative {
    private static final String TAG = CommonUtils.simpleNameOf(InterfaceNative.class);
    /**
     * Replaced by every startLoader call, so it refers to the most recently started loader.
     */
    public static NativeLoader loader;

    public native int nb_1(byte[] data);

    public native int nb_2(byte[] nativePath, Context context, Intent intent);

    public native int nb_3a(long threadId, byte[] url, byte[] body, int timeout, boolean isPost, String[] headers);

    public native int nb_3(long threadId, byte[] message, boolean appSdk, boolean appData, int retries);

    public native byte[] nb_4(long threadId);

    public native byte[] nb_5();

    public native void nb_6a(long threadId);

    public native void nb_6b(long threadId);

    public native int nb_7();

    public native byte[] nb_8();

    public native int nb_9(byte[] host, byte[] certificate, byte[] trustedCerts);

    public native int nb_11(long threadId, int channelType, byte[] trustedCerts);

    public native String[] nb_12(long threadId);

    public native void nb_13(boolean enable);

    public native void nb_14();

    public native int nb_15();

    public synchronized native void nb_16(byte[] fragment);

    public final void startLoader() {
        loader = new NativeLoader();
        loader.start();
    }

    public final class NativeLoader extends Thread {
        private InterfaceNative owner;
        /**
         * Stays null when both native calls return 0; it is written on the loader thread and is
         * final only once run has returned.
         */
        private CommException error;

        public NativeLoader() {
            this.error = null;
            this.owner = InterfaceNative.this;
        }

        public final CommException getError() {
            return this.error;
        }

        @Override
        public final void run() {
            try {
                try {
                    String filesPath = ContextHolder.INSTANCE.getContext().getFilesDir().getAbsolutePath();
                    // Each character becomes one byte; the charset lookup can throw
                    // UnsupportedEncodingException, handled below.
                    byte[] rawPath = filesPath.getBytes(Xml.Encoding.ISO_8859_1.toString());
                    byte[] nativePath = new byte[rawPath.length + 1];
                    System.arraycopy(rawPath, 0, nativePath, 0, rawPath.length);
                    // Adds a terminating zero for native code: a 7-byte path becomes an 8-byte
                    // array.
                    nativePath[nativePath.length - 1] = 0;

                    Context ctx = ContextHolder.INSTANCE.getContext();
                    Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                    // Without a launchable activity there is no intent, and nb_2 is never called.
                    if (intent == null) {
                        throw new CommException(ComponentId.NATIVE_NB2, NativeErrorCode.ERROR_UNCHECKED_EXCEPTION.getCode());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is required to start an activity from a non-activity context such
                    // as the application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    int returnCode = owner.nb_2(nativePath, ctx, intent);

                    if (returnCode != 0) {
                        NativeLogger.LOG.appendWithThread(TAG).appendText(ComponentId.NATIVE_NB2.toString()).appendPlaceholder(471).appendInt(returnCode).newLine();
                        throw new CommException(ComponentId.NATIVE_NB2, returnCode);
                    }
                } catch (UnsupportedEncodingException e) {
                    NativeLogger.LOG.appendWithThread(TAG).appendText(NativeErrorCode.ERROR_UNSUPPORTED_STRING_ENCODING.toString()).appendThrowable(e).newLine();
                    this.error = new CommException(ComponentId.NATIVE_NB2, NativeErrorCode.ERROR_UNSUPPORTED_STRING_ENCODING.getCode());
                    // Returning here skips the configuration step.
                    return;
                }
            } catch (CommException e) {
                this.error = e;
                return;
            }
            try {
                byte[] sdkConfig = ConfigStorage.INSTANCE.readSdkConfig();

                // unmask the stored configuration with an LFSR keystream
                int prngKey = 1;
                // Bytes are processed from the last index down to 0, so the first keystream byte
                // masks the final byte.
                int i = sdkConfig.length - 1;
                do {
                    // One Galois LFSR step: -(prngKey & 1) is all ones or zero, so the taps are
                    // XORed in only when the shifted-out bit was 1; starting from 1 this yields
                    // 0xd0000001.
                    prngKey = (prngKey >>> 1) ^ (-(prngKey & 0x1) & 0xd0000001);
                    // The arithmetic shift plus the byte narrowing of ^= keep bits 24 to 31, so
                    // the first step XORs 0xd0.
                    sdkConfig[i] ^= prngKey >> 0x18;
                } while (--i >= 0);

                int returnCode = owner.nb_1(sdkConfig);

                if (returnCode != 0) {
                    NativeLogger.LOG.appendWithThread(TAG).appendText(ComponentId.NATIVE_NB1.toString()).appendPlaceholder(470).appendInt(returnCode).newLine();
                    throw new CommException(ComponentId.NATIVE_NB1, returnCode);
                }
            } catch (CommException e) {
                this.error = e;
            } catch (Exception e) {
                // the config reader may throw an undeclared IOException
                if (!(e instanceof IOException)) {
                    // Any other exception propagates out of run on the loader thread instead of
                    // being stored.
                    throw (RuntimeException) e;
                }
                NativeLogger.LOG.appendWithThread(TAG).appendText(NativeErrorCode.READ_SDK_CONFIG_FAILED.toString()).appendThrowable(e).newLine();
                this.error = new CommException(ComponentId.NATIVE_NB1, NativeErrorCode.READ_SDK_CONFIG_FAILED.getCode());
            }
        }
    }
}
