/*
 * Takes a device that starts with only a transport PIN through its PIN life cycle: the transport
 * PIN sets a first PIN, three wrong PINs block it, a wrong PUK and then the right PUK unblock it,
 * and the new PIN logs in.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

import org.junit.Test;

/**
 * The mIDentity device leaves its transport-PIN state with the transport PIN and a new PIN; its PIN, blocked by
 * wrong tries, is unblocked with the PUK (a wrong PUK counts down).
 */
public class HwPinTest extends HwTestBase {
    /**
     * The device's transport PIN, and the PIN that replaces the blocked one.
     */
    static final String TRANSPORT_PIN = "2468", NEW_PIN = "5678";

    {
        // The instance initializer runs at construction, before HwTestBase.start builds the device
        // from pin and transportPin, so the device starts without a PIN.
        pin = null;
        transportPin = TRANSPORT_PIN;
    }

    @Test
    public void transportPinThenBlockedPinUnblockedWithThePuk() throws Exception {
        connect();
        assertEquals("onTransportPinBegin[SC_NEED_PUK_PIN]", app.await("onTransportPinBegin"));
        // The transport PIN sets PIN as the device's first PIN.
        sdk.doTransportPin(TRANSPORT_PIN, PIN);
        assertEquals("onTransportPinEnd[OK]", app.await("onTransportPinEnd"));
        app.await("onLoginBegin");
        // Three wrong tries leave 2, then 1, then 0 attempts.
        for (int left = 2; left >= 0; left--) {
            sdk.doLogin(AstDeviceType.MIDENTITY, "9999", USER);
            assertEquals("onLoginEnd[MIDENTITY, INVALID_PIN, 000000000000, , " + left + ", 0]", app.await("onLoginEnd"));
        }
        // The right PIN is refused too once the count has reached 0.
        sdk.doLogin(AstDeviceType.MIDENTITY, PIN, USER);
        assertEquals("onLoginEnd[MIDENTITY, INVALID_PIN, 000000000000, , 0, 0]", app.await("onLoginEnd"));
        sdk.doPinUnblock("11111111", NEW_PIN);
        // 11111111 is not PUK, so unblocking fails and reports 2.
        assertEquals("onPinUnblockEnd[INVALID_PUK, 2]", app.await("onPinUnblockEnd"));
        sdk.doPinUnblock(PUK, NEW_PIN);
        // With PUK, NEW_PIN replaces the blocked PIN and 3 is reported; the next login uses
        // NEW_PIN.
        assertEquals("onPinUnblockEnd[OK, 3]", app.await("onPinUnblockEnd"));
        sdk.doLogin(AstDeviceType.MIDENTITY, NEW_PIN, USER);
        assertTrue(app.await("onLoginEnd").startsWith("onLoginEnd[MIDENTITY, OK, "));
    }
}
