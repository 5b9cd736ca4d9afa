/*
 * Builds a throwaway CA, a signer certificate with key usage and statements, and an expired SHA-1
 * certificate, then a CMS over TEXT, and checks how SignedDocument parses it and which VERIFIED_*
 * bits verify() sets. makeCertificatesAndCms must run first, because every test reads the static
 * keys, certificates and der that it fills. The tests reuse builder, certificate and cms to make
 * variants, and use indexOf to find bytes to flip. Most assertions mask out
 * VERIFIED_CERTIFICATE_CHAIN, because that bit follows whatever the CACertStore instance holds,
 * and chainFromCaCertStore changes that.
 */
package com.garneno.jdigitsign;

import static com.garneno.jdigitsign.SignedDocument.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.encoders.Base64;

/** CMS made with spongycastle, read and verified by SignedDocument. */
public class SignedDocumentTest {
	/**
	 * One day in milliseconds: 24 × 3,600,000 = 86,400,000. Being long keeps products such as 365
	 * * DAY (about 3.15e10) from overflowing int.
	 */
	private static final long DAY = 24 * 3600000L;
	/**
	 * The content every CMS here signs. Tests compare getPlainText with it and search der for it
	 * when tampering.
	 */
	private static final byte[] TEXT = "some text to sign".getBytes();
	private static final X500Name CA = new X500Name("CN=Test CA");
	/**
	 * One provider instance is passed explicitly to certificate signing, certificate conversion
	 * and CMS digesting, so it never has to be installed globally.
	 */
	private static final Provider SC = new BouncyCastleProvider();
	/**
	 * Every bit verify() should set for der apart from VERIFIED_CERTIFICATE_CHAIN. Tests clear
	 * single bits from it to state what a given fault must drop.
	 */
	private static final int GOOD = VERIFIED_CERT_VALIDITY | VERIFIED_SIGNED_ATTRIBUTE_CT | VERIFIED_SIGNATURE | VERIFIED_SHA256
			| VERIFIED_CERT_QUALIFIED | VERIFIED_SIGNED_ATTRIBUTE_MD | VERIFIED_SIGNED_ATTRIBUTE_SC | VERIFIED_CERT_SHA256;

	/**
	 * userKeys serves twice: its public key goes into both userCert and oldCert, and its private
	 * key signs every CMS.
	 */
	private static KeyPair caKeys, userKeys;
	private static X509Certificate caCert, userCert, oldCert;
	/**
	 * The encapsulated CMS signed under userCert with the signing-certificate attribute; most
	 * tests use it as their input.
	 */
	private static byte[] der;

	@BeforeClass
	public static void makeCertificatesAndCms() throws Exception {
		// Both pairs come from the same 2048-bit RSA generator, so the CA and user keys differ.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		userKeys = kpg.generateKeyPair();
		// All validity windows are relative to this instant. The CA runs from one day back to 365
		// days ahead and the user certificate to 30 days ahead. oldCert runs from 10 days back to
		// 1 day back, so it is already expired.
		long now = System.currentTimeMillis();

		// Issuer and subject are the same name and the CA key signs it, so the CA certificate is
		// self-signed.
		X509v3CertificateBuilder ca = builder(CA, CA, caKeys.getPublic(), now - DAY, now + 365 * DAY);
		ca.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		caCert = certificate(ca, "SHA256withRSA", caKeys.getPrivate());

		// qualified: non-repudiation key usage and the ETSI QcCompliance statement
		X509v3CertificateBuilder user = builder(CA, new X500Name("CN=Signer"), userKeys.getPublic(), now - DAY, now + 30 * DAY);
		// Critical non-repudiation key usage, one of the properties that oldCert lacks and that
		// separates their VERIFIED_CERT_QUALIFIED results.
		user.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		user.addExtension(X509Extension.qCStatements, false, new DERSequence(new QCStatement(new org.spongycastle.asn1.ASN1ObjectIdentifier("0.4.0.1862.1.1"))));
		// Issued by the CA key, so only caCert can complete this certificate's chain.
		userCert = certificate(user, "SHA256withRSA", caKeys.getPrivate());

		// expired, SHA-1, no extensions
		oldCert = certificate(builder(CA, new X500Name("CN=Old signer"), userKeys.getPublic(), now - 10 * DAY, now - DAY), "SHA1withRSA", caKeys.getPrivate());

		// Both flags are true: signingCertificateV2 is added and TEXT is encapsulated, which the
		// tamper and detached checks rely on.
		der = cms(userCert, "SHA256withRSA", true, true);
	}

	/**
	 * The serial comes from System.nanoTime(), so certificates built one after another get
	 * differing serials. from and to are epoch milliseconds.
	 */
	private static X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key, long from, long to) {
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()), new Date(from), new Date(to), subject, key);
	}

	/**
	 * Signs the builder's certificate with issuerKey using alg and converts it to a JCA
	 * X509Certificate. The issuer key, not the subject key, decides who signed it.
	 */
	private static X509Certificate certificate(X509v3CertificateBuilder b, String alg, PrivateKey issuerKey) throws Exception {
		return new JcaX509CertificateConverter().setProvider(SC).getCertificate(b.build(new JcaContentSignerBuilder(alg).setProvider(SC).build(issuerKey)));
	}

	/** content type, signing time, message digest, and signingCertificateV2 when asked */
	private static byte[] cms(X509Certificate cert, String alg, boolean signingCertificate, boolean encapsulate) throws Exception {
		// Extra signed attributes on top of the generator's defaults. They stay empty when
		// signingCertificate is false, as in the oldCert test.
		ASN1EncodableVector extra = new ASN1EncodableVector();
		if (signingCertificate) {
			// The ESSCertIDv2 hash is SHA-256 over the certificate's DER encoding, the value a
			// reader can compare with the embedded certificate.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
			extra.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
					new DERSet(new SigningCertificateV2(new ESSCertIDv2[] { new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), hash) }))));
		}
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The signing key is always userKeys' private key. That matches cert whether it is
		// userCert or oldCert, since both carry userKeys' public key.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(SC).build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(extra)))
				.build(new JcaContentSignerBuilder(alg).setProvider(SC).build(userKeys.getPrivate()), cert));
		// Embeds the signer certificate so SignedDocument can find it without outside input.
		gen.addCertificates(new JcaCertStore(Arrays.asList(cert)));
		// With encapsulate false, TEXT is left out of the CMS, which gives the detached form.
		return gen.generate(new CMSProcessableByteArray(TEXT), encapsulate).getEncoded();
	}

	@Test
	public void readsDerPemAndBase64() throws Exception {
		// The same CMS in three forms: raw DER, PEM between PKCS7 armour lines, and bare Base64.
		// Each must decode back to der byte for byte.
		String b64 = new String(Base64.encode(der));
		byte[] pem = ("-----BEGIN PKCS7-----\n" + b64 + "\n-----END PKCS7-----\n").getBytes();
		for (byte[] input : new byte[][] { der, pem, b64.getBytes() }) {
			SignedDocument doc = SignedDocument.fromByteArray(input);
			assertArrayEquals(der, doc.toByteArray());
			assertArrayEquals(TEXT, doc.getPlainText());
			assertFalse(doc.isDetached());
		}
		// The stream reader is checked with DER input only.
		assertArrayEquals(der, SignedDocument.fromInputStream(new ByteArrayInputStream(der)).toByteArray());
		// Built with encapsulate false, so the parsed document must report itself detached.
		assertTrue(SignedDocument.fromByteArray(cms(userCert, "SHA256withRSA", true, false)).isDetached());

		try {
			// Plain text that is neither DER, PEM nor CMS in Base64 must fail with
			// ERROR_INVALID_CMS specifically.
			SignedDocument.fromByteArray("not a signature".getBytes());
			fail();
		} catch (DigitalSignatureException e) {
			assertEquals(DigitalSignatureException.ERROR_INVALID_CMS, e.getErrorCode());
		}
	}

	@Test
	public void goodSignature() throws Exception {
		SignedDocument doc = SignedDocument.fromByteArray(der);
		// The chain bit is masked because whether it is set depends on what CACertStore holds at
		// this point.
		assertEquals(GOOD, doc.verify() & ~VERIFIED_CERTIFICATE_CHAIN);

		assertEquals(1, doc.getSignersCount());
		SignerInfo signer = doc.getSignerInfo(0);
		assertEquals(userCert, signer.getSignerCertificate());
		assertEquals(userCert, doc.getCertificates().get(0));
		// The signing time must be within 600,000 ms (ten minutes) of now, since cms stamped it
		// during setup.
		assertTrue(Math.abs(signer.getSigningTime().getTime() - System.currentTimeMillis()) < 600000);
		// With a single signer, the document's flags equal that signer's flags.
		assertEquals(doc.verify(), signer.verify());
	}

	@Test
	public void tamperedContentOrSignature() throws Exception {
		byte[] content = der.clone();
		// Flips the low bit of the first text byte. The signed attributes are untouched, so only
		// the message-digest check should fail.
		content[indexOf(content, TEXT)] ^= 1;
		int flags = SignedDocument.fromByteArray(content).verify();
		assertEquals(GOOD & ~VERIFIED_SIGNED_ATTRIBUTE_MD, flags & ~VERIFIED_CERTIFICATE_CHAIN);

		byte[] signature = der.clone();
		// Takes the raw signature value from a fresh parse so its offset in the copy can be found.
		byte[] value = SignedDocument.fromByteArray(der).getSignerInfo(0).getSignerInformation().getSignature();
		// Flips a bit 10 bytes into the signature value. Content and attributes are unchanged, so
		// only VERIFIED_SIGNATURE should drop.
		signature[indexOf(signature, value) + 10] ^= 1;
		flags = SignedDocument.fromByteArray(signature).verify();
		assertEquals(GOOD & ~VERIFIED_SIGNATURE, flags & ~VERIFIED_CERTIFICATE_CHAIN);
	}

	@Test
	public void expiredSha1CertificateWithoutExtensions() throws Exception {
		SignedDocument doc = SignedDocument.fromByteArray(cms(oldCert, "SHA1withRSA", false, true));
		// Only content type, signature and message digest pass. The certificate is expired and
		// SHA-1, it has no key usage or statements, and no signing-certificate attribute was
		// added.
		int expected = VERIFIED_SIGNED_ATTRIBUTE_CT | VERIFIED_SIGNATURE | VERIFIED_SIGNED_ATTRIBUTE_MD;
		assertEquals(expected, doc.verify() & ~VERIFIED_CERTIFICATE_CHAIN);
		Date inside = new Date(oldCert.getNotAfter().getTime() - DAY);
		// At a date one day before notAfter the certificate is inside its window, so only
		// VERIFIED_CERT_VALIDITY is gained.
		assertEquals(expected | VERIFIED_CERT_VALIDITY, doc.verify(0, inside) & ~VERIFIED_CERTIFICATE_CHAIN);
	}

	@Test
	public void chainFromCaCertStore() throws Exception {
		SignedDocument doc = SignedDocument.fromByteArray(der);
		// Certificates added to this store are what the doc.verify() calls below consult for the
		// chain.
		CACertStore store = CACertStore.getInstance();
		// same name, other key: not the issuer
		store.addCertificate(certificate(builder(CA, CA, userKeys.getPublic(), 0, System.currentTimeMillis() + DAY), "SHA256withRSA", userKeys.getPrivate()));
		// The look-alike certificate has the CA's name but not its key, so no chain forms and the
		// result is exactly GOOD.
		assertEquals(GOOD, doc.verify());

		// The real CA key signed userCert, so the chain now completes and the chain bit is added.
		store.addCertificate(caCert);
		assertEquals(GOOD | VERIFIED_CERTIFICATE_CHAIN, doc.verify());
	}

	/**
	 * Returns the first offset where part occurs in in. It throws AssertionError instead of
	 * returning -1, so a missing pattern fails the test rather than flipping a wrong byte.
	 */
	private static int indexOf(byte[] in, byte[] part) {
		// The bound i + part.length <= in.length keeps copyOfRange inside the array. An empty part
		// matches at 0.
		for (int i = 0; i + part.length <= in.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part)) {
				return i;
			}
		}
		throw new AssertionError("not found");
	}
}
