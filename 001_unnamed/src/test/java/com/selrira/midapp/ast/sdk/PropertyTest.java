/*
 * Logs USER in, sets the user-owned property KS.Colour to the UTF-8 text blue, then reads it back.
 * Each set and get is requested first and waits for its Begin callback.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** A property set in the session is the property read back. */
public class PropertyTest extends SsmsTestBase {

    @Test
    public void theValueSetIsTheValueRead() throws Exception {
        login();
        sdk.doSetPropertyRequest(VD);
        assertEquals("onSetPropertyBegin[VIRTUALDEVICE, OK]", app.await("onSetPropertyBegin"));
        sdk.doSetProperty(VD, "KS.Colour", "blue".getBytes(StandardCharsets.UTF_8), AstPropertyType.UTF8STRING,
                AstPropertyOwner.OWNER_USER, 0, 0);
        assertEquals("onSetPropertyEnd[VIRTUALDEVICE, OK, -1, -1]", app.await("onSetPropertyEnd"));
        sdk.doGetPropertyRequest(VD);
        assertEquals("onGetPropertyBegin[VIRTUALDEVICE, OK]", app.await("onGetPropertyBegin"));
        sdk.doGetProperty(VD, "KS.Colour", AstPropertyOwner.OWNER_USER);
        // 98, 108, 117 and 101 are the UTF-8 bytes of blue, typed UTF8STRING. The two zeros match
        // the values passed to the set.
        assertEquals("onGetPropertyEnd[VIRTUALDEVICE, OK, [98, 108, 117, 101], UTF8STRING, 0, 0]", app.await("onGetPropertyEnd"));
    }
}
