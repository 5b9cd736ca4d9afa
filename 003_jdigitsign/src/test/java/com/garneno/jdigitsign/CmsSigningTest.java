/*
 * Signs DATA on the test token through one shared DigitalSignerCryptoki, opened in login and
 * closed in logout. Each result is checked with SignedDocument.verify masked by VERIFIED. VERIFIED
 * leaves out VERIFIED_CERT_QUALIFIED, so a test that needs that flag checks it on its own.
 * trustTokenCa must run before any verify so the chain flag can be set; PdfSigningTest reuses it
 * and the LIB, PIN and VERIFIED constants.
 */
package com.garneno.jdigitsign;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cert.X509CertificateHolder;

/**
 * Sign, countersign and the signing certificate on the SoftHSM token (stubs/softhsm, made before
 * the tests; the pom sets SOFTHSM2_CONF and LD_LIBRARY_PATH), checked with SignedDocument.verify.
 */
public class CmsSigningTest
{
	static final String LIB = "smaoscki", PIN = "12345678";
	/** What a SHA-256 signature with attributes by a certificate of the token's CA verifies. */
	static final int VERIFIED = SignedDocument.VERIFIED_CERT_VALIDITY | SignedDocument.VERIFIED_SIGNATURE
			| SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_CT | SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_MD
			| SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_SC | SignedDocument.VERIFIED_SHA256
			| SignedDocument.VERIFIED_CERT_SHA256 | SignedDocument.VERIFIED_CERTIFICATE_CHAIN;
	private static final byte[] DATA = "text to sign".getBytes(StandardCharsets.UTF_8);

	// Static, so it lives for the whole test JVM: the JDK cannot initialise a PKCS#11 library
	// again once the last DigitalSignerCryptoki of its path has been finalized.
	private static DigitalSignerCryptoki signer;

	/** The token's CA (made with the token) for the chain check. */
	static void trustTokenCa() throws Exception
	{
		// ca.pem sits in the folder of the SOFTHSM2_CONF file. If that variable is unset, new
		// File(null) throws NullPointerException and login fails before any test runs.
		File ca = new File(new File(System.getenv("SOFTHSM2_CONF")).getParentFile(), "ca.pem");
		try (FileInputStream in = new FileInputStream(ca))
		{
			// Adding the CA to the process-wide CACertStore lets verifySignature walk from the
			// signer certificate up to a self-issued CA and set VERIFIED_CERTIFICATE_CHAIN.
			CACertStore.getInstance().addCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
	}

	@BeforeClass
	public static void login() throws Exception
	{
		// The CA goes in before signing, so every later verify sees it.
		trustTokenCa();
		signer = new DigitalSignerCryptoki(LIB);
		signer.openSession(0);
		signer.login(PIN);
	}

	@AfterClass
	public static void logout()
	{
		// Logout runs before the session is closed, the reverse of the login order.
		signer.logout();
		signer.closeSession();
	}

	@Test
	public void signsAttachedWithSha256Attributes() throws Exception
	{
		// The three flags are true, false, false here. signsDetached passes true, true, false, and
		// isDetached follows that second flag.
		SignedDocument doc = signer.sign(DATA, new SimpleCertificateSelector(true), true, false, false);
		assertFalse(doc.isDetached());
		assertArrayEquals(DATA, doc.getPlainText());
		assertNotNull(doc.getSignerInfo(0).getSigningTime());
		assertEquals(VERIFIED, doc.verify() & VERIFIED);
	}

	@Test
	public void signsWithSha1Attributes() throws Exception
	{
		// Worked example: the short sign overload is expected to give a SHA-1 digest and no
		// signingCertificateV2 attribute, so VERIFIED minus SIGNED_ATTRIBUTE_SC and SHA256
		// remains. VERIFIED_CERT_SHA256 stays, since it depends only on the certificate's own
		// signature algorithm.
		int sha1 = VERIFIED & ~(SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_SC | SignedDocument.VERIFIED_SHA256);
		SignedDocument doc = signer.sign(DATA, new SimpleCertificateSelector(true));
		assertArrayEquals(DATA, doc.getPlainText());
		assertNotNull(doc.getSignerInfo(0).getSigningTime());
		assertEquals(sha1, doc.verify() & VERIFIED);
	}

	@Test
	public void signsDetached() throws Exception
	{
		SignedDocument doc = signer.sign(DATA, new SimpleCertificateSelector(true), true, true, false);
		assertTrue(doc.isDetached());
		// The detached document carries no content, so the messageDigest check would have no
		// digest. ProviderHelper re-encapsulates DATA so the parsed copy verifies like an attached
		// one.
		ProviderHelper withContent = new ProviderHelper(doc);
		withContent.setContent(DATA);
		assertEquals(VERIFIED, SignedDocument.fromByteArray(withContent.buildSignedData()).verify() & VERIFIED);
	}

	@Test
	public void signsWithACertificateHolder() throws Exception
	{
		X509CertificateHolder holder = signer.getSigningCertificate(new QualifiedCertificateSelector());
		// Given a holder instead of a selector, signing must use exactly that certificate, which
		// the next assertion compares byte for byte.
		SignedDocument doc = signer.sign(DATA, holder, true, false, false, null);
		assertArrayEquals(holder.getEncoded(), doc.getSignerInfo(0).getSignerCertificate().getEncoded());
		int flags = doc.verify();
		assertEquals(VERIFIED, flags & VERIFIED);
		// VERIFIED does not include the qualified flag, so it is tested separately.
		assertTrue((flags & SignedDocument.VERIFIED_CERT_QUALIFIED) != 0);
	}

	@Test
	public void addsAParallelSigner() throws Exception
	{
		SignedDocument first = signer.sign(DATA, new SimpleCertificateSelector(true), true, false, false);
		// Signing the first document's bytes with the last flag true is expected to add a second
		// signer while keeping DATA as the content.
		SignedDocument both = signer.sign(first.toByteArray(), new QualifiedCertificateSelector(), true, false, true);
		assertEquals(2, both.getSignersCount());
		assertArrayEquals(DATA, both.getPlainText());
		// Each signer is verified by index, so a failure of either shows on its own.
		assertEquals(VERIFIED, both.verify(0, null) & VERIFIED);
		assertEquals(VERIFIED, both.verify(1, null) & VERIFIED);
	}

	@Test
	public void countersigns() throws Exception
	{
		SignedDocument doc = signer.sign(DATA, new SimpleCertificateSelector(true), true, false, false);
		X509CertificateHolder counterCert = signer.getSigningCertificate(new QualifiedCertificateSelector());
		SignedDocument countersigned = signer.countersign(doc, doc.getSignerInfo(0), counterCert, true, false, null);
		SignerInfo signerInfo = countersigned.getSignerInfo(0);
		assertEquals(1, signerInfo.getCounterSignaturesCount());
		SignerInfo counter = signerInfo.getCounterSignature(0);
		assertArrayEquals(counterCert.getEncoded(), counter.getSignerCertificate().getEncoded());
		// verifySignature grants the content-type flag to a countersignature, which has no content
		// type of its own to compare, so the full VERIFIED mask applies here too.
		assertEquals(VERIFIED, counter.verify() & VERIFIED);
		assertEquals(VERIFIED, countersigned.verify() & VERIFIED);
	}

	@Test
	public void givesTheSigningCertificate() throws Exception
	{
		X509CertificateHolder signature = signer.getSigningCertificate(new SimpleCertificateSelector(true));
		assertTrue(SimpleCertificateSelector.isForSignature(signature.getEncoded()));
		X509CertificateHolder qualified = signer.getSigningCertificate(new QualifiedCertificateSelector());
		assertTrue(QualifiedCertificateSelector.isQualified(qualified.getEncoded()));
		// This subject string is fixed by how the token's qualified certificate was made.
		assertEquals("C=IT,O=Security stand-in,CN=Stand-in qualified", qualified.getSubject().toString());
	}
}
