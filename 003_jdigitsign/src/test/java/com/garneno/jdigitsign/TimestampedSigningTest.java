/*
 * Signs through a PKCS#11 session with DigitalSignerCryptoki, opened and logged in once for the
 * class, and checks that passing a TSAClient places a timestamp token in the signer's unsigned
 * attributes. This is checked for plain signing, countersigning and PDF signing. assertTimeStamped
 * is the shared check. Teardown logs out and closes the session before stopping the TSA server.
 */
package com.garneno.jdigitsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.tsp.TimeStampToken;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import standin.TimeStampServer;

/** The TSA option of sign, countersign and signPDF, with the SoftHSM token and the TSA stand-in. */
public class TimestampedSigningTest {
	private static final byte[] TEXT = "some text to sign".getBytes();
	private static TimeStampServer tsa;
	/**
	 * One session serves all three tests, so they must not log out or close it themselves.
	 */
	private static DigitalSignerCryptoki signer;

	@BeforeClass
	public static void start() throws Exception {
		tsa = new TimeStampServer(0);
		signer = new DigitalSignerCryptoki("smaoscki");
		signer.openSession(0);
		// Signing calls need this login, so it must come after openSession.
		signer.login("12345678");
	}

	@AfterClass
	public static void stop() {
		// The reverse of start: logout comes before closeSession.
		signer.logout();
		signer.closeSession();
		tsa.close();
	}

	/** The signer's unsigned attributes hold a token of the TSA over the SHA-256 of its signature. */
	private static void assertTimeStamped(SignerInformation si) throws Exception {
		// get returns null if the signer carries no token, which makes the next line fail the
		// test.
		Attribute attr = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		// The attribute's first value is itself a CMS SignedData, parsed here as the token.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(attr.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
		// The imprint covers the signature bytes, not the signed content.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(si.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
	}

	@Test
	public void sign() throws Exception {
		// The TSAClient is the last argument; the timestamp lands on the document's single signer.
		SignedDocument doc = signer.sign(TEXT, new SimpleCertificateSelector(true), true, false, false, new TSAClient(tsa.getUrl()));
		assertTrue((doc.verify() & SignedDocument.VERIFIED_SIGNATURE) != 0);
		assertTimeStamped(doc.getSignerInfo(0).getSignerInformation());
	}

	@Test
	public void countersign() throws Exception {
		// The first signature is made with null for the TSA, so only the countersignature should
		// carry a token.
		SignedDocument doc = signer.sign(TEXT, new SimpleCertificateSelector(true), true, false, false, null);
		doc = signer.countersign(doc, doc.getSignerInfo(0), new SimpleCertificateSelector(true), true, false, new TSAClient(tsa.getUrl()));
		assertEquals(1, doc.getSignerInfo(0).getCounterSignaturesCount());
		// The token is read from the countersignature, reached through signer 0.
		assertTimeStamped(doc.getSignerInfo(0).getCounterSignature(0).getSignerInformation());
	}

	@Test
	public void signPdf() throws Exception {
		// Builds a one-paragraph PDF in memory as input for PDFSignatureGenerator.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document d = new Document();
		PdfWriter.getInstance(d, pdf);
		d.open();
		d.add(new Paragraph("some text to sign"));
		d.close();

		PDFSignatureGenerator generator = new PDFSignatureGenerator();
		generator.load(pdf.toByteArray());
		generator.init(1, 0, 0, 0, 0, "contact", "reason", "signer", "location", "Signature1",
				PDFSignatureGenerator.SUBFILTER_PKCS_DETACHED, null);
		// As with sign, the TSAClient is the last argument.
		byte[] signed = generator.signPDF(signer, new SimpleCertificateSelector(true), false, true, new TSAClient(tsa.getUrl()));

		PDFSignatureVerifier verifier = new PDFSignatureVerifier();
		// load returns the number of signatures found; exactly one is expected.
		assertEquals(1, verifier.load(signed));
		assertTimeStamped(verifier.getSignature(0).getSignerInfo(0).getSignerInformation());
	}
}
