/*
 * Exercises the SDK's web views and hardened download against a local HTTPS server, with the test
 * acting as the browser engine by calling the SDK's WebViewClient directly. Before each test,
 * start trusts the library, initialises the SDK and starts the server whose base URL both tests
 * use; stop ends both afterwards. The first test takes one view through loads, whitelist blocking,
 * SSL decisions, reuse per activity and closing. The second reads files through
 * getHardenedDownload and checks four things: cookies travel both ways, an off-list host returns
 * null, an untrusted host returns null, and a redirect leaving the list is blocked.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import unnamed.ComponentId;
import unnamed.WebViewErrorCode;

/**
 * Web views and the hardened download, against the local HTTPS server whose certificate is in the app's
 * trusted_certs.pem (whitelist https://127\.0\.0\.1.*). Robolectric's WebView loads nothing: the test plays its
 * engine, calling the SDK's WebViewClient as a browser does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Supplies the context, the SDK listener, the config parameters and the HTTPS servers; await
     * matches against the events recorded here.
     */
    private final TestApp app = new TestApp();
    private AstSdk sdk;
    private HttpsServer server;
    private String base;

    /** A self-signed certificate for 127.0.0.1 that trusted_certs.pem does not hold, and its key. */
    private record Stranger(PrivateKey key, X509Certificate certificate) {
        static Stranger make() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=127.0.0.1");
            long now = System.currentTimeMillis();
            byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60_000), new Date(now + 3_600_000),
                    name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
            return new Stranger(keys.getPrivate(),
                    (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        }
    }

    @Before
    public void start() throws Exception {
        Security.addProvider(new BouncyCastleProvider()); // the app's set-up for spongycastle ("SC", PEMReader's default)
        app.trustLibrary();
        sdk = AstSdkFactory.getSdk(app.context, app.listener);
        // init must return OK before any web view or download call; otherwise the test stops here.
        assertEquals(AstStatus.OK, sdk.init("de", new byte[] {1, 0, 0, 0, 0, 0}, "AST test app"));
        // The port is chosen when the server binds, so base is built from the bound address rather
        // than a fixed number.
        server = app.httpsServer(WebViewTest::serve);
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Runs after every test, failed ones too, so no SDK instance or server port carries over
        // into the next test.
        sdk.exit(0);
        server.stop(0);
    }

    /** Answers "file for <the request's Cookie header>" and sets a cookie of its own. */
    private static void serve(HttpExchange exchange) throws IOException {
        // getFirst gives null when no Cookie header was sent, so the body then reads "file for
        // null".
        byte[] body = ("file for " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Set-Cookie", "server=2");
        // The body length is known up front, so the response is sent with a fixed length rather
        // than chunked.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The engine meets {@code certificate} on {@code url}: {proceeded, cancelled}. */
    private static boolean[] sslError(WebViewClient client, WebView view, String url, SslCertificate certificate) {
        // answer[0] turns true on proceed and answer[1] on cancel; whichever the client does not
        // call stays false.
        boolean[] answer = {false, false};
        // Starting the page first follows a browser's order; the first test then awaits the page
        // listener's onPageStarted.
        client.onPageStarted(view, url, null);
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void proceed() { answer[0] = true; }
            @Override public void cancel() { answer[1] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        return answer;
    }

    @Test
    public void openWebViewLoadsWhitelistedPagesOverTrustedCertificatesAndCloseBlanksIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Records page callbacks as the method name, a space and the second argument. This differs
        // from the bracketed form of the SDK listener's events, so the onPageStarted awaited below
        // can only come from this listener.
        AstWebViewListener pages = (AstWebViewListener) Proxy.newProxyInstance(AstWebViewListener.class.getClassLoader(),
                new Class<?>[] {AstWebViewListener.class}, (proxy, method, args) -> app.events.add(method.getName() + " " + args[1]));
        // openWebView starts the load at once; Robolectric's shadow only records it as the last
        // loaded URL.
        WebView view = sdk.openWebView(activity, base + "/page", pages);
        assertNotNull(view);
        assertEquals(base + "/page", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Both calls return true, so the client handles each navigation itself: the whitelisted
        // URL is loaded into the view, and the off-list one is dropped with onUrlBlocked while the
        // last URL stays /next.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/next"));
        assertEquals(base + "/next", shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/"));
        assertEquals("onUrlBlocked[https://example.org/]", app.await("onUrlBlocked"));
        assertEquals(base + "/next", shadowOf(view).getLastLoadedUrl());

        X509Certificate trusted;
        // Read from the same asset the SDK trusts, so the first SslError carries exactly a
        // certificate that is on the list.
        try (InputStream in = app.context.getAssets().open("astconfig/trusted_certs.pem")) {
            trusted = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The listed certificate gets {true, false}, a proceed. The other certificate gets {false,
        // true}, a cancel, and also raises onAlert with the web view component code and the
        // SSL-untrusted code.
        assertArrayEquals(new boolean[] {true, false}, sslError(client, view, base + "/next", new SslCertificate(trusted)));
        assertEquals("onPageStarted " + base + "/next", app.await("onPageStarted"));
        assertArrayEquals(new boolean[] {false, true}, sslError(client, view, base + "/next", new SslCertificate(Stranger.make().certificate())));
        assertEquals("onAlert[VIRTUALDEVICE, " + ComponentId.WEBVIEW_MODEL.getCode() + ", "
                + WebViewErrorCode.ERROR_WEB_VIEW_SSL_UNTRUSTED.getCode() + "]", app.await("onAlert"));
        String name = trusted.getSubjectX500Principal().getName(); // names alone, without the certificate's data
        // This certificate has the trusted subject and issuer names but no certificate data, and
        // it is still cancelled, so a name match alone is not accepted.
        assertArrayEquals(new boolean[] {false, true}, sslError(client, view, base + "/next", new SslCertificate(name, name, new Date(), new Date())));

        // Opening again for the same activity returns the same view and loads the new URL into it.
        assertSame(view, sdk.openWebView(activity, base + "/again"));
        assertEquals(base + "/again", shadowOf(view).getLastLoadedUrl());
        app.parameters.put(AstConfigParameter.WHITELIST, List.of("https://localhost.*"));
        WebView second = sdk.openWebView(other, "https://localhost/other");
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/still")); // the first view keeps its own list
        assertEquals(base + "/still", shadowOf(view).getLastLoadedUrl());
        // closeWebView loads about:blank into that activity's view and forgets it, so the next
        // open for the activity creates a new view; closeWebViews then blanks the remaining one.
        sdk.closeWebView(activity);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertNotSame(view, sdk.openWebView(activity, base + "/page"));
        sdk.closeWebViews();
        assertEquals("about:blank", shadowOf(second).getLastLoadedUrl());
    }

    @Test
    public void hardenedDownloadReadsWhitelistedUrlsOverTrustedCertificatesWithTheWebViewCookies() throws Exception {
        // The CookieManager singleton is shared with the web views, so the cookie set here must be
        // sent with the download and the server's server=2 must be stored back into it.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(base + "/", "web=1");
        try (InputStream in = sdk.getHardenedDownload(new URL(base + "/file"))) {
            assertEquals("file for web=1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(cookies.getCookie(base + "/").contains("server=2"));

        // Same server and port but host localhost, which the default list does not match, so the
        // download returns null and reports onUrlBlocked with this URL.
        String offList = "https://localhost:" + server.getAddress().getPort() + "/file";
        assertNull(sdk.getHardenedDownload(new URL(offList)));
        assertEquals("onUrlBlocked[" + offList + "]", app.await("onUrlBlocked"));

        Stranger stranger = Stranger.make();
        HttpsServer impostor = app.httpsServer(WebViewTest::serve, stranger.key(), stranger.certificate());
        try {
            assertNull(sdk.getHardenedDownload(new URL("https://127.0.0.1:" + impostor.getAddress().getPort() + "/file")));
            assertEquals("onAlert[VIRTUALDEVICE, " + ComponentId.WEBVIEW_MODEL.getCode() + ", "
                    + WebViewErrorCode.DOWNLOADER_GET_INPUT_STREAM_EXCEPTION.getCode() + "]", app.await("onAlert"));
        } finally {
            // Stopped in finally so its port is freed even when an assertion above fails.
            impostor.stop(0);
        }

        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/elsewhere");
            // A length of -1 sends no body; Location points to /elsewhere, which is outside the
            // narrowed whitelist set below.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // Narrows the list to /file and /moved on any port, so the first URL passes and only the
        // redirect target fails; the block is reported under the URL that was requested.
        app.parameters.put(AstConfigParameter.WHITELIST, List.of("https://127\\.0\\.0\\.1:\\d+/(file|moved)"));
        String moved = base + "/moved";
        assertNull(sdk.getHardenedDownload(new URL(moved))); // redirected off the list
        assertEquals("onUrlBlocked[" + moved + "]", app.await("onUrlBlocked"));
    }
}
