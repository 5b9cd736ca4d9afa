/*
 * Logs USER in, changes the PIN to 5678 during that session, then restarts the SDK and logs in
 * with the new PIN.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstStatus;

import org.junit.Test;

/** A PIN change in the session; the next login takes the new PIN. */
public class PinChangeTest extends SsmsTestBase {

    @Test
    public void changedPinLogsInNextTime() throws Exception {
        login();
        // The change is requested first; the change itself is sent only after its Begin callback.
        sdk.doPinChangeRequest(VD);
        assertEquals("onPinChangeBegin[VIRTUALDEVICE, OK]", app.await("onPinChangeBegin"));
        sdk.doPinChange(VD, AstConfirmation.OK, PIN, "5678");
        assertEquals("onPinChangeEnd[VIRTUALDEVICE, OK, 3]", app.await("onPinChangeEnd"));

        // exit and a new init restart the SDK in the same JVM. The stored user survives and is
        // offered again for login.
        sdk.exit(0);
        assertEquals(AstStatus.OK, sdk.init("de", new byte[] {1, 0, 0, 0, 0, 0}, "AST test app"));
        assertEquals("onLoginBegin[VIRTUALDEVICE, [alice]]", app.await("onLoginBegin"));
        sdk.doLogin(VD, "5678", USER);
        assertTrue(app.await("onLoginEnd").startsWith("onLoginEnd[VIRTUALDEVICE, OK, "));
    }
}
