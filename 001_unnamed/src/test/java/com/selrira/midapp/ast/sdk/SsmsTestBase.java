package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ssms.SsmsServer;

/**
 * The app of the virtual device against the SSMS stand-in (stubs/ssms), behind the library check with the test's
 * own key: the SDK from getSdk, initialised and waiting for an activation; the server knows USER's activation code.
 * One test class per operation: the SDK and its user store live once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SsmsTestBase {
    static final AstDeviceType VD = AstDeviceType.VIRTUALDEVICE;
    static final String USER = "alice", CODE = "AC-1234", PIN = "1234";
    final TestApp app = new TestApp();
    SsmsServer server;
    AstSdk sdk;

    @Before
    public void start() throws Exception {
        // Same PEM-to-DER step as in HwTestBase.
        try (InputStream pem = getClass().getResourceAsStream("/ssms/ssms_key.pem")) {
            server = new SsmsServer(Base64.getMimeDecoder().decode(
                    new String(pem.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "")));
        }
        System.setProperty("nb.server", server.address());
        server.activationCodes.put(USER, CODE);
        app.trustLibrary();
        sdk = AstSdkFactory.getSdk(app.context, app.listener);
        assertEquals(AstStatus.OK, sdk.init("de", new byte[] {1, 0, 0, 0, 0, 0}, "AST test app"));
        // Drains the activation prompt, so each test starts right after it.
        app.await("onActivationBegin");
    }

    @After
    public void stop() {
        sdk.exit(0);
        server.stop();
    }

    /** Activates USER, as the other tests need it done. */
    void activate() throws InterruptedException {
        sdk.doActivation(VD, CODE, USER, PIN);
        assertEquals("onActivationEnd[VIRTUALDEVICE, OK]", app.await("onActivationEnd"));
        // After activation the SDK offers its stored users for login, here USER alone.
        assertEquals("onLoginBegin[VIRTUALDEVICE, [alice]]", app.await("onLoginBegin"));
    }

    /** Activates and logs in USER, for the tests of a logged-in session. */
    void login() throws InterruptedException {
        activate();
        sdk.doLogin(VD, PIN, USER);
        assertTrue(app.await("onLoginEnd").startsWith("onLoginEnd[VIRTUALDEVICE, OK, "));
    }
}
