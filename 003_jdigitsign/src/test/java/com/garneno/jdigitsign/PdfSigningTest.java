/*
 * Builds a one-page PDF in memory, signs it with the shared token signer and reads the signatures
 * back with PDFSignatureVerifier, masking each verify result with CmsSigningTest's VERIFIED. Three
 * paths are covered: signPDF in one call, the two-step route of getBufferForSignature, an external
 * CMS and setSignature, and a copy with one changed byte. The tests expect load to return the
 * number of signatures already present: 0 before signing, 1 or 2 after.
 */
package com.garneno.jdigitsign;

import static org.junit.Assert.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cert.X509CertificateHolder;

/**
 * PDF signing and reading PDF signatures, on PDFs made here with OpenPDF, signed with the
 * SoftHSM token.
 */
public class PdfSigningTest
{
	private static final int VERIFIED = CmsSigningTest.VERIFIED;

	// Kept for the whole test JVM (see CmsSigningTest).
	private static DigitalSignerCryptoki signer;

	@BeforeClass
	public static void login() throws Exception
	{
		CmsSigningTest.trustTokenCa();
		signer = new DigitalSignerCryptoki(CmsSigningTest.LIB);
		signer.openSession(0);
		signer.login(CmsSigningTest.PIN);
	}

	@AfterClass
	public static void logout()
	{
		signer.logout();
		signer.closeSession();
	}

	/**
	 * Each call makes a fresh PDF, so tests never share signed bytes.
	 */
	private static byte[] pdf()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("A document to sign."));
		document.close();
		return out.toByteArray();
	}

	private static byte[] png() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black 40 by 20 image, passed as the picture of the second signature.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static byte[] signInvisible(byte[] pdf) throws Exception
	{
		PDFSignatureGenerator generator = new PDFSignatureGenerator();
		assertEquals(0, generator.load(pdf));
		generator.init(1, 0, 0, 0, 0, "signer@example.org", "Approval", "Signer", "Rome", "first",
				PDFSignatureGenerator.SUBFILTER_PKCS_DETACHED, null);
		// attachedTimestamp = true, no TSA
		return generator.signPDF(signer, new SimpleCertificateSelector(true), true, true, null);
	}

	@Test
	public void signsInvisibleThenVisibleWithImage() throws Exception
	{
		byte[] once = signInvisible(pdf());

		PDFSignatureGenerator generator = new PDFSignatureGenerator();
		// The second signature is added over the already signed bytes, so load must find the
		// first.
		assertEquals(1, generator.load(new ByteArrayInputStream(once)));
		generator.init(5, 50, 50, 200, 60, "signer@example.org", "Seal", "Signer", "Rome", "second",
				PDFSignatureGenerator.SUBFILTER_ETSI_CADES, png());
		X509CertificateHolder qualified = signer.getSigningCertificate(new QualifiedCertificateSelector());
		// Here the certificate is given as a holder rather than a selector.
		byte[] twice = generator.signPDF(signer, qualified, true, false, null);

		PDFSignatureVerifier verifier = new PDFSignatureVerifier();
		assertEquals(2, verifier.load(twice));
		for (int i = 0; i < 2; i++)
		{
			// Both signatures must still verify after the second has been added.
			assertEquals(VERIFIED, verifier.getSignature(i).verify() & VERIFIED);
		}
		// approval signatures, not certifications, each for the Adobe.PPKLite handler
		PdfReader reader = new PdfReader(twice);
		assertNull(reader.getCatalog().get(PdfName.PERMS));
		AcroFields fields = reader.getAcroFields();
		for (String name : fields.getSignatureNames())
		{
			assertEquals(PdfName.ADOBE_PPKLITE, fields.getSignatureDictionary(name).get(PdfName.FILTER));
		}
	}

	@Test
	public void signsVisibleInTwoSteps() throws Exception
	{
		PDFSignatureGenerator generator = new PDFSignatureGenerator();
		generator.load(pdf());
		// 842 points is the height of the default A4 page of a new Document.
		assertEquals(842, (int) generator.getPageSize(1).getHeight());
		generator.init(1, 50, 700, 200, 60, "signer@example.org", "Approval", "Signer", "Rome", "visible",
				PDFSignatureGenerator.SUBFILTER_PKCS_DETACHED, null);
		// A detached CMS is made (second flag true), since the PDF keeps the signed bytes itself
		// and only the signature is put back.
		SignedDocument cms = signer.sign(generator.getBufferForSignature(), new SimpleCertificateSelector(true), true, true, false);
		// The CMS covers the buffer this same generator returned, so setSignature must follow
		// getBufferForSignature on it.
		generator.setSignature(cms.toByteArray());

		PDFSignatureVerifier verifier = new PDFSignatureVerifier();
		verifier.load(generator.getSignedPDF());
		assertEquals(1, verifier.getNumberOfSignatures());
		assertEquals(VERIFIED, verifier.getSignature(0).verify() & VERIFIED);
	}

	@Test
	public void readsSignaturesAndSeesAChangedByte() throws Exception
	{
		byte[] signed = signInvisible(pdf());
		PDFSignatureVerifier verifier = new PDFSignatureVerifier();
		assertEquals(1, verifier.load(signed));
		// The sub-filter comes back as a PDF name, hence the leading slash.
		assertEquals("/" + PDFSignatureGenerator.SUBFILTER_PKCS_DETACHED, verifier.getSubFilter(0));
		SignedDocument signature = verifier.getSignature(0);
		assertArrayEquals(signer.getSigningCertificate(new SimpleCertificateSelector(true)).getEncoded(),
				signature.getSignerInfo(0).getSignerCertificate().getEncoded());
		assertEquals(VERIFIED, signature.verify() & VERIFIED);

		// a byte of the header comment, inside the signed range
		signed[10] ^= 1;
		// Flipping the lowest bit changes the signed content, so the recomputed digest no longer
		// equals the messageDigest attribute.
		verifier.load(signed);
		int flags = verifier.getSignature(0).verify();
		// Only the MD flag is checked. The signature over the signed attributes does not cover the
		// content bytes directly, so other flags may still be set.
		assertEquals(0, flags & SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_MD);
	}
}
