package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

import org.junit.Test;

import unnamed.CommonUtils;

/** The mIDentity device detected, connected, logged in with its PIN through the SSMS, disconnected. */
public class HwDeviceTest extends HwTestBase {

    @Test
    public void detectConnectLoginAndDisconnect() throws Exception {
        sdk.doDetectHwDevices();
        device.answerDiscovery(app.context);
        assertEquals("onDetectHwDevicesEnd[OK, [" + NAME + "]]", app.await("onDetectHwDevicesEnd"));
        // No device answered with this name, so the connect fails and the detected device stays
        // unconnected.
        sdk.doConnectHwDevice("mIDentity 0815");
        assertEquals("onConnectHwDeviceEnd[DEVICE_NOT_FOUND]", app.await("onConnectHwDeviceEnd"));
        device.parameters.put(3, "1.05".getBytes()); // a firmware version without its "V": no hardware version
        connect();
        assertEquals("onInformationAvailable[MIDENTITY_AIR_PLUS, DEVICE_HARDWARE_VERSION, null]",
                app.await("onInformationAvailable[MIDENTITY_AIR_PLUS, DEVICE_HARDWARE_VERSION"));
        Thread.sleep(11_000); // connected for over ten seconds: the keep-alive check keeps the connection
        // await skips every other callback queued during the sleep, up to the next login prompt.
        app.await("onLoginBegin");
        sdk.doLogin(AstDeviceType.MIDENTITY, "9999", USER);
        // A wrong PIN on the device gives no OTP (twelve zeros), no user name and two tries left.
        assertEquals("onLoginEnd[MIDENTITY, INVALID_PIN, 000000000000, , 2, 0]", app.await("onLoginEnd"));
        sdk.doLogin(AstDeviceType.MIDENTITY, PIN, USER);
        String end = app.await("onLoginEnd");
        // The OTP the server holds for its only user; the login must hand that same value to the
        // app.
        String otp = CommonUtils.toHex(server.users.values().iterator().next().otp);
        assertEquals("onLoginEnd[MIDENTITY, OK, " + otp + ", " + USER + ", 2, 0]", end);
        sdk.doDisconnectHwDevice();
        assertEquals("onDisconnectHwDeviceEnd[OK]", app.await("onDisconnectHwDeviceEnd"));
    }
}
