package unnamed;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Wraps a signature already made into a PKCS#7 SignedData.
 */
public class Pkcs7Builder {

    /**
     * Must name the algorithm the given signature was made with, because it is written into the
     * SignerInfo as the signature algorithm.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * @param text      the signed text; its UTF-8 bytes are the attached content
     * @param signer    the signer's certificate, also carried in the structure
     * @param signature the SHA256withRSA signature of the content, without signed attributes
     * @return the DER encoded ContentInfo
     */
    public static byte[] build(String text, X509Certificate signer, byte[] signature) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // A direct signature leaves out signed attributes, so the SignerInfo signature covers the
        // content itself; that is what lets a signature made beforehand be inserted unchanged.
        generator.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(CertificateUtils.provider).build())
                        .setDirectSignature(true)
                        .build(new GivenSignature(signature), signer));
        // The signer's certificate is embedded so a verifier needs no other copy of it.
        generator.addCertificates(new JcaCertStore(Collections.singletonList(signer)));
        // true attaches the content; its bytes still pass through the digest calculator, but the
        // signer's stream discards them.
        return generator.generate(new CMSProcessableByteArray(text.getBytes(Charset.forName("UTF-8"))), true)
                .getEncoded();
    }

    /** A ContentSigner that hands out the signature it was given. */
    private static final class GivenSignature implements ContentSigner {
        private final byte[] signature;

        GivenSignature(byte[] signature) {
            // Copied on the way in and out, so later changes to either array do not alter what is
            // embedded.
            this.signature = signature.clone();
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new DefaultSignatureAlgorithmIdentifierFinder().find(SIGNATURE_ALGORITHM);
        }

        @Override
        public OutputStream getOutputStream() {
            // the content was signed before
            return new OutputStream() {
                // Discards every byte, because the signature is already fixed and needs no
                // content.
                @Override
                public void write(int b) {
                }
            };
        }

        @Override
        public byte[] getSignature() {
            return this.signature.clone();
        }
    }
}
