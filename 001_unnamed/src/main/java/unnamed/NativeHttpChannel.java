/*
 * Runs HTTP transfers for the thread that created the channel, passing that thread's id to each
 * native call on the shared InterfaceNative. transfer holds the lock for the whole exchange. On
 * first use it waits for the loader and initializes the native side with the trusted certificates.
 * It then adds Android cookies to the headers, sends the request and turns native status values
 * into AstTransferStatus by throwing HttpTransferException. The received body and headers go into
 * a ResultBuilder, which produces the HttpResult. disconnect and closeConnection clear the
 * connected flag, which transfer checks before it starts and again after it unlocks. Cookie
 * handling is a static switch shared by all instances and is also passed to the native side.
 */
package unnamed;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.astchannel.AstHttpMethod;
import com.selrira.midapp.ast.api.astchannel.AstRequest;
import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.ContextHolder;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class NativeHttpChannel implements AstChannel {

    private static final String TAG = CommonUtils.simpleNameOf(NativeHttpChannel.class);

    /**
     * Held by transfer from start to finish; disconnect only probes it with tryLock, so it never
     * waits for a running transfer.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Cleared by closeConnection and disconnect and never set back to true, so a channel cannot be
     * reopened once it is closed.
     */
    private Boolean connected = true;
    /**
     * Map shared with other code, keyed by thread id; closeConnection removes this channel's entry
     * while holding the map's monitor.
     */
    private HashMap<Long, AstChannel> channels;
    private static boolean cookiesEnabled = true;
    /**
     * Id of the constructing thread; it keys every native call, and transfer and closeConnection
     * refuse calls from any other thread.
     */
    private long threadId = Thread.currentThread().getId();
    /**
     * Set only after native initialization returns 0, so a failed initialization is tried again on
     * the next transfer.
     */
    private boolean initialized;
    /**
     * One instance shared by every channel and by the static cookie methods.
     */
    private static InterfaceNative nativeInterface = new InterfaceNative();

    public NativeHttpChannel(HashMap<Long, AstChannel> channels) {

        this.channels = channels;
        this.initialized = false;
        this.connected = true;
    }

    @Override
    public AstTransferStatus closeConnection() {
        if (Thread.currentThread().getId() != threadId) {
            NativeLogger.LOG.appendWithThread(TAG).appendText(AstTransferStatus.WRONG_THREAD.name()).appendPlaceholder(109).appendText(String.valueOf(threadId)).newLine();
            return AstTransferStatus.WRONG_THREAD;
        }
        // The flag is cleared before nb_6b is called, so a later transfer returns CONN_CLOSED
        // instead of reaching the native side.
        this.connected = false;
        nativeInterface.nb_6b(threadId);
        synchronized (channels) {
            channels.remove(threadId);
        }
        return AstTransferStatus.OK;
    }

    @Override
    public void cancelTransfer() {
        // Neither checks the thread nor takes the lock, so another thread can call it while a
        // transfer is running.
        nativeInterface.nb_6a(threadId);
    }

    @Override
    public AstResponse transfer(AstRequest request) {
        NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(110).newLine();

        // Make sure we are not closing the connection while transfer is still in progress
        lock.lock();

        // Starts as OK with httpCode 200; every failure path must replace both, because build
        // rejects a non-OK status that still has 200.
        ResultBuilder resultBuilder = new ResultBuilder();
        HttpResult result = null;

        if (!connected) {
            NativeLogger.LOG.appendWithThread(TAG).appendText(AstTransferStatus.CONN_CLOSED.name()).appendPlaceholder(111).appendText(String.valueOf(threadId)).newLine();
            lock.unlock();
            // Code 2 matches the native status 2 that is mapped to CONN_CLOSED further down;
            // httpCode -1 keeps build from rejecting the result.
            return resultBuilder.setStatus(AstTransferStatus.CONN_CLOSED).setHttpCode(-1).setCode(2).build();
        }

        if (Thread.currentThread().getId() != threadId) {
            NativeLogger.LOG.appendWithThread(TAG).appendText(AstTransferStatus.WRONG_THREAD.name()).appendPlaceholder(112).appendText(String.valueOf(threadId)).newLine();
            lock.unlock();
            // Only the status and httpCode are set, so the internal error code stays at the
            // builder's default of -1.
            return resultBuilder.setStatus(AstTransferStatus.WRONG_THREAD).setHttpCode(-1).build();
        }

        try {
            if (!initialized) {

                try {
                    //Wait for init to finish
                    InterfaceNative.loader.join();
                } catch (InterruptedException e) {
                    NativeLogger.LOG.appendWithThread(TAG).appendText(e.getMessage()).newLine();
                    throw new HttpTransferException(AstTransferStatus.INTERNAL_ERROR, 9997);
                }

                CommException error = InterfaceNative.loader.getError();
                if (error != null) {
                    NativeLogger.LOG.appendWithThread(TAG).appendText(error.toString()).newLine();
                    throw new HttpTransferException(AstTransferStatus.INTERNAL_ERROR, error.detail);
                }

                byte[] data;
                try {
                    // A failed read becomes INVALID_PARAMETER and carries the
                    // TRUSTED_CERTS_PEM_READ_ERROR code.
                    data = ConfigStorage.INSTANCE.readTrustedCerts();
                } catch (IOException e) {
                    NativeLogger.LOG.appendWithThread(TAG).appendText(HttpChannelErrorCode.TRUSTED_CERTS_PEM_READ_ERROR.toString()).newLine();
                    throw new HttpTransferException(AstTransferStatus.INVALID_PARAMETER, HttpChannelErrorCode.TRUSTED_CERTS_PEM_READ_ERROR.code);
                }

                // A return of 15 is reported as INTERNAL_ERROR and any other nonzero value as
                // INVALID_PARAMETER; either way the raw value becomes the internal code.
                int code = nativeInterface.nb_11(threadId, ComponentType.AST_CHANNEL.code, data);
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(125).appendInt(code).newLine();
                if (code == 15) {
                    throw new HttpTransferException(AstTransferStatus.INTERNAL_ERROR, code);
                } else if(code != 0) {
                    throw new HttpTransferException(AstTransferStatus.INVALID_PARAMETER, code);
                }
                initialized = true;
            }

            boolean isPost = request.getHttpMethod() == AstHttpMethod.POST;
            // A copy of the request's header lines gets the Cookie line; the request stays as built.
            List<String> headers = new LinkedList<String>(request.getHeader());

            //add cookies if enabled
            if (cookiesEnabled) {
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(
                        ContextHolder.INSTANCE.getContext());
                CookieManager cookieManager = CookieManager.getInstance();

                // Syncs before reading, so the cookie looked up for the URL reflects the latest
                // stored state.
                cookieSyncManager.sync();
                String cookie = cookieManager.getCookie(request.getUrl());

                //remove manual cookies
                for (Iterator<String> iterator = headers.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().startsWith("Cookie:")) {
                        iterator.remove();
                    }
                }
                if (cookie != null) {
                    String cookieHeader = "Cookie: " + cookie;
                    NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(117).appendText(request.getUrl()).newLine();
                    headers.add(cookieHeader);
                }
            }

            String[] transferHeader = headers.toArray(new String[headers.size()]);

            // Sends the URL as NUL-terminated bytes with the body, timeout, POST flag and header
            // lines; 0 means success and leaves the builder at OK/200.
            int status = nativeInterface.nb_3a(this.threadId, CommonUtils.toNullTerminatedBytes(request.getUrl()), request.getSendData(), request.getTimeout(), isPost, transferHeader);
            // These five status values are all reported as SSL_ERROR, with the raw value kept as
            // the internal code.
            if (status == 151 ||
                    status == 158 ||
                    status == 159 ||
                    status == 160 ||
                    status == 183) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(118).appendInt(status).newLine();
                throw new HttpTransferException(AstTransferStatus.SSL_ERROR, status);
            }
            if (status == 128) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(119).appendInt(status).newLine();
                throw new HttpTransferException(AstTransferStatus.CONN_TIMEOUT, status);
            }
            else if (status == 106) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(120).appendInt(status).newLine();
                throw new HttpTransferException(AstTransferStatus.CONN_FAILED, status);
            }
            else if (status == 142) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(121).appendInt(status).newLine();
                throw new HttpTransferException(AstTransferStatus.CONN_ABORTED, status);
            }
            else if (status == 2) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(122).appendInt(status).newLine();
                throw new HttpTransferException(AstTransferStatus.CONN_CLOSED, status);
            }
            else if(status > 1000) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(123).appendInt(status).newLine();
                throw new HttpTransferException(AstTransferStatus.HTTP_STATUS, status, status - 1000);
            }
            else if (status != 0) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(124).appendInt(status).newLine();
                throw new HttpTransferException(AstTransferStatus.INTERNAL_ERROR, status);
            }
        } catch (HttpTransferException e) {
            // Copies the exception's values into the builder; the result built here is replaced
            // after the finally block so that it also holds the body and headers.
            resultBuilder.setStatus(e.status).setCode(e.code).setHttpCode(e.httpCode);
            result = resultBuilder.build();
        } finally {

            // Runs on every path that enters the try, so error results still carry whatever data
            // the native side holds; a null leaves the builder's empty array.
            byte[] data = nativeInterface.nb_4(this.threadId);
            if (data != null) {
                resultBuilder.setData(data);
            }

            // Arrays.asList gives a fixed-size list backed by the native array; the same list goes
            // into the result and into storeCookies.
            List<String> headers = Arrays.asList(nativeInterface.nb_12(this.threadId));
            resultBuilder.setHeader(headers);

            //update cookies
            if (cookiesEnabled && connected) {
                storeCookies(request, headers);
            }


        }

        // Built again so the status or error values are combined with the data and headers set in
        // finally.
        result = resultBuilder.build();
        NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(113).appendText(result.toString()).newLine();


        // Unlocks before the connected check. A disconnect during the transfer failed tryLock and
        // called only nb_6a, so nb_6b is called here instead.
        lock.unlock();
        if (!connected) {
            nativeInterface.nb_6b(threadId);
        }

        NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(114).newLine();
        return result;
    }

    /**
     *
     * Stores the cookies of the "Set-Cookie:" entries in <code>headers</code> for the url of <code>request</code>
     */
    private static void storeCookies(AstRequest request, List<String> headers) {

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(
                ContextHolder.INSTANCE.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        String cookie;
        for (String cookieEntry : headers) {
            if (cookieEntry.startsWith("Set-Cookie:")) {
                // substring(11) strips the 11-character prefix "Set-Cookie:": "Set-Cookie: a=1;
                // Path=/" stores "a=1; Path=/".
                cookie = cookieEntry.substring(11).trim();
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(115).newLine();
                cookieManager.setCookie(request.getUrl(), cookie);
            }
        }
        // Syncs once after all lines are set, not once per cookie.
        cookieSyncManager.sync();
    }

    /**
     * Removes all cached cookies
     */
    public static void clearCookies() {

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(
                ContextHolder.INSTANCE.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        // Passes the current setting, so during setCookiesEnabled the native side first gets the
        // old value.
        nativeInterface.nb_13(cookiesEnabled);
        // Keeps removing and syncing, with a 100 ms pause each time, until no cookies remain; an
        // interrupt is logged and the loop goes on.
        while (cookieManager.hasCookies()) {
            cookieManager.removeAllCookie();
            cookieSyncManager.sync();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(116).newLine();
            }
        }
    }

    /**
     * Enables or disables cookie handling
     */
    public static void setCookiesEnabled(boolean enable) {

        //clear already stored
        clearCookies();
        // Set after clearing, so cookies stored under the old setting are gone before the new
        // value applies to either side.
        cookiesEnabled = enable;
        nativeInterface.nb_13(enable);
    }

    public final void disconnect() {

        // Cleared first, so a transfer that holds the lock sees it after unlocking and calls nb_6b
        // itself.
        connected = false;
        if (!lock.tryLock()) {
            nativeInterface.nb_6a(threadId);
            return;
        }
        nativeInterface.nb_6b(threadId);
        lock.unlock();
    }

    public final boolean isOpen() {
        return connected;
    }

    /**
     * exception that is thrown on a communication error
     *
     */
    final class HttpTransferException extends Exception {
        /**
         * The two-argument constructor sets httpCode to -1, so a non-OK status passes build's rule
         * on httpCode 200.
         */
        AstTransferStatus status;
        int code;
        int httpCode;

        public HttpTransferException(AstTransferStatus status, int code, int httpCode) {
            super();

            this.status = status;
            this.code = code;
            this.httpCode = httpCode;
        }

        public HttpTransferException(AstTransferStatus status, int code) {
            super();

            this.status = status;
            this.code = code;
            this.httpCode = -1;
        }
    }

    /**
     * builder class for <code>HttpResult</code> instances
     *
     */
    static final class ResultBuilder {
        /**
         * Defaults form a valid success result: OK, an empty body, no header lines, httpCode 200
         * and internal code -1.
         */
        private AstTransferStatus status = AstTransferStatus.OK;
        private byte[] data = new byte[0];
        private List<String> header = new LinkedList<String>();
        private int httpCode = 200;
        private int code = -1;

        final ResultBuilder setStatus(AstTransferStatus status) {
            this.status = status;
            return this;
        }

        final ResultBuilder setData(byte[] data) {
            this.data = data;
            return this;
        }

        final ResultBuilder setHeader(List<String> header) {
            this.header = header;
            return this;
        }

        final ResultBuilder setHttpCode(int httpCode) {
            this.httpCode = httpCode;
            return this;
        }

        final ResultBuilder setCode(int code) {
            this.code = code;
            return this;
        }

        /**
         * A null data, header or status throws first. After that, status OK must come with
         * httpCode 200 and no other status may have it: OK with 204 throws, while CONN_FAILED with
         * -1 passes.
         */
        final HttpResult build() {
            if (this.data == null) {
                throw new NullPointerException("receivedData must not be null");
            } else if (this.header == null) {
                throw new NullPointerException("header must not be null");
            } else if (this.status == null) {
                throw new NullPointerException("status must not be null");
            } else {
                HttpResult result = new HttpResult(this);
                if (this.status == AstTransferStatus.OK && this.httpCode != 200 ||
                        this.status != AstTransferStatus.OK && this.httpCode == 200) {
                    throw new InvalidParameterException("httpCode 200 is only allowed for status OK");
                } else {
                    return result;
                }
            }
        }
    }

    /**
     * The result of one transfer, as the builder held it.
     */
    static final class HttpResult implements AstResponse {
        private final AstTransferStatus status;
        private final byte[] data;
        private final List<String> header;
        private final int httpCode;
        private final int code;

        /**
         * Stores the builder's own array and list references in final fields.
         */
        HttpResult(ResultBuilder builder) {
            this.status = builder.status;
            this.data = builder.data;
            this.header = builder.header;
            this.httpCode = builder.httpCode;
            this.code = builder.code;
        }

        @Override
        public byte[] getReceivedData() {
            return data;
        }

        @Override
        public AstTransferStatus getStatus() {
            return status;
        }

        @Override
        public List<String> getReceivedHeader() {
            return header;
        }

        /**
         * Each "Name: value" line under its name; lines without a colon, such as the status line,
         * are left out.
         */
        @Override
        public java.util.Map<String, String> getReceivedHeaderMap() {
            // Names and values are trimmed: "Content-Type: text/html" maps Content-Type to
            // text/html. With repeated names, such as two Set-Cookie lines, the later line
            // replaces the earlier one.
            java.util.Map<String, String> map = new HashMap<String, String>();
            for (String line : header) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            return map;
        }

        @Override
        public int getHttpCode() {
            return httpCode;
        }

        @Override
        public int getInternalError() {
            return code;
        }

        @Override
        public String toString() {
            // Shows only the body length and the number of header lines, not their content.
            return "HttpResult(status=" + status + ", httpCode=" + httpCode + ", internalError=" + code
                    + ", received=" + data.length + " bytes, " + header.size() + " header lines)";
        }
    }

}
