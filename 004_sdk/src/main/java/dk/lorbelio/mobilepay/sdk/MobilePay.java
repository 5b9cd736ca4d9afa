/*
 * Builds signed payment request intents for an external payment app and checks the results that
 * app returns. init must run first: it stores the merchant id and an HMAC key (derived from the id
 * when none is given), and resets timing, capture flag, target package and root certificate.
 * createPaymentIntent records the order id as pending and attaches a Base64 HMAC over the payment
 * fields. handleResult later compares the returned order id with the pending one and, when instant
 * capture is on, checks the CMS signature and its certificate chain against the root before
 * calling ResultCallback. All callers share one singleton, so every setting and the pending order
 * id are process-wide.
 */
package dk.lorbelio.mobilepay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.spongycastle.cms.SignerId;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.operator.ContentVerifierProvider;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class MobilePay
{
    /**
     * Error codes carried by FailureResult. This class itself only produces
     * ERROR_RESULT_CODE_UNKNOWN, when a cancelled result has no "errcode" extra, and
     * ERROR_RESULT_CODE_INVALID_SIGNATURE. Any other value arrives unchanged from the result
     * intent.
     */
    public static final int ERROR_RESULT_CODE_UNKNOWN = 0;
    public static final int ERROR_RESULT_CODE_INVALID_PARAMETERS = 1;
    public static final int ERROR_RESULT_CODE_MERCHANT_VALIDATION_FAILED = 2;
    public static final int ERROR_RESULT_CODE_UPDATE_APP = 3;
    public static final int ERROR_RESULT_CODE_MERCHANT_NOT_VALID = 4;
    public static final int ERROR_RESULT_CODE_HMAC_NOT_VALID = 5;
    public static final int ERROR_RESULT_CODE_TIMEOUT = 6;
    public static final int ERROR_RESULT_CODE_LIMITS_EXCEEDED = 7;
    public static final int ERROR_RESULT_CODE_MERCHANT_TIMEOUT = 8;
    public static final int ERROR_RESULT_CODE_INVALID_SIGNATURE = 9;
    public static final int ERROR_RESULT_CODE_SDK_IS_OUTDATED = 10;
    public static final int ERROR_RESULT_CODE_ORDER_ID_ALREADY_USED = 11;

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile MobilePay instance = null;

    public static MobilePay getInstance()
    {
        // The outer check skips the lock once the instance exists. The inner check, done under the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null)
        {
            synchronized (MobilePay.class)
            {
                if (instance == null) instance = new MobilePay();
            }
        }
        return instance;
    }

    protected MobilePay() { }

    /**
     * Empty until init runs; createPaymentIntent treats an empty merchantId as "init not called".
     */
    private String merchantId;
    private byte[] hmacKey;
    /**
     * init overwrites certificate, packageName, returnSeconds, timeoutSeconds and instantCapture
     * on every call, so their setters only take effect when called after init.
     */
    private byte[] certificate;
    private int returnSeconds;
    private int timeoutSeconds;
    private String packageName;
    private boolean instantCapture;

    /**
     * Order id of the most recent intent from createPaymentIntent. A second call replaces it, so
     * only the latest payment can pass the check in handleResult, which resets it to null after
     * every result.
     */
    private String pendingOrderId;

    /**
     * init is the first method that has to be called if you want to do payments using the MobilePaySDK
     *
     * @param merchantId is using to verify that a payment is done to the correct merchant.
     * @param hmacKey is used to validate that a payment came from the correct merchant.
     * @throws IllegalArgumentException if merchantId is null, blank or less than 5 characters
     */
    public synchronized void init(final String merchantId, final byte[] hmacKey) throws IllegalArgumentException
    {
        // isEmpty rejects null and zero-length ids. The id must then have at least 5 characters,
        // because key derivation below reads from index 5 onward.
        if (TextUtils.isEmpty(merchantId)) throw new IllegalArgumentException("You have to provide a MerchantId to use the MobilePay AppSwitch SDK");
        if (merchantId.length() < 5) throw new IllegalArgumentException("The MerchantId is invalid.");
        this.merchantId = merchantId;
        this.hmacKey = hmacKey;
        // Defaults: return delay 1, timeout 0, instant capture on.
        this.returnSeconds = 1;
        this.timeoutSeconds = 0;
        this.instantCapture = true;

        // Default values that rarely need to be changed.
        this.packageName = "dk.lorbelio.mobilepay";

        // DER root certificate in Base64, the only trust anchor in verifyCertificateChain and
        // therefore the root every result signature must chain to.
        this.certificate = Base64.decode("MIIEPzCCAyegAwIBAgIEQjoxcjANBgkqhkiG9w0BAQsFADCBmDEQMA4GA1UEAxMH" +
                "REJHUk9PVDELMAkGA1UEBhMCREsxEzARBgNVBAcTCkNvcGVuaGFnZW4xEDAOBgNV" +
                "BAgTB0Rlbm1hcmsxGjAYBgNVBAoTEURhbnNrZSBCYW5rIEdyb3VwMRowGAYDVQQL" +
                "ExFEYW5za2UgQmFuayBHcm91cDEYMBYGA1UEBRMPNjExMjYyMjgxMTEwMDAyMB4X" +
                "DTEwMTAyNzAwMDAwMFoXDTIwMTAyNzAwMDAwMFowgZgxEDAOBgNVBAMTB0RCR1JP" +
                "T1QxCzAJBgNVBAYTAkRLMRMwEQYDVQQHEwpDb3BlbmhhZ2VuMRAwDgYDVQQIEwdE" +
                "ZW5tYXJrMRowGAYDVQQKExFEYW5za2UgQmFuayBHcm91cDEaMBgGA1UECxMRRGFu" +
                "c2tlIEJhbmsgR3JvdXAxGDAWBgNVBAUTDzYxMTI2MjI4MTExMDAwMjCCASAwDQYJ" +
                "KoZIhvcNAQEBBQADggENADCCAQgCggEBAKWRtTRCXNEn5Hj+tA0vVg8VKUi/HnFg" +
                "ioZW/eyaF4gWvR4PNXXJJOS31VNHnb2SQHPLt3ac+5icH7vLu/OtS5rvnDiDFMg+" +
                "TomVDrur6RtlsZNLnihZiaSaooI49+ERTz6vcCjST7xbfhmC03LUhE8eBKI1U70c" +
                "x/lQ55UQKZvIAIbCVaZEks95VS4uJpwnU4M8glNIVGSvJhIUj/LIkSIcqBiryq/t" +
                "9FRVtRl1gVhwKdi8A5O9hp4t3dBIdOanaup2UEL4lp7izzgt2rkMeuyQ1ZjHsN7L" +
                "mDsfjoFcYx/8CID9LBwRCN2p+YCuoWUjuorrdU/2eit2lNh6ypiF6WECAQOjgZAw" +
                "gY0wHQYDVR0OBBYEFIT65b/ekUlm38WKUsOzt7MgHMdtMA4GA1UdDwEB/wQEAwIB" +
                "BjASBgNVHRMBAf8ECDAGAQH/AgEBMEgGA1UdHwRBMD8wPaA7oDmGN2h0dHA6Ly9v" +
                "bmxpbmUuZGFuc2tlYmFuay5jb20vcGtpL0RCR1JPT1RfMTExMTExMDAwMi5jcmww" +
                "DQYJKoZIhvcNAQELBQADggEBAFjnBPCos7jMMLc3FqyQUMt/HJGKgJDrhYiPZBo9" +
                "njGkH52Urryqw1sbT3wXA1NuzbjHE3xTUD+5jNPCncYqML9xqQjSQkBcb9eJfHZ+" +
                "asiclsO38cSn2qriJPIrCREPOpRVqrGQRbZQhmDiB198hpAdLp38khJon/gXbR7u" +
                "9e0rN8MIM4sXn+lFuQIWiPuv+3llGSoLlIxJnjiQQ9FDjhwN5U+N1N2aHaLc5AHu" +
                "4X/qRutLCy7AYUJZMPBoakPLscYceW2Ztvx4VAyOXgHDdvmz0Bd58XWOs1A9bNMZ" +
                "FeYAB14D9yQRCkXYLhr6sm8HuyqaIkGChFpNb+Gf8gcPvtw=", Base64.DEFAULT);

        // With no key supplied, the key is the SHA-256 of the characters after the first five,
        // capped at eight. For example, id "ABCDE123456789" gives substring "123456789", which is
        // cut to "12345678" and hashed to a 32-byte key.
        if (this.hmacKey == null)
        {
            String keyData = merchantId.substring(5);
            if (keyData.length() > 8) keyData = keyData.substring(0, 8);
            this.hmacKey = sha256(keyData);
        }
    }

    /**
     * Init without a key; the hmac key is derived from the merchant id.
     * @see #init(String, byte[])
     */
    public synchronized void init(final String merchantId) throws IllegalArgumentException
    {
        // Passing null makes the two-argument init derive the key from the id.
        init(merchantId, null);
    }

    public byte[] getCertificate()
    {
        return certificate;
    }

    public void setCertificate(byte[] certificate)
    {
        this.certificate = certificate;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public int getReturnSeconds()
    {
        return returnSeconds;
    }

    public void setReturnSeconds(final int returnSeconds)
    {
        this.returnSeconds = returnSeconds;
    }
    /**
     * Amount of time in seconds the customer has to complete the transaction in the MobilePay application
     */
    public int getTimeoutSeconds()
    {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(final int timeoutSeconds)
    {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The value 3 is both sent as an extra and mixed into the HMAC input, so the receiving side
     * has to use the same number.
     */
    public int getSignatureVersion()
    {
        return 3;
    }

    /**
     * Returns the version of this sdk implementation
     */
    public String getSDKVersion()
    {
        // This version string is also both an extra and part of the HMAC input.
        return "1.6.2";
    }


    public boolean isInstantCapture()
    {
        return instantCapture;
    }
    /**
     *  Sets whether the payment is captured instantly.
     *  When enabled, the signature of a successful result is verified as well.
     *
     *  Default value for this flag is true
     */
    public void setInstantCapture(boolean instantCapture)
    {
        // Besides the "capture" extra and the Y/N field of the HMAC, handleResult reads this flag
        // when the result arrives. Changing it between creating the intent and handling the result
        // changes whether the signature is checked.
        this.instantCapture = instantCapture;
    }

    /**
     * Once you have init'ed the SDK you can create payment intents using this method.
     * @return an intent that you should startActivityForResult with
     * @throws IllegalArgumentException if payment is null or not valid
     * @throws IllegalStateException if init(..) has not been called
     */
    public Intent createPaymentIntent(Payment payment) throws IllegalArgumentException, IllegalStateException
    {
        // Require init first
        if (TextUtils.isEmpty(merchantId)) throw new IllegalStateException("Init has to be called before creating a payment.");

        // Validate parameters
        if (payment == null)
            throw new IllegalArgumentException("Payment may not be null.");
        // isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(payment.getOrderId()))
            throw new IllegalArgumentException("Payment order id may not be null or empty.");
        if (payment.getProductPrice() == null)
            throw new IllegalArgumentException("Payment product price may not be null.");
        // Reported as state, not as an argument error, because setPackageName can leave the
        // package null or empty.
        if (TextUtils.isEmpty(packageName))
            throw new IllegalStateException("Package name may not be null or empty.");

        // Replace missing text fields with empty strings
        if (payment.getProductName() == null)
            payment.setProductName("");
        // These replacements change the caller's Payment object, so the extras and createHmac both
        // see "" in place of null.
        if (payment.getReceiptMessage() == null)
            payment.setReceiptMessage("");

        // The action is built from the package name, and setPackage makes the intent explicit, so
        // only that package can receive the payment data.
        final Intent intent = new Intent(packageName + ".PAYMENT");
        intent.setPackage(packageName);
        intent.putExtra("orderid",          payment.getOrderId());
        // The same formatAmount string goes into the HMAC, so the extra and the hashed text always
        // agree, e.g. "10.00".
        intent.putExtra("productprice",     formatAmount(payment.getProductPrice()));
        intent.putExtra("merchantid",       merchantId);
        intent.putExtra("receiptmessage",   payment.getReceiptMessage());
        intent.putExtra("productname",      payment.getProductName());
        intent.putExtra("returnseconds",    returnSeconds);
        intent.putExtra("timeoutseconds",   timeoutSeconds);
        intent.putExtra("signatureversion", getSignatureVersion());
        intent.putExtra("sdkversion",       getSDKVersion());
        intent.putExtra("capture",          instantCapture);

        // Set before the HMAC is computed; if createHmac throws, the pending id has still been
        // replaced.
        pendingOrderId = payment.getOrderId();
        // Computed last, after the null text fields above have become "".
        intent.putExtra("hmac", createHmac(payment, hmacKey));

        return intent;
    }

    /**
     * handleResult should be called in the onActivityResult in your main activity.
     * @param resultCode is the resultCode you are given in onActivityResult
     * @param resultData is the resultData you are given in onActivityResult
     * @param callback will get callbacks for Success, Fail or Cancel
     */
    public void handleResult(int resultCode, Intent resultData, final ResultCallback callback)
    {
        // RESULT_OK with null data invokes no callback at all, though pendingOrderId is still
        // cleared below.
        if (resultCode == Activity.RESULT_OK)
        {
            if (resultData != null)
            {
                String orderId = resultData.getStringExtra("orderid");
                String transactionId = resultData.getStringExtra("transactionid");
                String signature = resultData.getStringExtra("signature");
                // The amount arrives as a string. It is reformatted to two decimals in
                // buildResponseData, so "10" and "10.00" produce the same signed bytes.
                BigDecimal amount = new BigDecimal(resultData.getStringExtra("amount"));

                // Fails when the result belongs to a different order or arrives after
                // pendingOrderId was cleared, because equals(null) is false.
                boolean passedOrderIdValidation = orderId.equals(pendingOrderId);

                byte[] signatureData = buildResponseData(orderId, transactionId, amount);
                // The OR short-circuits: with instant capture off the signature is never checked,
                // and success depends on the order id alone.
                boolean passedSignatureVerification = !instantCapture || verifySignature(signature, signatureData);

                if (passedOrderIdValidation && passedSignatureVerification)
                {
                    callback.onSuccess(new SuccessResult(signature, orderId, transactionId, amount));
                }
                else
                {
                    // An order id mismatch and a bad signature are both reported with this same
                    // code and message.
                    callback.onFailure(new FailureResult(ERROR_RESULT_CODE_INVALID_SIGNATURE, "Signature is not valid.", orderId));
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // A cancel that carries data is an error reported by the app and becomes onFailure. A
            // cancel without data is a plain user cancel.
            if (resultData != null)
            {
                String orderId = resultData.getStringExtra("orderid");
                String errMessage = resultData.getStringExtra("errmessage");
                int errCode = resultData.getIntExtra("errcode", ERROR_RESULT_CODE_UNKNOWN);
                callback.onFailure(new FailureResult(errCode, errMessage, orderId));
            }
            else
            {
                callback.onCancel();
            }
        }
        else
        {
            // Any result code other than OK or CANCELED is handled as a cancel.
            callback.onCancel();
        }

        // Runs on every path. Handling the same OK result twice therefore fails the second time,
        // since pendingOrderId is null by then.
        pendingOrderId = null;
    }

    /**
     * Opens the Play Store for getting the MobilePay app
     */
    public Intent createDownloadMobilePayIntent(Context context) throws IllegalArgumentException
    {
        if (context == null) throw new IllegalArgumentException("Context may not be null.");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dk.lorbelio.mobilepay"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean playStoreInstalled = resolveList.size() > 0;
        if (!playStoreInstalled)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=dk.lorbelio.mobilepay"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        return intent;
    }

    public boolean isMobilePayInstalled(Context context) throws IllegalArgumentException
    {
        if (context == null) throw new IllegalArgumentException("Context may not be null.");

        try
        {
            // getApplicationInfo throws when the package is not installed; that exception, like
            // any other here, is turned into false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds "merchantId#orderId#name#price#receipt#sdkVersion#signatureVersion#Y|N###" and signs
     * it. For example, merchant "M1234", order "42", empty name and receipt, price 10 and capture
     * on give "M1234#42##10.00##1.6.2#3#Y###".
     */
    private String createHmac(Payment payment, byte[] hmacKey)
    {
        StringBuilder plainHmacStringB = new StringBuilder();
        plainHmacStringB.append(merchantId).append("#");
        plainHmacStringB.append(payment.getOrderId()).append("#");
        plainHmacStringB.append(payment.getProductName() != null ? payment.getProductName() : "").append("#");
        plainHmacStringB.append(formatAmount(payment.getProductPrice())).append("#");
        plainHmacStringB.append(payment.getReceiptMessage() != null ? payment.getReceiptMessage() : "").append("#");
        plainHmacStringB.append(getSDKVersion()).append("#");
        plainHmacStringB.append(getSignatureVersion()).append("#");
        plainHmacStringB.append(instantCapture ? "Y" : "N").append("###");
        byte[] bytes;
        try
        {
            // ISO-8859-1 turns each character into one byte. The platform default is only a
            // fallback if that charset were unavailable.
            bytes = plainHmacStringB.toString().getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = plainHmacStringB.toString().getBytes();
        }
        // No new lines
        return Base64.encodeToString(hmacSha256(hmacKey, bytes), Base64.NO_WRAP);
    }

    /**
     * Produces a locale-independent amount with exactly two decimals, a '.' separator and no
     * grouping. For example, 1234.5 becomes "1234.50" and 7 becomes "7.00".
     */
    private static String formatAmount(BigDecimal amount)
    {
        // Format amount
        DecimalFormat amountFormatter = new DecimalFormat();
        // The symbols come from the default locale, so the separator is forced to '.' here;
        // otherwise a comma locale would produce "10,00" and break both the HMAC and the signature
        // match.
        DecimalFormatSymbols decimalFormatSymbols = amountFormatter.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        amountFormatter.setDecimalFormatSymbols(decimalFormatSymbols);
        amountFormatter.setDecimalSeparatorAlwaysShown(true);
        amountFormatter.setMinimumFractionDigits(2);
        // Extra digits are rounded with DecimalFormat's default half-even mode, so 2.345 becomes
        // "2.34".
        amountFormatter.setMaximumFractionDigits(2);
        amountFormatter.setGroupingUsed(false);

        return amountFormatter.format(amount);
    }

    /**
     * Calls verify signers which checks the certificate and verifies content.
     * @param signatureBase64 is the signature as base64
     * @param expectedContentBytes contains the bytes that the signed content should match
     * @return true if verify succeeds, false otherwise
     */
    private boolean verifySignature(String signatureBase64, byte[] expectedContentBytes)
    {
        // Every failure inside, such as bad Base64, a malformed CMS structure, a signer without a
        // matching certificate or an invalid chain, is caught and returns false.
        try
        {
            // 1. Decode CMS signed data
            byte[] decodedCmsSignedData = Base64.decode(signatureBase64, Base64.DEFAULT);
            CMSSignedData signedData = new CMSSignedData(decodedCmsSignedData);

            // 2. Get the signer information
            SignerInformationStore store = signedData.getSignerInfos();

            // 3. Load root certificate
            ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificate);
            CertificateFactory certificateFactory =
                    CertificateFactory.getInstance("X.509");
            X509Certificate rootCertificate =
                    (X509Certificate) certificateFactory.generateCertificate(certificateStream);

            // 4. Verify the signature
            boolean oneVerified = false;
            for (Object elementObject : store.getSigners())
            {
                SignerInformation element = (SignerInformation) elementObject;
                SignerId sid = element.getSID();
                // Takes the first embedded certificate matching the signer id. If none matches,
                // next() throws and the whole check returns false.
                X509CertificateHolder certificateHolder = (X509CertificateHolder) signedData.getCertificates().getMatches(sid).iterator().next();
                JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter().setProvider("BC");
                X509Certificate signerCertificate = certificateConverter.getCertificate(certificateHolder);
                boolean currentVerified = verifySigner(element, signerCertificate);
                // One signer that verifies is enough; other signers may fail.
                oneVerified = oneVerified || currentVerified;
            }
            // Returns nothing and signals an invalid chain only by throwing, which the catch below
            // turns into false.
            verifyCertificateChain(signedData, rootCertificate);

            // 5. Compare expected with signed content:
            byte[] actualContent = (byte[]) signedData.getSignedContent().getContent();
            // The signed bytes must equal the locally rebuilt response byte for byte. The
            // signature may be valid, but for different order, transaction or amount values this
            // comparison fails.
            boolean contentVerified = Arrays.equals(actualContent, expectedContentBytes);
            return oneVerified && contentVerified;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Builds a verifier from the signer certificate's public key and default digest calculators.
     * signer.verify then checks the signer's signature and digest against the content.
     */
    private static boolean verifySigner(SignerInformation signer, X509Certificate cert) throws CMSException
    {
        DefaultCMSSignatureAlgorithmNameGenerator signatureAlgorithmNameGenerator = new DefaultCMSSignatureAlgorithmNameGenerator();
        DefaultSignatureAlgorithmIdentifierFinder signatureAlgorithmIdentifierFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        ContentVerifierProvider contentVerifierProvider;
        try
        {
            contentVerifierProvider = new JcaContentVerifierProviderBuilder().build(cert);
        }
        catch (OperatorCreationException e)
        {
            // Builder failures are rethrown unchecked; verifySignature's catch turns them into
            // false.
            throw new RuntimeException(e);
        }

        DigestCalculatorProvider digestCalculatorProvider;
        try
        {
            digestCalculatorProvider = (new JcaDigestCalculatorProviderBuilder()).build();
        }
        catch (OperatorCreationException e)
        {
            throw new RuntimeException(e);
        }

        return signer.verify(new SignerInformationVerifier(
                        signatureAlgorithmNameGenerator, signatureAlgorithmIdentifierFinder, contentVerifierProvider, digestCalculatorProvider
                )
        );
    }

    /**
     * Validates, with PKIX, the certificates embedded in the CMS as a path ending at the given
     * root.
     */
    private static void verifyCertificateChain(CMSSignedData cmsSignedData, X509Certificate anchor) throws Exception
    {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // A null selector matches every certificate in the store.
        Collection certCollection = cmsSignedData.getCertificates().getMatches(null);

        List certificates = new ArrayList();
        for (Object aCertCollection : certCollection)
        {
            X509CertificateHolder certificateHolder = (X509CertificateHolder) aCertCollection;
            JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter().setProvider("BC");
            X509Certificate certificate = certificateConverter.getCertificate(certificateHolder);

            certificates.add(certificate);
        }

        // The path keeps the order in which the store returned the certificates. PKIX expects it
        // to run from the end certificate toward the anchor, so ordering matters.
        CertPath certPath = certificateFactory.generateCertPath(certificates);

        TrustAnchor trustAnchor = new TrustAnchor(anchor, null);
        HashSet trustAnchors = new HashSet();
        trustAnchors.add(trustAnchor);

        PKIXParameters parameters = new PKIXParameters(trustAnchors);
        // Revocation checking is turned off, so no revocation lists are fetched or consulted.
        parameters.setRevocationEnabled(false);

        CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
        // Throws on any invalid path, such as a wrong issuer, an expired certificate or one not
        // reaching the anchor, and returns normally otherwise.
        certPathValidator.validate(certPath, parameters);
    }

    /**
     * Serialize the orderid, merchantid, transactionid, amount, currency and country into a byte array so that we can validate the signature.
     * @return serialized data
     */
    private byte[] buildResponseData(String orderId, String transactionId, BigDecimal amount)
    {
        // Builds "orderId#merchantId#transactionId#amount#DKK#DK#" with a trailing '#'. For
        // example, order "42", merchant "M1234", transaction "T99" and amount 10 give
        // "42#M1234#T99#10.00#DKK#DK#". This must match the signed content exactly.
        StringBuilder b = new StringBuilder();
        b.append(orderId).append("#");
        b.append(merchantId).append("#");
        b.append(transactionId).append("#");
        b.append(formatAmount(amount)).append("#");
        b.append("DKK").append("#");
        b.append("DK").append("#");
        try
        {
            // UTF-8 here, unlike the ISO-8859-1 used for the HMAC input.
            return b.toString().getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            return b.toString().getBytes();
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] toBeHashed)
    {
        try
        {
            // Any provider or key error becomes a RuntimeException, which propagates out of
            // createPaymentIntent.
            Mac mac = Mac.getInstance("hmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(toBeHashed);
        }
        catch(Exception ex)
        {
            throw new RuntimeException("Error doing hmac", ex);
        }
    }

    private static byte[] sha256(String input)
    {
        try
        {
            // Always returns a 32-byte digest; an exception here would propagate out of init.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes("UTF8"));
            return md.digest();
        }
        catch(Exception ex)
        {
            throw new RuntimeException("Error doing sha256", ex);
        }
    }

}
