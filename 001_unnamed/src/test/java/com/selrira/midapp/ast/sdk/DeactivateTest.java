/*
 * Activates USER, deactivates it, and expects the end callback with OK and an empty list.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Deactivation removes the stored user. */
public class DeactivateTest extends SsmsTestBase {

    @Test
    public void deactivateRemovesTheUser() throws Exception {
        activate();
        sdk.doDeactivate(USER);
        assertEquals("onDeactivateEnd[OK, []]", app.await("onDeactivateEnd"));
    }
}
