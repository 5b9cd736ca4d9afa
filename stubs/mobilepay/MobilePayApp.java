/*
 * Stands in for the MobilePay app (package dk./no./fi.lorbelio.mobilepay) that receives the payment
 * Intent of the MobilePay SDK (004_sdk 1.6.2, 005_sdk 1.8.0) and answers it, played under Robolectric.
 * It checks the Intent's extras and HMAC against the keys of the merchants registered with it, and
 * answers RESULT_OK with orderid, transactionid, amount and signature (Base64 of a CMS SignedData with
 * the response text attached, signed by a certificate under a root of its own: rootCertificate(), for
 * MobilePay.setCertificate), or RESULT_CANCELED with orderid, errcode and errmessage, or a bare
 * RESULT_CANCELED when the user backs out.
 */
package stubs.mobilepay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowActivity;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public final class MobilePayApp {
    private final Map<String, byte[]> merchantKeys = new HashMap<>();
    private final PrivateKey signerKey;
    private final X509Certificate root, signer;
    private int transactions;
    private int nextErrorCode = -1;
    private String nextErrorMessage;
    private boolean nextCancels;

    public MobilePayApp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair(), signerKeys = generator.generateKeyPair();
        root = certificate(1, "CN=MobilePay stand-in root", rootKeys.getPublic(), rootKeys.getPrivate(), true);
        signer = certificate(2, "CN=MobilePay stand-in signer", signerKeys.getPublic(), rootKeys.getPrivate(), false);
        signerKey = signerKeys.getPrivate();
    }

    private static X509Certificate certificate(long serial, String subject, PublicKey key, PrivateKey rootKey, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=MobilePay stand-in root"),
                BigInteger.valueOf(serial), new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(subject), key);
        if (ca) builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey)));
    }

    /** DER of the root the app's signing certificate is issued under. */
    public byte[] rootCertificate() throws Exception {
        return root.getEncoded();
    }

    /** A merchant known to MobilePay, with the HMAC key it shares. */
    public void register(String merchantId, byte[] hmacKey) {
        merchantKeys.put(merchantId, hmacKey);
    }

    /** Puts the app on the device (Robolectric's package manager) under the given package name. */
    public void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The next valid payment is refused with this error (as the app does for limits, timeouts...). */
    public void failNext(int errorCode, String errorMessage) {
        nextErrorCode = errorCode;
        nextErrorMessage = errorMessage;
    }

    /** The user backs out of the next payment. */
    public void cancelNext() {
        nextCancels = true;
    }

    /** Takes the Intent the merchant's activity started for result and hands the activity the answer. */
    public void serve(Activity merchant) throws Exception {
        ShadowActivity shadow = shadowOf(merchant);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult result = answer(request);
        shadow.receiveResult(request, result.getResultCode(), result.getResultData());
    }

    /** The app's answer to a payment Intent. */
    public Instrumentation.ActivityResult answer(Intent request) throws Exception {
        boolean cancels = nextCancels;
        int errorCode = nextErrorCode;
        nextCancels = false;
        nextErrorCode = -1;
        if (cancels) return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);

        String orderId = request.getStringExtra("orderid");
        String merchantId = request.getStringExtra("merchantid");
        Intent data = new Intent().putExtra("orderid", orderId);
        if (request.getStringExtra("hmac") == null) return refuse(data, 1, "Invalid parameters");
        StringBuilder text = new StringBuilder();
        for (String name : new String[] {"merchantid", "orderid", "productname", "productprice", "receiptmessage", "sdkversion"}) {
            String value = request.getStringExtra(name);
            if (value == null) return refuse(data, 1, "Invalid parameters");
            text.append(value).append('#');
        }
        String capture = request.hasExtra("capturetype") ? request.getStringExtra("capturetype")
                : request.getBooleanExtra("capture", true) ? "Y" : "N";
        text.append(request.getIntExtra("signatureversion", 0)).append('#').append(capture).append("###");

        byte[] key = merchantKeys.get(merchantId);
        if (key == null) return refuse(data, 4, "Merchant not valid");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] expected = mac.doFinal(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(request.getStringExtra("hmac"))))
            return refuse(data, 5, "HMAC not valid");
        if (errorCode >= 0) return refuse(data, errorCode, nextErrorMessage);

        String pkg = String.valueOf(request.getPackage());
        String currencyAndCountry = pkg.startsWith("no.") ? "NOK#NO#" : pkg.startsWith("fi.") ? "EUR#FI#" : "DKK#DK#";
        String transactionId = "T" + (++transactions);
        String amount = request.getStringExtra("productprice");
        String response = orderId + "#" + merchantId + "#" + transactionId + "#" + amount + "#" + currencyAndCountry;

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", signerKey, signer));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(signer)));
        byte[] signedData = generator.generate(new CMSProcessableByteArray(response.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        data.putExtra("transactionid", transactionId).putExtra("amount", amount)
                .putExtra("signature", Base64.getEncoder().encodeToString(signedData));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private static Instrumentation.ActivityResult refuse(Intent data, int errorCode, String errorMessage) {
        data.putExtra("errcode", errorCode).putExtra("errmessage", errorMessage);
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
    }
}
