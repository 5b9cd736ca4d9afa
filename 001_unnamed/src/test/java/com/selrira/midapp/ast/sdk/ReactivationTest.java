/*
 * Reactivates the already activated USER with a new code and PIN 4321, then tries again after the
 * server has dropped every user.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reactivation of a stored user, and a certificate the server no longer knows. */
public class ReactivationTest extends SsmsTestBase {

    @Test
    public void reactivatesAndDropsTheUserOfAnUnknownCertificate() throws Exception {
        activate();
        server.activationCodes.put(USER, "RC-5678");
        sdk.doReactivation("RC-5678", USER, "4321");
        assertEquals("onReActivationEnd[OK]", app.await("onReActivationEnd"));
        assertEquals("onLoginBegin[VIRTUALDEVICE, [alice]]", app.await("onLoginBegin"));
        // With no users left, the server no longer knows the device's certificate. The second
        // reactivation fails, and the local user list becomes empty.
        server.users.clear();
        sdk.doReactivation("RC-5678", USER, "4321");
        assertEquals("onReActivationEnd[UNKNOWN_CERTIFICATE]", app.await("onReActivationEnd"));
        assertEquals("onLoginBegin[VIRTUALDEVICE, []]", app.await("onLoginBegin"));
    }
}
