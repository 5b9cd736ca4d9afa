/*
 * Checks activation of the virtual device: a code the server never issued is refused, then USER's
 * registered code succeeds.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Activation of the virtual device with the SSMS stand-in. */
public class ActivationTest extends SsmsTestBase {

    @Test
    public void activatesWithTheCodeTheServerGaveAndRefusesAnother() throws Exception {
        sdk.doActivation(VD, "AC-9999", USER, PIN);
        assertEquals("onActivationEnd[VIRTUALDEVICE, INVALID_ACTIVATION_CODE]", app.await("onActivationEnd"));
        activate();
        // Only the successful activation left a user on the server; the refused try added none.
        assertEquals(1, server.users.size());
    }
}
