package dk.lorbelio.mobilepay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import dk.lorbelio.mobilepay.sdk.model.FailureResult;
import dk.lorbelio.mobilepay.sdk.model.Payment;
import dk.lorbelio.mobilepay.sdk.model.SuccessResult;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.operator.ContentVerifierProvider;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The central class of the MobilePay AppSwitch SDK.
 */
public class MobilePay {

    /**
     * Result-code for unknown/unspecified errors.
     */
    public static final int ERROR_RESULT_CODE_UNKNOWN = 0;

    /**
     * A result-code returned from MobilePay to identify a result as erroreous because of invalid parameters.
     */
    public static final int ERROR_RESULT_CODE_INVALID_PARAMETERS = 1;

    /**
     * A result-code returned from MobilePay to identify a result as
     * erroreous because of that MobilePay could not validate the merchant.
     */
    public static final int ERROR_RESULT_CODE_MERCHANT_VALIDATION_FAILED = 2;

    /**
     * A result-code returned from MobilePay to identify a result as
     * erroreous because the user needs to update MobilePay.
     */
    public static final int ERROR_RESULT_CODE_UPDATE_APP = 3;

    /**
     * A result-code returned from MobilePay to identify a result as
     * erroreous because the merchant is not valid.
     */
    public static final int ERROR_RESULT_CODE_MERCHANT_NOT_VALID = 4;

    /**
     * A result-code returned from MobilePay to identidy a payment as
     * erroreous because of no matching HMAC
     */
    public static final int ERROR_RESULT_CODE_HMAC_NOT_VALID = 5;

    /**
     * A result-code returned from MobilePay when the payment timed out.
     */
    public static final int ERROR_RESULT_CODE_TIMEOUT = 6;

    public static final int ERROR_RESULT_CODE_LIMITS_EXCEEDED = 7;

    public static final int ERROR_RESULT_CODE_MERCHANT_TIMEOUT = 8;

    /**
     * handleResult also produces this code itself when the signature check fails or the returned
     * order id differs from the active one.
     */
    public static final int ERROR_RESULT_CODE_INVALID_SIGNATURE = 9;

    public static final int ERROR_RESULT_CODE_SDK_IS_OUTDATED = 10;

    public static final int ERROR_RESULT_CODE_ORDER_ID_ALREADY_USED = 11;

    public static final int ERROR_RESULT_CODE_FRAUD_VALIDATION = 12;

    private String merchantId;
    /**
     * createPaymentIntent sets this and handleResult clears it at its end. A null callback returns
     * early and leaves it set.
     */
    private String activeOrderId;
    private String packageName;
    private CaptureType captureType;
    /**
     * These are the DER bytes of the trust anchor for response signatures. Every init call
     * overwrites them, so setCertificate only lasts if it is called after init.
     */
    private byte[] signingCertificate;
    /**
     * countryCode and currency are set only by init. Both are part of the response message that
     * the signature must match.
     */
    private String countryCode;
    private String currency;
    private byte[] secretKey;
    private int returnSeconds;
    private int timeoutSeconds;

    /**
     * Double-checked locking needs volatile so another thread never sees a partly constructed
     * instance.
     */
    private static volatile MobilePay instance = null;

    /**
     * Returns the shared SDK instance.
     */
    public static MobilePay getInstance() {
        // Once the instance exists, this check skips the lock.
        if (instance == null) {
            synchronized (MobilePay.class) {
                // Check again inside the lock, because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new MobilePay();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is protected rather than private, so subclasses can be created. getInstance
     * is the shared access point.
     */
    protected MobilePay() {
    }

    /**
     * Initialize the MobilePay AppSwitch SDK with your MobilePay merchant key.
     *
     * @param merchantId Your MerchantId identifier.
     * @param hmacKey    The HMAC key.
     * @param country    The country
     */
    public synchronized void init(@NonNull String merchantId, byte[] hmacKey, @NonNull Country country) throws IllegalArgumentException {
        if (TextUtils.isEmpty(merchantId))
            throw new IllegalArgumentException("You have to provide a MerchantId to use the MobilePay AppSwitch SDK");

        // At least five characters are required because the derived key below uses substring(5).
        if (merchantId.length() < 5)
            throw new IllegalArgumentException("The MerchantId is invalid.");

        // init resets the key, return and timeout seconds, capture type, certificate and package
        // name. Setters called before init are therefore lost.
        this.merchantId = merchantId;
        this.secretKey = hmacKey;
        this.returnSeconds = 1;
        this.timeoutSeconds = 0;
        this.captureType = CaptureType.CAPTURE;
        this.signingCertificate = Base64.decode("MIIEPzCCAyegAwIBAgIEQjoxcjANBgkqhkiG9w0BAQsFADCBmDEQMA4GA1UEAxMHREJHUk9PVDELMAkGA1UEBhMCREsxEzARBgNVBAcTCkNvcGVuaGFnZW4xEDAOBgNVBAgTB0Rlbm1hcmsxGjAYBgNVBAoTEURhbnNrZSBCYW5rIEdyb3VwMRowGAYDVQQLExFEYW5za2UgQmFuayBHcm91cDEYMBYGA1UEBRMPNjExMjYyMjgxMTEwMDAyMB4XDTEwMTAyNzAwMDAwMFoXDTIwMTAyNzAwMDAwMFowgZgxEDAOBgNVBAMTB0RCR1JPT1QxCzAJBgNVBAYTAkRLMRMwEQYDVQQHEwpDb3BlbmhhZ2VuMRAwDgYDVQQIEwdEZW5tYXJrMRowGAYDVQQKExFEYW5za2UgQmFuayBHcm91cDEaMBgGA1UECxMRRGFuc2tlIEJhbmsgR3JvdXAxGDAWBgNVBAUTDzYxMTI2MjI4MTExMDAwMjCCASAwDQYJKoZIhvcNAQEBBQADggENADCCAQgCggEBAKWRtTRCXNEn5Hj+tA0vVg8VKUi/HnFgioZW/eyaF4gWvR4PNXXJJOS31VNHnb2SQHPLt3ac+5icH7vLu/OtS5rvnDiDFMg+TomVDrur6RtlsZNLnihZiaSaooI49+ERTz6vcCjST7xbfhmC03LUhE8eBKI1U70cx/lQ55UQKZvIAIbCVaZEks95VS4uJpwnU4M8glNIVGSvJhIUj/LIkSIcqBiryq/t9FRVtRl1gVhwKdi8A5O9hp4t3dBIdOanaup2UEL4lp7izzgt2rkMeuyQ1ZjHsN7LmDsfjoFcYx/8CID9LBwRCN2p+YCuoWUjuorrdU/2eit2lNh6ypiF6WECAQOjgZAwgY0wHQYDVR0OBBYEFIT65b/ekUlm38WKUsOzt7MgHMdtMA4GA1UdDwEB/wQEAwIBBjASBgNVHRMBAf8ECDAGAQH/AgEBMEgGA1UdHwRBMD8wPaA7oDmGN2h0dHA6Ly9vbmxpbmUuZGFuc2tlYmFuay5jb20vcGtpL0RCR1JPT1RfMTExMTExMDAwMi5jcmwwDQYJKoZIhvcNAQELBQADggEBAFjnBPCos7jMMLc3FqyQUMt/HJGKgJDrhYiPZBo9njGkH52Urryqw1sbT3wXA1NuzbjHE3xTUD+5jNPCncYqML9xqQjSQkBcb9eJfHZ+asiclsO38cSn2qriJPIrCREPOpRVqrGQRbZQhmDiB198hpAdLp38khJon/gXbR7u9e0rN8MIM4sXn+lFuQIWiPuv+3llGSoLlIxJnjiQQ9FDjhwN5U+N1N2aHaLc5AHu4X/qRutLCy7AYUJZMPBoakPLscYceW2Ztvx4VAyOXgHDdvmz0Bd58XWOs1A9bNMZFeYAB14D9yQRCkXYLhr6sm8HuyqaIkGChFpNb+Gf8gcPvtw=", Base64.DEFAULT);


        // Example: merchant id "ABCDE12345678901" drops its first five characters to
        // "12345678901". That is cut to "12345678", and SHA-256 turns it into a 32-byte key.
        if (this.secretKey == null) {
            // Without an explicit key, the key is derived from part of the merchant id
            String s = merchantId.substring(5);
            if (s.length() > 8) {
                s = s.substring(0, 8);
            }
            this.secretKey = sha256(s);
        }

        // A null country throws NullPointerException here, after the merchant id and key have
        // already been stored. The default branch keeps the fields filled if a constant is added.
        switch (country) {
            case DENMARK:
                this.packageName = "dk.lorbelio.mobilepay";
                this.countryCode = "DK";
                this.currency = "DKK";
                break;
            case NORWAY:
                this.packageName = "no.lorbelio.mobilepay";
                this.countryCode = "NO";
                this.currency = "NOK";
                break;
            case FINLAND:
                this.packageName = "fi.lorbelio.mobilepay";
                this.countryCode = "FI";
                this.currency = "EUR";
                break;
            default:
                this.packageName = "dk.lorbelio.mobilepay";
                this.countryCode = "DK";
                this.currency = "DKK";
        }
    }

    /**
     * Initialize the MobilePay AppSwitch SDK with your MobilePay merchant key.
     *
     * @param merchantId Your MerchantId identifier.
     */
    public synchronized void init(@NonNull String merchantId) throws IllegalArgumentException {
        // A null key makes init derive the key from the merchant id.
        init(merchantId, null, Country.DENMARK);
    }

    /**
     * Initialize the MobilePay AppSwitch SDK with your MobilePay merchant key and country
     *
     * @param merchantId Your MerchantId identifier.
     * @param country    The country
     */
    public synchronized void init(@NonNull String merchantId, @NonNull Country country) throws IllegalArgumentException {
        init(merchantId, null, country);
    }

    /**
     * Initialize the MobilePay AppSwitch SDK with your merchant key and HMAC key for Denmark.
     *
     * @param merchantId Your MerchantId identifier.
     * @param hmacKey    The HMAC key.
     * @throws IllegalArgumentException
     */
    public synchronized void init(@NonNull String merchantId, byte[] hmacKey) throws IllegalArgumentException {
        // A non-null key is used as given for the HMAC. A null key falls back to the derived one.
        init(merchantId, hmacKey, Country.DENMARK);
    }

    public byte[] getCertificate() {
        // This returns the stored array itself, so changes to it affect signature validation.
        return signingCertificate;
    }

    public void setCertificate(byte[] certificate) {
        this.signingCertificate = certificate;
    }

    /**
     * Set the package name for MobilePay.
     *
     * @param packageName The custom package name.
     */
    public void setPackageName(String packageName) {
        // The intent action, target package, store link and install check all use this. The next
        // init, or isMobilePayInstalled with a country, replaces it.
        this.packageName = packageName;
    }

    /**
     * Get the package name for MobilePay.
     */
    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Get the return seconds sent with the payment.
     */
    public int getReturnSeconds() {
        return returnSeconds;
    }

    /**
     * Set the return seconds sent with the payment.
     *
     * @param returnSeconds Number of seconds, 0 to 9
     */
    public void setReturnSeconds(@IntRange(from = 0, to = 9) int returnSeconds) {
        // @IntRange is only a lint hint. The value is stored without a check and sent as the
        // returnseconds extra.
        this.returnSeconds = returnSeconds;
    }

    /**
     * Get the number of seconds before the payment expires
     */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Set the number of seconds before the payment expires
     *
     * @param timeoutSeconds Number of seconds before the payment expires, 0 to 1200
     */
    public void setTimeoutSeconds(@IntRange(from = 0, to = 1200) int timeoutSeconds) {
        // Stored without a range check and sent as the timeoutseconds extra.
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Get the signature version (never changes)
     */
    public int getSignatureVersion() {
        // Sent as signatureversion and part of the HMAC input. Changing it changes every HMAC.
        return 3;
    }

    /**
     * Get version name
     */
    public String getSDKVersion() {
        // Sent as sdkversion and part of the HMAC input.
        return "1.8.0";
    }

    /**
     * Get version code
     */
    public int getSDKVersionCode() {
        return 14;
    }

    /**
     * Set the capture type. For more information, see {@link CaptureType}.
     */
    public void setCaptureType(@NonNull CaptureType captureType) {
        this.captureType = captureType;
    }

    /**
     * Get the capture type. For more information, see {@link CaptureType}.
     */
    public CaptureType getCaptureType() {
        return this.captureType;
    }

    /**
     * Does the SDK have an active payment at the moment?
     */
    public boolean hasActivePayment() {
        return this.activeOrderId != null;
    }

    /**
     * Check if instant capture is enabled.
     */
    @Deprecated
    public boolean isInstantCapture() {
        // PARTIAL_CAPTURE reports false here.
        return captureType == CaptureType.CAPTURE;
    }

    /**
     * Enable instant capture.
     */
    @Deprecated
    public void setInstantCapture(boolean capture) {
        // This method cannot select PARTIAL_CAPTURE. false maps to RESERVE.
        captureType = capture ? CaptureType.CAPTURE : CaptureType.RESERVE;
    }

    /**
     * Create an intent that starts the MobilePay app in order to initiate a payment, with the given {@link Payment} parameters.
     * Continue the payment flow by overriding {@link Activity#onActivityResult(int, int, Intent)} and
     * calling {@link MobilePay#handleResult(int, android.content.Intent, dk.lorbelio.mobilepay.sdk.ResultCallback)}.
     *
     * @param payment The parameters for the payment that should be initiated.
     * @return An intent ready to be passed as the <code>data</code> parameter in {@link Activity#startActivityForResult(android.content.Intent, int)}
     * @see Payment
     * @see #handleResult(int, android.content.Intent, dk.lorbelio.mobilepay.sdk.ResultCallback)
     */
    @CheckResult(suggest = "android.app.Activity#startActivityForResult(android.content.Intent, int)")
    public Intent createPaymentIntent(@NonNull Payment payment) throws IllegalArgumentException, IllegalStateException {
        // An empty merchant id means init has not run.
        if (TextUtils.isEmpty(merchantId)) {
            throw new IllegalStateException("Init has to be called before creating a payment.");
        }

        if (payment == null) {
            throw new IllegalArgumentException("Payment may not be null.");
        }

        if (TextUtils.isEmpty(payment.getOrderId())) {
            throw new IllegalArgumentException("Payment order id may not be null or empty.");
        }

        if (payment.getProductPrice() == null) {
            throw new IllegalArgumentException("Payment product price may not be null.");
        }

        // setPackageName can empty the package after init, so it is checked again here.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalStateException("Package name may not be null or empty.");
        }

        // Null text fields are replaced with empty strings on the caller's Payment object. The
        // extras and the HMAC input then carry the same values.
        if (payment.getProductName() == null) {
            payment.setProductName("");
        }

        if (payment.getReceiptMessage() == null) {
            payment.setReceiptMessage("");
        }

        if (payment.getBulkRef() == null) {
            payment.setBulkRef("");
        }

        if (!TextUtils.isEmpty(payment.getServerCallbackUrl())) {
            if (!payment.getServerCallbackUrl().startsWith("https://") || payment.getServerCallbackUrl().length() > 255) {
                throw new IllegalStateException("Illegal server callback url. Must start with 'https' and length < 255");
            }
        }

        // The action is the package name plus ".PAYMENT". setPackage limits resolution to that one
        // app.
        final Intent intent = new Intent(packageName + ".PAYMENT");
        intent.setPackage(packageName);

        intent.putExtra("orderid", payment.getOrderId());
        // Uses the same formatting as the HMAC input, so both carry identical price text.
        intent.putExtra("productprice", formatAmount(payment.getProductPrice()));
        intent.putExtra("merchantid", merchantId);
        intent.putExtra("receiptmessage", payment.getReceiptMessage());
        intent.putExtra("productname", payment.getProductName());
        intent.putExtra("returnseconds", returnSeconds);
        intent.putExtra("timeoutseconds", timeoutSeconds);
        intent.putExtra("signatureversion", getSignatureVersion());
        intent.putExtra("sdkversion", getSDKVersion());
        intent.putExtra("capturetype", captureTypeCode());
        intent.putExtra("bulkref", payment.getBulkRef());
        // bulkref and servercallbackurl are sent but are not part of the HMAC input.
        intent.putExtra("servercallbackurl", payment.getServerCallbackUrl());

        // A second call replaces the active order. Only the result for the latest intent can then
        // succeed.
        this.activeOrderId = payment.getOrderId();

        intent.putExtra("hmac", createPaymentHmac(payment, secretKey));

        return intent;
    }

    /**
     * Handle the result from starting the {@link #createPaymentIntent(dk.lorbelio.mobilepay.sdk.model.Payment)}
     * as an activity for result. If the payment was confirmed by the customer, and the validation has suceeded,
     * the {@link ResultCallback#onSuccess(dk.lorbelio.mobilepay.sdk.model.SuccessResult)} will be called. A failing
     * signature validation will result in the {@link ResultCallback#onFailure(dk.lorbelio.mobilepay.sdk.model.FailureResult)} event
     * triggering. This happens when the bytes used for the signature does not match the order-id or transaction of the
     * success-result. If the payment was not confirmed by the user, the {@link ResultCallback#onCancel()} will be
     * called. The {@link ResultCallback#onFailure(dk.lorbelio.mobilepay.sdk.model.FailureResult)} event will also be
     * triggered if MobilePay returned an error for the payment.
     *
     * @param resultCode The <code>resultCode</code> given from the<code>intent</code> result received, as supplied
     *                   by {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @param intent     The <code>data</code> given from the <code>intent</code> result received, as supplied
     *                   by {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @param callback   A valid callback implementation that will be notified with the result of the operation.
     * @see ResultCallback
     * @see #createPaymentIntent(dk.lorbelio.mobilepay.sdk.model.Payment)
     */
    public void handleResult(int resultCode, Intent intent, ResultCallback callback) {
        if (callback == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                // A missing orderid or amount throws out of this method before any callback runs,
                // and the active order stays set.
                final String orderId = intent.getStringExtra("orderid");
                final String transactionId = intent.getStringExtra("transactionid");
                final String signatureBase64 = intent.getStringExtra("signature");
                final BigDecimal amount = new BigDecimal(intent.getStringExtra("amount"));

                final boolean activePaymentMatchesOrder = orderId.equals(this.activeOrderId);
                // The message is rebuilt from the returned fields plus the merchant id, currency
                // and country code from init. The signed content must equal it byte for byte.
                final byte[] message = buildResponseMessage(orderId, transactionId, amount);

                boolean signatureMatches = isSignatureValid(signatureBase64, message);

                // Both the order match and the signature are required. Either failing is reported
                // as ERROR_RESULT_CODE_INVALID_SIGNATURE.
                if (activePaymentMatchesOrder && signatureMatches) {
                    callback.onSuccess(new SuccessResult(signatureBase64, orderId, transactionId, amount));
                } else {
                    // RESULT_OK with no data calls no callback, but the active order is still
                    // cleared.
                    callback.onFailure(new FailureResult(ERROR_RESULT_CODE_INVALID_SIGNATURE, "Signature is not valid, or order ID has changed.", orderId));
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED && intent != null) {
            final String orderId = intent.getStringExtra("orderid");
            final String errorMessage = intent.getStringExtra("errmessage");
            final int errorCode = intent.getIntExtra("errcode", ERROR_RESULT_CODE_UNKNOWN);

            callback.onFailure(new FailureResult(errorCode, errorMessage, orderId));
        } else {
            callback.onCancel();
        }

        this.activeOrderId = null;
    }

    /**
     * Creates an intent that opens the app-store or Google Play Store at the MobilePay AppSwitch app.
     * This intent should be started as an Activity, using {@link Activity#startActivity(android.content.Intent)}
     *
     * @param context An activity/application Context used to find the right app-store.
     */
    @CheckResult
    public Intent createDownloadMobilePayIntent(@NonNull Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }

        // The market scheme is used only if some activity on the device resolves it. Otherwise the
        // web store URL is used.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        boolean startWithMarketIntent = context.getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

        if (!startWithMarketIntent) {
            marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        return marketIntent;
    }

    /**
     * Checks if the AppSwitch is installed on the phone.
     * It checks for the package name set by init() or setPackageName().
     *
     * @param context An activity/application Context used to query the package manager
     * @return Whether or not MobilePay is installed on the phone.
     */
    public boolean isMobilePayInstalled(@NonNull Context context) throws IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalStateException("Make sure you have called init() before using the SDK.");

        }

        // Any exception, including the package not being found, counts as not installed.
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if the AppSwitch is installed on the phone.
     * Sets and checks the package name for the given country
     *
     * @param context An activity/application Context used to query the package manager
     * @param country MobilePays supported country
     * @return Whether or not MobilePay is installed on the phone.
     */
    public boolean isMobilePayInstalled(@NonNull Context context, @NonNull Country country) throws IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }
        // This permanently replaces the package used for payments, but keeps the country code and
        // currency from init. A null country throws NullPointerException.
        switch (country) {
            case DENMARK:
                this.packageName = "dk.lorbelio.mobilepay";
                break;
            case NORWAY:
                this.packageName = "no.lorbelio.mobilepay";
                break;
            case FINLAND:
                this.packageName = "fi.lorbelio.mobilepay";
                break;
            default:
                this.packageName = "dk.lorbelio.mobilepay";
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns Y, N or P. A null capture type throws NullPointerException.
     */
    private String captureTypeCode() {
        String ret = "";
        switch (captureType) {
            case CAPTURE:
                ret = "Y";
                break;
            case RESERVE:
                ret = "N";
                break;
            case PARTIAL_CAPTURE:
                ret = "P";
                break;
        }
        return ret;
    }

    /**
     * The input is
     * merchantId#orderId#productName#price#receiptMessage#sdkVersion#signatureVersion#captureCode
     * followed by "###". Example: "M1234#42##10.00##1.8.0#3#Y###".
     */
    private String createPaymentHmac(Payment payment, byte[] secretKey) {
        final StringBuilder builder = new StringBuilder();

        builder.append(merchantId);
        builder.append("#");
        builder.append(payment.getOrderId());
        builder.append("#");
        builder.append(payment.getProductName() != null ? payment.getProductName() : "");
        builder.append("#");
        builder.append(formatAmount(payment.getProductPrice()));
        builder.append("#");
        builder.append(payment.getReceiptMessage() != null ? payment.getReceiptMessage() : "");
        builder.append("#");
        builder.append(getSDKVersion());
        builder.append("#");
        builder.append(getSignatureVersion());
        builder.append("#");
        builder.append(captureTypeCode());
        builder.append("#");
        builder.append("#");
        builder.append("#");

        byte[] hmac;
        try {
            // ISO-8859-1 turns characters outside Latin-1 into '?' in the hashed bytes.
            hmac = hmacSha256(secretKey, builder.toString().getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            hmac = hmacSha256(secretKey, builder.toString().getBytes()); // should never happen
        }

        // NO_WRAP keeps the Base64 value on one line with no line breaks.
        return Base64.encodeToString(hmac, Base64.NO_WRAP);
    }

    /**
     * Always two decimals, a '.' separator and no grouping, with DecimalFormat's default HALF_EVEN
     * rounding. Examples: 10 gives "10.00", 1234.5 gives "1234.50" and 0.125 gives "0.12".
     */
    private static String formatAmount(BigDecimal amount) {
        DecimalFormat formatter = new DecimalFormat();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setDecimalSeparatorAlwaysShown(true);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        formatter.setGroupingUsed(false);

        return formatter.format(amount);
    }

    /**
     * Any exception, such as a null or malformed signature, a missing certificate or a chain
     * failure, makes this return false.
     */
    private boolean isSignatureValid(String signatureBase64, byte[] message) {
        try {
            CMSSignedData signedData = new CMSSignedData(Base64.decode(signatureBase64, Base64.DEFAULT));
            SignerInformationStore signerStore = signedData.getSignerInfos();

            ByteArrayInputStream certificateStream = new ByteArrayInputStream(signingCertificate);

            CertificateFactory certFact = CertificateFactory.getInstance("X.509");
            X509Certificate trustedCertificate = (X509Certificate) certFact.generateCertificate(certificateStream);

            boolean validationSucceeded = false;
            // At least one signer must verify. With no signers, validation stays false.
            for (Iterator iterator = signerStore.getSigners().iterator(); iterator.hasNext(); ) {
                SignerInformation signer = (SignerInformation) iterator.next();

                // Uses the first certificate matching the signer id. If none matches, the
                // exception leads to false.
                X509CertificateHolder certificateInStore = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
                X509Certificate certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateInStore);

                boolean match = verifySignerInformation(signer, certificate);

                validationSucceeded = validationSucceeded || match;
            }

            // Throws unless the embedded certificates chain to the trusted certificate. The catch
            // below turns that into false.
            verifyCertificateChain(signedData, trustedCertificate);

            // The content must be inside the signature and equal the locally rebuilt message.
            boolean signedMessageMatchesReceivedMessage = Arrays.equals((byte[]) signedData.getSignedContent().getContent(), message);

            return validationSucceeded && signedMessageMatchesReceivedMessage;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builder failures are rethrown unchecked, and isSignatureValid's catch turns them into false.
     */
    private static boolean verifySignerInformation(SignerInformation signer, X509Certificate signerCertificate) throws CMSException {
        DefaultCMSSignatureAlgorithmNameGenerator sigAlgNames = new DefaultCMSSignatureAlgorithmNameGenerator();
        DefaultSignatureAlgorithmIdentifierFinder sigAlgIdFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        ContentVerifierProvider verifierProvider;

        try {
            verifierProvider = new JcaContentVerifierProviderBuilder().build(signerCertificate);
        } catch (OperatorCreationException e) {
            throw new RuntimeException(e);
        }

        DigestCalculatorProvider digestProvider;
        try {
            digestProvider = new JcaDigestCalculatorProviderBuilder().build();
        } catch (OperatorCreationException e) {
            throw new RuntimeException(e);
        }

        SignerInformationVerifier verifier = new SignerInformationVerifier(sigAlgNames, sigAlgIdFinder, verifierProvider, digestProvider);
        return signer.verify(verifier);
    }

    /**
     * Builds a path from every certificate embedded in the signature, in the order the store
     * returns them. PKIX then requires that path to end at the trusted root.
     */
    private static void verifyCertificateChain(CMSSignedData signedData, X509Certificate trustedRootCertificate) throws Exception {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");

        // A null selector matches every certificate in the store.
        Collection certificates = signedData.getCertificates().getMatches(null);
        ArrayList certList = new ArrayList();
        Iterator iter = certificates.iterator();

        while (iter.hasNext()) {
            X509CertificateHolder c = (X509CertificateHolder) iter.next();
            certList.add((new JcaX509CertificateConverter()).setProvider("BC").getCertificate(c));
        }

        CertPath certPath = fact.generateCertPath(certList);

        // The trust anchor is given no name constraints.
        TrustAnchor trustAnchor = new TrustAnchor(trustedRootCertificate, null);
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(trustAnchor);

        PKIXParameters pkixParams = new PKIXParameters(trustAnchors);
        // Revocation checking is off, so validation needs no CRL download.
        pkixParams.setRevocationEnabled(false);
        final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        // Throws CertPathValidatorException when the path does not validate. Returns normally
        // otherwise.
        validator.validate(certPath, pkixParams);
    }

    /**
     * Example: "42#M1234#T99#10.00#DKK#DK#", with a trailing separator. It is encoded as UTF-8,
     * unlike the ISO-8859-1 payment HMAC input.
     */
    private byte[] buildResponseMessage(String orderId, String transactionId, BigDecimal amount) {
        final StringBuilder builder = new StringBuilder();

        builder.append(orderId);
        builder.append("#");
        builder.append(merchantId);
        builder.append("#");
        builder.append(transactionId);
        builder.append("#");
        builder.append(formatAmount(amount));
        builder.append("#");
        builder.append(currency);
        builder.append("#");
        builder.append(countryCode);
        builder.append("#");


        try {
            return builder.toString().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return builder.toString().getBytes(); // should never happen
        }
    }

    /**
     * Any failure, such as a null key, is rethrown unchecked and propagates out of
     * createPaymentIntent.
     */
    private static byte[] hmacSha256(byte[] secretKey, byte[] data) {
        try {
            final Mac mac = Mac.getInstance("hmacSHA256");
            final SecretKeySpec secret = new SecretKeySpec(secretKey, "HmacSHA1");
            mac.init(secret);

            return mac.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException("Error doing hmac", e);
        }
    }

    /**
     * Used only for the derived key. It returns a 32-byte digest of the UTF-8 bytes.
     */
    private static byte[] sha256(String data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");

            digest.update(data.getBytes("UTF8"));

            return digest.digest();
        } catch (Exception e) {
            throw new RuntimeException("Error doing sha256", e);
        }
    }

}
