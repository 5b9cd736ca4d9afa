/*
 * Checks that an update the server reports at login reaches a listener registered through
 * registerUpdate, and that starting the update launches a view intent for the market URL. The
 * listener is a dynamic proxy. It records each callback as its method name followed by its
 * arguments in the app's event list, the form that app.await matches. It is registered before
 * activation and login, because the login answer carries the update fields.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

import unnamed.ResultCode;

/** The update the server offers at login reaches the update listener; starting it opens the market. */
public class UpdateTest extends SsmsTestBase {
    static final String MARKET = "market://details?id=com.selrira.midapp.test", INFO = "https://127.0.0.1/update.html";

    @Test
    public void offeredUpdateOpensTheMarketUrl() throws Exception {
        AstUpdate update = sdk.registerUpdate((AstUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AstUpdateListener.class}, (proxy, method, args) -> {
                    app.events.add(method.getName() + Arrays.deepToString(args));
                    return null;
                }));
        activate();
        // These three server fields reappear in the expected callback in the order status,
        // download URL, info URL.
        server.update = ResultCode.UPDATE_AVAILABLE;
        server.downloadUrl = MARKET;
        server.infoUrl = INFO;
        sdk.doLogin(VD, PIN, USER);
        assertEquals("onUpdateInformationAvailable[VIRTUALDEVICE, UPDATE_AVAILABLE, " + MARKET + ", " + INFO + ", CLIENT, 86400]",
                app.await("onUpdateInformationAvailable"));

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registers an activity for ACTION_VIEW on the market URL in Robolectric's package
        // manager, so the view intent that doStartUpdate starts has a handler to resolve to.
        shadowOf(app.context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), market);
        update.doStartUpdate(VD);
        assertEquals("onUpdateBegin[VIRTUALDEVICE, OK]", app.await("onUpdateBegin"));
        // getNextStartedActivity returns the intent that was passed to startActivity on the app
        // context, so its action and data show what the update opened.
        Intent started = shadowOf(app.context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(MARKET, started.getDataString());
    }
}
