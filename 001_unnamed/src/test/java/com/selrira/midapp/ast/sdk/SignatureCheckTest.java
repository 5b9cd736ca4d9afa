/*
 * Gets the SDK without calling TestApp.trustLibrary, so no test key is installed and the native
 * library's signature is refused.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ComponentId;
import unnamed.SdkApiErrorCode;

/** The native library's signature check without a key: the stand-in library does not pass it. */
@RunWith(RobolectricTestRunner.class)
public class SignatureCheckTest {

    @Test
    public void initReportsTheRefusedLibrary() throws Exception {
        TestApp app = new TestApp();
        AstSdk sdk = AstSdkFactory.getSdk(app.context, app.listener);
        // init still returns OK; the refusal arrives afterwards as an onAlert from the ROUTER
        // component.
        assertEquals(AstStatus.OK, sdk.init("de", new byte[] {1, 0, 0, 0, 0, 0}, "AST test app"));
        assertEquals("onAlert[VIRTUALDEVICE, " + ComponentId.ROUTER.getCode() + ", "
                + SdkApiErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.getCode() + "]", app.await("onAlert"));
        sdk.exit(0);
    }
}
