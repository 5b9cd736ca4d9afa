/*
 * Drives the SDK the way an app would. start trusts the native library with a test key, gets and
 * initialises the SDK, and opens a local HTTPS server whose handler records each request as one
 * line in a queue. The tests cover a second getSdk that reconfigures the SDK, init's parameter
 * checks, cookie sharing, HTTPS transfers through an AstChannel, cancelling and closing a channel
 * from its owning thread, the bundled app config, and exit. The release latch holds requests to
 * /slow until stop counts it down, so a test can cancel a transfer that is still waiting for its
 * reply.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.astchannel.AstHttpMethod;
import com.selrira.midapp.ast.api.astchannel.AstRequest;
import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.SdkApiErrorCode;

/** The AST SDK from getSdk on, with the native library stand-in (stubs/nb) behind a test key. */
@RunWith(RobolectricTestRunner.class)
public class AstSdkTest {
    /**
     * The app side: its context, its parameters and a listener whose callbacks the tests read back
     * with await.
     */
    private final TestApp app = new TestApp();
    /**
     * Holds one line per request that reaches the server. answer fills it on the server's threads
     * and the tests poll it.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Keeps the handler for /slow waiting until stop counts it down or 20 s pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpsServer server;
    private String base;
    private AstSdk sdk;

    @Before
    public void start() throws Exception {
        // Must come before getSdk, because getSdk starts the native library's signature check
        // against the key set here.
        app.trustLibrary();
        sdk = AstSdkFactory.getSdk(app.context, app.listener);
        // A two-letter locale passes here; the init test shows that deu is refused for its length.
        assertEquals(AstStatus.OK, sdk.init("de", new byte[] {1, 0, 0, 0, 0, 0}, "AST test app"));
        // The server presents the certificate from the app bundle's trusted_certs.pem.
        server = app.httpsServer(this::answer);
        // The server was bound to port 0, so the real port is read back from its address.
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Counted down first, so a handler still parked on /slow returns before the SDK and the
        // server shut down.
        release.countDown();
        sdk.exit(0);
        server.stop(0);
    }

    /** The test server: records "METHOD path body Cookie", answers 200 or 404 with a body and a header. */
    private void answer(HttpExchange exchange) throws IOException {
        // The whole body is read before replying, because the reply echoes it.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        // getFirst gives null when no Cookie header arrived, so the line then ends in the text
        // null, as the cookie and cancel tests expect.
        requests.add(exchange.getRequestMethod() + " " + path + " " + body + " " + exchange.getRequestHeaders().getFirst("Cookie"));
        // Waits for stop's countDown, for at most 20 s, so a transfer to /slow stays open for the
        // cancel test.
        if (path.equals("/slow")) {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the reply.
                Thread.currentThread().interrupt();
            }
        }
        byte[] reply = ("reply to " + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-Reply", "yes");
        // Only /missing answers 404. The length is the reply's byte count, so the body goes out in
        // full: for example, the body hello gives reply to hello, which is 14 bytes.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /**
     * POSTs the body as UTF-8 to base plus path over the given channel and returns the response
     * unchecked.
     */
    private AstResponse transfer(AstChannel channel, String path, String body) {
        return channel.transfer(new AstRequest.Builder(base + path).httpMethod(AstHttpMethod.POST)
                .transferData(body.getBytes(StandardCharsets.UTF_8)).build());
    }

    @Test
    public void getSdkReturnsTheSdkAndASecondCallReconfiguresIt() throws Exception {
        // The getSdk call in start already showed this toast.
        assertEquals("Development native libraries\nDo not release!", ShadowToast.getTextOfLatestToast());
        TestApp other = new TestApp();
        other.parameters.put(AstConfigParameter.CONFIG_BUNDLE, "elsewhere");
        // A second getSdk returns the same instance and takes over the other app's listener and
        // parameters, so the report about the bad bundle goes to other.
        assertSame(sdk, AstSdkFactory.getSdk(other.context, other.listener));
        // The bundle elsewhere yields no app config, so the data is null.
        assertNull(sdk.getAppConfigParameterData());
        assertEquals("onReport[VIRTUALDEVICE, " + SdkApiErrorCode.READ_APP_CONFIG_FAILED.getCode() + "]", other.await("onReport"));
    }

    @Test
    public void initStartsActivationAndRefusesABadLocaleAMissingSettingOrAConfigWithoutCertificates() throws Exception {
        // The successful init in start began an activation.
        assertEquals("onActivationBegin[VIRTUALDEVICE]", app.await("onActivationBegin"));
        // deu is one letter too long, which produces the locale-length report on the next line.
        assertEquals(AstStatus.INVALID_PARAMETER, sdk.init("deu", new byte[6], "AST test app"));
        assertEquals("onReport[VIRTUALDEVICE, " + SdkApiErrorCode.PARAM_LOCALE_LENGTH.getCode() + "]", app.await("onReport"));

        // Each device-name setting is required. Removing one at a time must make init fail, and
        // the two reports must differ.
        app.parameters.remove(AstConfigParameter.USE_DEVICE_NAME_HARDWARE);
        assertEquals(AstStatus.INVALID_PARAMETER, sdk.init("de", new byte[6], "AST test app"));
        String hardware = app.await("onReport");
        app.parameters.put(AstConfigParameter.USE_DEVICE_NAME_HARDWARE, false);
        app.parameters.remove(AstConfigParameter.USE_DEVICE_NAME_SOFTWARE);
        assertEquals(AstStatus.INVALID_PARAMETER, sdk.init("de", new byte[6], "AST test app"));
        assertNotEquals(hardware, app.await("onReport")); // each missing setting has its own code

        // With both settings back, only the bundle without certificates can make init fail.
        app.parameters.put(AstConfigParameter.USE_DEVICE_NAME_SOFTWARE, false);
        app.parameters.put(AstConfigParameter.CONFIG_BUNDLE, "nocerts");
        // Calling getSdk again makes the SDK take up the changed CONFIG_BUNDLE.
        assertSame(sdk, AstSdkFactory.getSdk(app.context, app.listener));
        // A bundle without certificates is an internal error, not a parameter error.
        assertEquals(AstStatus.INTERNAL_ERROR, sdk.init("de", new byte[6], "AST test app"));
        assertEquals("onReport[VIRTUALDEVICE, " + SdkApiErrorCode.ERROR_LOADING_SDK_CONFIG_FILE.getCode() + "]", app.await("onReport"));
    }

    @Test
    public void cookieSharingSendsTheAppsCookiesOnlyWhenEnabled() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // Sharing is on before the first transfer, so the cookie that the app's CookieManager gets
        // afterwards still reaches the server.
        sdk.enableCookieSharing(true);
        cookies.setCookie(base + "/", "web=1");
        AstChannel channel = sdk.getAstChannel();
        AstRequest request = new AstRequest.Builder(base + "/").httpMethod(AstHttpMethod.POST)
                .transferData("a".getBytes(StandardCharsets.UTF_8)).build();
        assertEquals(AstTransferStatus.OK, channel.transfer(request).getStatus());
        // The server saw the app's cookie web=1 as the Cookie header.
        assertEquals("POST / a web=1", requests.poll(20, TimeUnit.SECONDS));
        assertTrue(request.getHeader().isEmpty()); // the request stays as built

        // Turning sharing off also empties the cookie store, which the next line checks.
        sdk.enableCookieSharing(false);
        assertFalse(cookies.hasCookies());
        // Set after sharing was switched off, this cookie must not reach the server: the request
        // line ends in null.
        cookies.setCookie(base + "/", "web=2");
        assertEquals(AstTransferStatus.OK, transfer(channel, "/", "b").getStatus());
        assertEquals("POST / b null", requests.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void astChannelTransfersOverHttpsOnly() throws Exception {
        AstChannel channel = sdk.getAstChannel();
        AstResponse response = transfer(channel, "/echo", "hello");
        assertEquals(AstTransferStatus.OK, response.getStatus());
        assertEquals(200, response.getHttpCode());
        assertArrayEquals("reply to hello".getBytes(StandardCharsets.UTF_8), response.getReceivedData());
        // The JDK server's Headers turn names into one capital followed by lower case, so X-Reply
        // goes out as X-reply.
        assertEquals("yes", response.getReceivedHeaderMap().get("X-reply"));

        response = transfer(channel, "/missing", "x");
        // The 404 is still delivered, with status HTTP_STATUS and the code kept in getHttpCode.
        assertEquals(AstTransferStatus.HTTP_STATUS, response.getStatus());
        assertEquals(404, response.getHttpCode());

        // A plain http URL is refused when the request is built, so no connection is ever tried.
        try {
            new AstRequest.Builder("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            throw new AssertionError("http accepted");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void cancelTransferAbortsTheRunningTransferAndCloseConnectionClosesTheChannel() throws Exception {
        // A single thread owns the channel. It fetches, uses and closes the channel, so the thread
        // checks can be exercised.
        ExecutorService owner = Executors.newSingleThreadExecutor();
        AstChannel channel = owner.submit(sdk::getAstChannel).get();
        Future<AstResponse> slow = owner.submit(() -> transfer(channel, "/slow", "wait"));
        // Waiting for the recorded request makes sure the transfer is in flight, held by the
        // handler's latch, before it is cancelled.
        assertEquals("POST /slow wait null", requests.poll(20, TimeUnit.SECONDS));
        // Called from the test thread, not the owner, and the running transfer still ends as
        // CONN_ABORTED.
        channel.cancelTransfer();
        assertEquals(AstTransferStatus.CONN_ABORTED, slow.get(20, TimeUnit.SECONDS).getStatus());

        // closeConnection is refused with WRONG_THREAD on any thread other than the one that got
        // the channel.
        assertEquals(AstTransferStatus.WRONG_THREAD, channel.closeConnection());
        assertEquals(AstTransferStatus.OK, owner.submit(channel::closeConnection).get());
        // Once the channel is closed, a transfer fails with CONN_CLOSED.
        assertEquals(AstTransferStatus.CONN_CLOSED, owner.submit(() -> transfer(channel, "/", "late")).get().getStatus());
        owner.shutdown();
    }

    @Test
    public void getAppConfigParameterDataReturnsTheBundlesAppConfig() throws Exception {
        // The file is read from the same astconfig bundle that the default parameters name.
        try (InputStream in = app.context.getAssets().open("astconfig/app_config.xml")) {
            assertArrayEquals(in.readAllBytes(), sdk.getAppConfigParameterData());
        }
    }

    @Test
    public void exitClosesTheChannelsAndClearsTheCookies() throws Exception {
        AstChannel channel = sdk.getAstChannel();
        assertNotNull(channel);
        CookieManager.getInstance().setCookie(base + "/", "web=1");
        // exit is called without closing the channel first. Transfers on that channel then fail,
        // and the app's cookies are gone.
        sdk.exit(0);
        assertEquals(AstTransferStatus.CONN_CLOSED, transfer(channel, "/", "after exit").getStatus());
        assertFalse(CookieManager.getInstance().hasCookies());
        // Nothing was recorded, so the transfer after exit never connected.
        assertTrue(requests.isEmpty());
    }
}
