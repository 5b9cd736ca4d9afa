/*
 * Activates USER, then logs in once with a wrong PIN and once with the right one.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.CommonUtils;

/** Login of the activated user: APP_STARTUP, then the device session that brings the OTP. */
public class LoginTest extends SsmsTestBase {

    @Test
    public void wrongPinCountsDownAndThePinLogsInWithTheServersOtp() throws Exception {
        activate();
        sdk.doLogin(VD, "9999", USER);
        // The wrong PIN leaves 2 tries and gives no OTP and no user name.
        assertEquals("onLoginEnd[VIRTUALDEVICE, WRONG_CREDENTIALS, null, null, 2, 0]", app.await("onLoginEnd"));
        sdk.doLogin(VD, PIN, USER);
        String end = app.await("onLoginEnd");
        String otp = CommonUtils.toHex(server.users.values().iterator().next().otp);
        // The right PIN brings the count back to 3. The OTP must be the one the server stored for
        // its only user, in hex.
        assertEquals("onLoginEnd[VIRTUALDEVICE, OK, " + otp + ", alice, 3, 0]", end);
    }
}
