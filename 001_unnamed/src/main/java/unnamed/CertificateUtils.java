package unnamed;

import com.selrira.midapp.ast.sdk.comm.ContextHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * Key pairs, certificate requests, hashes, certificates and the RSA / AES operations of the SDK.
 */
public final class CertificateUtils {

    /** Cipher spec of the message sessions ({@link AesCryptoGuard}). */
    public static final String cipherSpec = "AES/CTR/NoPadding";
    /** Key algorithm of the stored private key's encryption (CBC, random IV in front). */
    public static final String PRIVATE_KEY_ALGORITHM = "AES";
    /** Padding of the stored private key's encryption. */
    public static final String PADDING = "PKCS5Padding";
    /**
     * In this class the provider is used only by the signer in createCertificateRequest. The other
     * operations take the platform's default providers.
     */
    public static final Provider provider = new BouncyCastleProvider();

    /**
     * X.509 encoding of the maker's public key that signs the native library. The project holds
     * none, so the library check fails; a test sets a key of its own here.
     */
    public static byte[] publicKeyBytes = new byte[0];

    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int RSA_KEY_SIZE = 2048;
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CertificateUtils() {
    }

    @SneakyThrows
    public static KeyPair generateKeyPair() {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(RSA_KEY_SIZE);
        return generator.generateKeyPair();
    }

    /**
     * @return the DER encoded PKCS#10 request with subject CN={@code commonName}, signed with the
     *         key pair; null if it cannot be built
     */
    public static byte[] createCertificateRequest(KeyPair keyPair, String commonName) {
        try {
            return new JcaPKCS10CertificationRequestBuilder(
                    new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).build(), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider(provider).build(keyPair.getPrivate()))
                    .getEncoded();
        } catch (Exception e) {
            // Any failure, including a null key pair, becomes null, so callers must check the
            // result.
            return null;
        }
    }

    public static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(HASH_ALGORITHM).digest(data);
    }

    /** The hash of the text's UTF-8 bytes. */
    public static byte[] hash(String text) throws NoSuchAlgorithmException {
        return hash(text.getBytes(UTF8));
    }

    /** The hash of the secret's UTF-8 bytes, which are wiped afterwards. */
    public static byte[] hashSecret(SecureChars secret) throws NoSuchAlgorithmException {
        // The bytes are cleared in finally, so they are wiped even when hashing throws.
        byte[] bytes = secret.getUtf8Bytes();
        try {
            return hash(bytes);
        } finally {
            clear(bytes);
        }
    }

    public static X509Certificate parseCertificate(byte[] encoded) throws CertificateException {
        // Empty or malformed input throws CertificateException.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** The public key of a PEM "CERTIFICATE" (the first of a bundle) or "PUBLIC KEY". */
    @SneakyThrows
    public static PublicKey toPublicKey(String pem) {
        PemReader reader = new PemReader(new StringReader(pem));
        try {
            PemObject object = reader.readPemObject();
            // endsWith also accepts types such as "TRUSTED CERTIFICATE".
            if (object != null && object.getType().endsWith("CERTIFICATE")) {
                return parseCertificate(object.getContent()).getPublicKey();
            }
            if (object != null && object.getType().equals("PUBLIC KEY")) {
                // Only RSA public keys are accepted for "PUBLIC KEY".
                return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(object.getContent()));
            }
            // Also reached for text with no PEM block, where readPemObject returns null.
            // SneakyThrows lets this checked exception leave undeclared.
            throw new InvalidKeySpecException("no certificate or public key in PEM");
        } finally {
            reader.close();
        }
    }

    /** RSA (PKCS#1 v1.5) encryption, e.g. of a session key for the server. */
    public static byte[] encrypt(PublicKey key, byte[] data) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
        rsa.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 with a 2048-bit key takes at most 256 - 11 = 245 bytes of data.
        return rsa.doFinal(data);
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * Encrypts with {@code algorithm} in CBC mode and {@link #PADDING}.
     *
     * @return a random IV followed by the cipher text
     */
    public static byte[] encrypt(byte[] key, String algorithm, byte[] data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per call makes equal data under one key encrypt differently.
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance(algorithm + "/CBC/" + PADDING);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        byte[] body = aes.doFinal(data);
        // For example, 20 bytes of data pad to 32, so the result is 16 + 32 = 48 bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, result, IV_LENGTH, body.length);
        // Wipes the intermediate array once it is copied into result.
        clear(body);
        return result;
    }

    /** Reverses {@link #encrypt(byte[], String, byte[])}: {@code data} is the IV and the cipher text. */
    public static byte[] decrypt(byte[] key, String padding, byte[] data) throws GeneralSecurityException {
        // Always AES here, whatever algorithm encrypt was given. padding must equal PADDING to
        // reverse encrypt's output.
        Cipher aes = Cipher.getInstance(PRIVATE_KEY_ALGORITHM + "/CBC/" + padding);
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, PRIVATE_KEY_ALGORITHM),
                new IvParameterSpec(data, 0, IV_LENGTH));
        // Data shorter than 16 bytes cannot hold an IV and makes the IvParameterSpec throw
        // IllegalArgumentException.
        return aes.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /** Overwrites the array with zeros. */
    public static void clear(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Checks the native library in the app's package: the entry {@code path} must carry a
     * SHA256withRSA signature by {@code publicKey} in the entry {@code path + ".sig"}.
     */
    public static boolean verifyLibrary(String path, PublicKey publicKey) throws IOException, GeneralSecurityException {
        // Opens the installed package file of the app itself.
        ZipFile apk = new ZipFile(ContextHolder.INSTANCE.getContext().getApplicationInfo().sourceDir);
        try {
            ZipEntry library = apk.getEntry(path);
            ZipEntry signatureEntry = apk.getEntry(path + ".sig");
            if (library == null || signatureEntry == null) {
                // A missing library or signature entry counts as failed verification, not as an
                // error.
                return false;
            }
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            InputStream in = apk.getInputStream(library);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Streams the library in 8 KB blocks so it is never held whole in memory.
                while ((n = in.read(buffer)) != -1) {
                    signature.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // readAll closes the signature entry's stream itself.
            return signature.verify(readAll(apk.getInputStream(signatureEntry)));
        } finally {
            apk.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
