package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.midentity.MidentityDevice;
import stubs.ssms.SsmsServer;

/**
 * The app of the mIDentity hardware device (certificatePolicy "hardware") against the SSMS stand-in (stubs/ssms)
 * and the device stand-in (stubs/midentity), paired and personalised for USER, behind the library check with the
 * test's own key: the SDK from getSdk, initialised. One test class per operation: the SDK lives once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HwTestBase {
    static final String NAME = "mIDentity 4711", USER = "bob", CODE = "AC-5678", PIN = "1234", PUK = "87654321";
    final TestApp app = new TestApp();
    SsmsServer server;
    MidentityDevice device;
    AstSdk sdk;
    /** The device's PIN and transport PIN: its PIN is set. */
    String pin = PIN, transportPin;

    @Before
    public void start() throws Exception {
        byte[] key;
        // PEM to DER: the BEGIN and END lines are stripped, and the MIME decoder skips the line
        // breaks.
        try (InputStream pem = getClass().getResourceAsStream("/ssms/ssms_key.pem")) {
            key = Base64.getMimeDecoder().decode(
                    new String(pem.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", ""));
        }
        server = new SsmsServer(key);
        // The server address goes into nb.server before the SDK is created.
        System.setProperty("nb.server", server.address());
        server.activationCodes.put(USER, CODE);
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        // The device gets the public half of the server's key, rebuilt from the private key's
        // modulus and public exponent. Both sides then share one key pair from a single file.
        RSAPrivateCrtKey ssmsKey = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(key));
        // Built from the fields, which a subclass's initializer may have changed; HwPinTest gives
        // no PIN and a transport PIN.
        device = new MidentityDevice(NAME, pin, PUK, transportPin,
                rsa.generatePublic(new RSAPublicKeySpec(ssmsKey.getModulus(), ssmsKey.getPublicExponent())));
        // Personalised with the activation code the server holds for USER.
        device.personalise(server.address(), USER, CODE);
        app.parameters.put(AstConfigParameter.CERTIFICATE_POLICY, "hardware");
        // Must come before getSdk, which starts the library check.
        app.trustLibrary();
        sdk = AstSdkFactory.getSdk(app.context, app.listener);
        assertEquals(AstStatus.OK, sdk.init("de", new byte[] {1, 0, 0, 0, 0, 0}, "AST test app"));
    }

    @After
    public void stop() {
        sdk.exit(0);
        server.stop();
    }

    /** Connects the device, as the other hardware tests need it. */
    void connect() throws InterruptedException {
        sdk.doConnectHwDevice(NAME);
        assertEquals("onConnectHwDeviceEnd[OK]", app.await("onConnectHwDeviceEnd"));
    }
}
