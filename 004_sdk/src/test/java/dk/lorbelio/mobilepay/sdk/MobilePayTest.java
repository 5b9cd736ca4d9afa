/*
 * Drives MobilePay through Robolectric, with MobilePayApp answering payment intents, and reads the
 * outcome from Shop, whose onActivityResult passes each answer to handleResult. setUp
 * re-initialises the shared MobilePay instance with MERCHANT and KEY and trusts MobilePayApp's
 * root certificate. Each test therefore starts with a merchant the app knows and answers that
 * verify. pay runs a full round trip, while deliver feeds in a prepared answer that a test may
 * alter first.
 */
package dk.lorbelio.mobilepay.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import dk.lorbelio.mobilepay.sdk.model.FailureResult;
import dk.lorbelio.mobilepay.sdk.model.Payment;
import dk.lorbelio.mobilepay.sdk.model.SuccessResult;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.mobilepay.MobilePayApp;

/** MobilePay 1.6.2 as a merchant app uses it, with the MobilePay app played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobilePayTest {
    static final String MERCHANT = "APPDK0000000000";
    static final byte[] KEY = "merchant hmac key".getBytes();
    /**
     * Static and created once, so merchants registered in one test stay registered for the tests
     * that follow.
     */
    static MobilePayApp app;

    /**
     * getInstance() gives shared state, which is why setUp calls init again before every test.
     */
    final MobilePay mobilePay = MobilePay.getInstance();
    Shop shop;

    /** The merchant's activity: hands the answer to the SDK. */
    public static class Shop extends Activity implements ResultCallback {
        /**
         * The last callback outcome: a SuccessResult, a FailureResult or the string "cancel".
         */
        Object result;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            MobilePay.getInstance().handleResult(resultCode, data, this);
        }

        public void onSuccess(SuccessResult successResult) { result = successResult; }
        public void onFailure(FailureResult failureResult) { result = failureResult; }
        public void onCancel() { result = "cancel"; }
    }

    @Before
    public void setUp() throws Exception {
        if (app == null) {
            app = new MobilePayApp();
            // Registers the same merchant and key pair that setUp then passes to init, so HMACs
            // match by default.
            app.register(MERCHANT, KEY);
        }
        mobilePay.init(MERCHANT, KEY);
        // Must come after init, because init resets the certificate to the embedded root; the
        // untrusted-answer test relies on that reset.
        mobilePay.setCertificate(app.rootCertificate());
        shop = Robolectric.buildActivity(Shop.class).setup().get();
    }

    static Payment payment(String orderId) {
        Payment payment = new Payment();
        payment.setOrderId(orderId);
        payment.setProductPrice(new BigDecimal("12.5"));
        return payment;
    }

    Object pay(String orderId) throws Exception {
        // Request code 1, the same one deliver uses.
        shop.startActivityForResult(mobilePay.createPaymentIntent(payment(orderId)), 1);
        // After serve, shop.result holds whatever callback handleResult chose.
        app.serve(shop);
        return shop.result;
    }

    Object deliver(Instrumentation.ActivityResult answer) {
        // Calls onActivityResult directly, bypassing MobilePayApp's delivery, so any change made
        // to the answer is kept.
        shop.onActivityResult(1, answer.getResultCode(), answer.getResultData());
        return shop.result;
    }

    @Test
    public void initSetsDefaultsAndRefusesAnEmptyMerchantId() throws Exception {
        // init with only a merchant id restores the default package name, return seconds, capture
        // mode and certificate.
        mobilePay.init(MERCHANT);
        assertEquals("dk.lorbelio.mobilepay", mobilePay.getPackageName());
        assertEquals(1, mobilePay.getReturnSeconds());
        assertTrue(mobilePay.isInstantCapture());
        // The default certificate is the embedded root, not the one setUp installed.
        X509Certificate root = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(mobilePay.getCertificate()));
        assertTrue(root.getSubjectX500Principal().getName().contains("CN=DBGROOT"));
        // Both the empty id and "APP1" are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mobilePay.init(""));
        assertThrows(IllegalArgumentException.class, () -> mobilePay.init("APP1"));
    }

    @Test
    public void paymentIntentCarriesTheExtrasAndAnHmacOfTheDerivedKey() throws Exception {
        String merchant = "APPDK1234567890123";
        // The merchant's key is registered as the SHA-256 of "12345678" while init gets no key.
        // RESULT_OK from the app below therefore means the SDK's HMAC used that same key.
        app.register(merchant, MessageDigest.getInstance("SHA-256").digest("12345678".getBytes()));
        mobilePay.init(merchant);
        mobilePay.setInstantCapture(false);
        Intent intent = mobilePay.createPaymentIntent(payment("order-1"));

        assertEquals("dk.lorbelio.mobilepay.PAYMENT", intent.getAction());
        assertEquals("dk.lorbelio.mobilepay", intent.getPackage());
        // BigDecimal 12.5 is sent with two decimals, as "12.50".
        assertEquals("12.50", intent.getStringExtra("productprice"));
        assertEquals("1.6.2", intent.getStringExtra("sdkversion"));
        // The default passed here is true, so reading false proves setInstantCapture(false) was
        // written into the intent.
        assertFalse(intent.getBooleanExtra("capture", true));
        assertEquals(Activity.RESULT_OK, app.answer(intent).getResultCode());

        assertThrows(IllegalArgumentException.class, () -> mobilePay.createPaymentIntent(payment("")));
        // A MobilePay that was never initialised refuses to build an intent.
        assertThrows(IllegalStateException.class, () -> new MobilePay().createPaymentIntent(payment("order-1")));
    }

    @Test
    public void signedAnswerSucceedsWithTheAmount() throws Exception {
        SuccessResult result = (SuccessResult) pay("order-2");
        assertEquals("order-2", result.getOrderId());
        assertEquals("T", result.getTransactionId().substring(0, 1));
        assertEquals(new BigDecimal("12.50"), result.getAmountWithdrawnFromCard());
    }

    @Test
    public void untrustedOrAlteredAnswerOrOtherOrderFailsAsInvalidSignature() throws Exception {
        // Calling init again after setUp swaps MobilePayApp's root for the embedded one, under
        // which the app's answers do not verify.
        mobilePay.init(MERCHANT, KEY); // the embedded bank root does not sign the stand-in's chain
        assertEquals(MobilePay.ERROR_RESULT_CODE_INVALID_SIGNATURE, ((FailureResult) pay("order-3")).getErrorCode());

        mobilePay.setCertificate(app.rootCertificate());
        Instrumentation.ActivityResult answer = app.answer(mobilePay.createPaymentIntent(payment("order-4")));
        // Changing the amount after the answer was made must break its check.
        answer.getResultData().putExtra("amount", "1.00");
        assertEquals(MobilePay.ERROR_RESULT_CODE_INVALID_SIGNATURE, ((FailureResult) deliver(answer)).getErrorCode());

        answer = app.answer(mobilePay.createPaymentIntent(payment("order-5")));
        // Building an intent for order-6 makes order-5's answer belong to an order other than the
        // current one.
        mobilePay.createPaymentIntent(payment("order-6"));
        FailureResult failure = (FailureResult) deliver(answer);
        assertEquals(MobilePay.ERROR_RESULT_CODE_INVALID_SIGNATURE, failure.getErrorCode());
        // Even so, the failure reports the order the answer was made for.
        assertEquals("order-5", failure.getOrderId());
    }

    @Test
    public void errorAnswerFailsWithItsCode() throws Exception {
        // The next answer is an error with this code and message, which the SDK must pass through
        // unchanged.
        app.failNext(MobilePay.ERROR_RESULT_CODE_LIMITS_EXCEEDED, "Limits exceeded");
        FailureResult failure = (FailureResult) pay("order-7");
        assertEquals(MobilePay.ERROR_RESULT_CODE_LIMITS_EXCEEDED, failure.getErrorCode());
        assertEquals("Limits exceeded", failure.getErrorMessage());
        assertEquals("order-7", failure.getOrderId());

        // A key different from the registered one makes the app report the HMAC as invalid.
        mobilePay.init(MERCHANT, "another key".getBytes());
        assertEquals(MobilePay.ERROR_RESULT_CODE_HMAC_NOT_VALID, ((FailureResult) pay("order-8")).getErrorCode());
    }

    @Test
    public void cancelledPaymentCallsOnCancel() throws Exception {
        app.cancelNext();
        assertEquals("cancel", pay("order-9"));
    }

    @Test
    public void installedOnlyWhenTheAppIs() {
        // The Robolectric package manager knows no such package until app.install adds it.
        assertFalse(mobilePay.isMobilePayInstalled(shop));
        app.install(shop, "dk.lorbelio.mobilepay");
        assertTrue(mobilePay.isMobilePayInstalled(shop));
    }

    @Test
    public void downloadIntentOpensTheMarketWhenOneIsThereElseTheWebStore() {
        // With no activity for the market scheme, the web store address is returned.
        assertEquals("http://play.google.com/store/apps/details?id=dk.lorbelio.mobilepay",
                mobilePay.createDownloadMobilePayIntent(shop).getDataString());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers an activity for exactly this market intent, so the SDK now picks the market
        // URI.
        shadowOf(shop.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dk.lorbelio.mobilepay")), store);
        assertEquals("market://details?id=dk.lorbelio.mobilepay", mobilePay.createDownloadMobilePayIntent(shop).getDataString());
    }
}
