/*
 * Plays the host app for the tests. It bundles the Robolectric application, a parameter map with
 * working defaults that the listener hands to the SDK, and a queue holding every other callback as
 * text. Tests read the queue with await. trustLibrary must run before the first getSdk, and
 * httpsServer starts a local server that presents the bundle's trusted certificate.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.RuntimeEnvironment;

import unnamed.CertificateUtils;

/**
 * Plays the app that uses the AST SDK: the test app's assets (config bundle "astconfig"), its
 * parameters, and a listener that records every callback as "name[arguments]".
 */
final class TestApp {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Read live on each getAppConfigParameter call, so a test can change or remove an entry and
     * then call init or getSdk again.
     */
    final Map<AstConfigParameter, Object> parameters = new EnumMap<>(AstConfigParameter.class);
    /**
     * Filled from whatever thread the SDK calls the listener on; await consumes from it.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final AstSdkListener listener = (AstSdkListener) Proxy.newProxyInstance(AstSdkListener.class.getClassLoader(),
            new Class<?>[] {AstSdkListener.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getAppConfigParameter": return parameters.get(args[0]);
                    // Object methods are answered by identity and never recorded, so the SDK can
                    // compare or store the listener without adding events.
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return "TestApp listener";
                    default:
                        // Arrays.deepToString expands nested arrays too; for example, a byte[]
                        // argument for blue shows as [98, 108, 117, 101].
                        events.add(method.getName() + Arrays.deepToString(args));
                        return null;
                }
            });

    /**
     * Defaults that let init succeed: the astconfig bundle, software certificates, no connection
     * retries, any host device, and a whitelist that only matches https URLs on 127.0.0.1.
     */
    TestApp() {
        parameters.put(AstConfigParameter.CONFIG_BUNDLE, "astconfig");
        parameters.put(AstConfigParameter.CERTIFICATE_POLICY, "software");
        parameters.put(AstConfigParameter.SERVER_BUSY_TIMEOUT, 30);
        parameters.put(AstConfigParameter.CONNECTION_RETRY_COUNTER, 0);
        parameters.put(AstConfigParameter.CONNECTION_RETRY_INTERVAL, 1);
        parameters.put(AstConfigParameter.USE_DEVICE_NAME_SOFTWARE, false);
        parameters.put(AstConfigParameter.USE_DEVICE_NAME_HARDWARE, false);
        parameters.put(AstConfigParameter.ALLOWED_HOST_DEVICES, ".*");
        parameters.put(AstConfigParameter.WHITELIST, List.of("https://127\\.0\\.0\\.1.*"));
        parameters.put(AstConfigParameter.WEB_VIEW_ERROR_PAGE, "about:blank");
        // A fixed ANDROID_ID, so values derived from the device are the same on every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a5b4c3d2e1f00123");
    }

    /** The next callback whose text starts with {@code prefix}, waiting up to 20 s. */
    String await(String prefix) throws InterruptedException {
        // Each poll waits up to 20 s. Non-matching callbacks are consumed and lost, so a test must
        // await events in the order they come.
        for (String event; (event = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (event.startsWith(prefix)) return event;
        }
        throw new AssertionError("no callback " + prefix);
    }

    /**
     * Sets a key pair of the test's own in front of the native library's signature check: the
     * public half into CertificateUtils.publicKeyBytes, and an app package holding libnb.so signed
     * with the private half. Must run before the first getSdk, which starts the check.
     */
    void trustLibrary() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Reads the native library nb from java.library.path under the platform's file name, for
        // example libnb.so on Linux.
        byte[] library = Files.readAllBytes(Paths.get(System.getProperty("java.library.path"), System.mapLibraryName("nb")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(library);
        byte[] signed = signature.sign();
        File apk = new File(context.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Both ABI folders get the same library and signature, so the check finds them under
            // whichever ABI it looks in.
            for (String abi : new String[] {"x86", "armeabi"}) {
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libnb.so"));
                zip.write(library);
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libnb.so.sig"));
                zip.write(signed);
            }
        }
        // Points the application at the new zip, where the check reads the library and its .sig
        // file.
        context.getApplicationInfo().sourceDir = apk.getPath();
        // The X.509 encoding of the public key, which the check verifies against.
        CertificateUtils.publicKeyBytes = keys.getPublic().getEncoded();
    }

    /** An HTTPS server on 127.0.0.1 with the certificate of the app's trusted_certs.pem. */
    HttpsServer httpsServer(HttpHandler handler) throws Exception {
        Certificate certificate;
        try (InputStream in = context.getAssets().open("astconfig/trusted_certs.pem")) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        byte[] pem;
        try (InputStream in = TestApp.class.getResourceAsStream("/tls/server_key.pem")) {
            assertNotNull(in);
            pem = in.readAllBytes();
        }
        // Drops the PEM header and footer lines; the MIME decoder skips the line breaks.
        byte[] der = Base64.getMimeDecoder().decode(new String(pem, "US-ASCII").replaceAll("-----[A-Z ]+-----", ""));
        return httpsServer(handler, KeyFactory.getInstance("EC", "SunEC").generatePrivate(new PKCS8EncodedKeySpec(der)), certificate);
    }

    /** An HTTPS server on 127.0.0.1 with the given key and certificate. */
    HttpsServer httpsServer(HttpHandler handler, PrivateKey key, Certificate certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        char[] password = "test".toCharArray();
        // The password only guards this in-memory entry and must match the one passed to the key
        // manager.
        keyStore.setKeyEntry("server", key, password, new Certificate[] {certificate});
        // the sandbox's own TLS provider (Conscrypt under Robolectric)
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A cached pool gives each exchange its own thread, so a handler blocked on /slow does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        return server;
    }
}
