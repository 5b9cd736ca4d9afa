package com.garneno.jdigitsign;

import com.pdf.text.Font;
import com.pdf.text.FontFamily;
import com.pdf.text.Rectangle;
import com.pdf.text.DocumentException;
import com.pdf.text.PdfStreamUtil;
import com.pdf.text.pdf.AcroFields;
import com.pdf.text.pdf.PdfDate;
import com.pdf.text.pdf.PdfDictionary;
import com.pdf.text.pdf.PdfName;
import com.pdf.text.pdf.PdfReader;
import com.pdf.text.pdf.PdfSignature;
import com.pdf.text.pdf.PdfSignatureAppearance;
import com.pdf.text.pdf.PdfStamper;
import com.pdf.text.pdf.PdfString;
import com.pdf.text.pdf.RenderingMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.spongycastle.cert.X509CertificateHolder;

/**
 * Prepares a PDF for an external signature in three steps: init reserves the signature slot and
 * captures the bytes to sign, getBufferForSignature hands those bytes out, and setSignature fills
 * the slot and finishes the output. One instance handles one signing pass, because the buffers are
 * never cleared.
 */
public class PDFSignatureGenerator {
	public static String SUBFILTER_PKCS_DETACHED = "adbe.pkcs7.detached";
	public static String SUBFILTER_ETSI_CADES = "ETSI.CAdES.detached";

	private PdfReader reader;
	private PdfStamper stamper;
	private PdfSignatureAppearance appearance;
	/**
	 * Holds the final PDF. It stays empty until setSignature has closed the appearance.
	 */
	private ByteArrayOutputStream signedOutput = new ByteArrayOutputStream();
	/**
	 * Holds the bytes that init read from the appearance's raw stream. A second init on the same
	 * instance would append to them rather than replace them.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Sets the PDF byte array to be signed. This method must be called before any of {@link #init(int, float, float, float, float, String, String, String, String, String, String, byte[])}
	 * or {@link #init(int, float, float, float, float, Font, String, String, String, String, String, String, byte[])} are invoked.
	 *
	 * @param pdf A byte array containing the PDF file contents.
	 * @return The number of signatures already applied to the PDF file.
	 * @throws IOException
	 */
	public int load(byte[] pdf) throws IOException {
		// This replaces any earlier reader, so load must come before init, and a new load after
		// init leaves the stamper tied to the old reader.
		reader = new PdfReader(pdf);
		AcroFields form = reader.getAcroFields();
		// The count covers only the signature fields that already exist. Zero means the document
		// has not been signed yet.
		return form.getSignatureNames().size();
	}

	/**
	 * Returns the page size from the loaded document, so load must run first. The page number is
	 * passed through as given and is not clamped the way init clamps it.
	 */
	public Rectangle getPageSize(int page) {
		return reader.getPageSize(page);
	}

	/**
	 * Sets the PDF stream to be signed. This method must be called before any of {@link #init(int, float, float, float, float, String, String, String, String, String, String, byte[])}
	 * or {@link #init(int, float, float, float, float, Font, String, String, String, String, String, String, byte[])} are invoked.
	 *
	 * @param inputPdf Stream containing the PDF file contents.
	 * @return The number of signatures already applied to the PDF file.
	 * @throws IOException
	 */
	public int load(InputStream inputPdf) throws IOException {
		reader = new PdfReader(inputPdf);
		AcroFields form = reader.getAcroFields();
		return form.getSignatureNames().size();
	}

	/**
	 * Prepares a PDF for signing. A call to one of the {@link #load(byte[])}
	 * or {@link #load(InputStream)} methods must be made before this one.
	 * 
	 * @param page
	 *            A page where a visible field should be added to the PDF. This
	 *            field can be invisible that is with size 0 by 0. If this
	 *            value is < 1 or greater than the number of pages then the
	 *            field is associated with the last page.
	 * @param x
	 *            The lower left x for the visible field. Visible fields are
	 *            zones where you can choose to show some information when the
	 *            document is open at the PDF viewer.
	 * @param y
	 *            The lower left y for the visible field.
	 * @param width
	 *            The width for the visible field. If this value is zero (for
	 *            x, y, width and height) the field is invisible.
	 * @param height
	 *            The height for the visible field.
	 * @param contact
	 *            Contact information associated to the signature, such as email
	 *            address or country.
	 * @param reason
	 *            The signing reason.
	 * @param signerName
	 *            The name of the signer.
	 * @param location
	 *            The location where the document is going to be signed (usually
	 *            a city) or the signing device.
	 * @param signatureFieldName
	 *            A name for the signature field.
	 * @param subFilter A string that describes the type of signature for the PDF. See {@link #SUBFILTER_PKCS_DETACHED} and 
	 * {@link #SUBFILTER_ETSI_CADES}.
	 * @param image
	 *            A byte array with image file content which might be used as a
	 *            seal for the visible signature. If this value is null then no
	 *            image is included and a default text (the same as other PDF
	 *            viewers show themselves) is shown instead. Supported input
	 *            formats are jpeg, png and gif. The image is scaled to fit the
	 *            width and height parameters thus having it the same aspect if
	 *            needed.
	 * @throws DigitalSignatureException
	 * 
	 */
	public void init(int page, float x, float y, float width, float height,
			String contact, String reason, String signerName, String location, String signatureFieldName,
			String subFilter, byte[] image) throws DigitalSignatureException {
		// Uses a default font of Helvetica at size 6 with style 1 for the visible signature text.
		init(page, x, y, width, height,
				new Font(FontFamily.HELVETICA, 6, 1),
				contact, reason, signerName, location, signatureFieldName, subFilter, image);
	}

	/**
	 * Prepares a PDF for signing. A call to one of the {@link #load(byte[])}
	 * or {@link #load(InputStream)} methods must be made before this one.
	 * 
	 * @param page
	 *            A page where a visible field should be added to the PDF. This
	 *            field can be invisible that is with size 0 by 0. If this
	 *            value is < 1 or greater than the number of pages then the
	 *            field is associated with the last page.
	 * @param x
	 *            The lower left x for the visible field. Visible fields are
	 *            zones where you can choose to show some information when the
	 *            document is open at the PDF viewer.
	 * @param y
	 *            The lower left y for the visible field.
	 * @param width
	 *            The width for the visible field. If this value is zero (for
	 *            x, y, width and height) the field is invisible.
	 * @param height
	 *            The height for the visible field.
	 * @param font
	 *            The font properties to be used in the visible signature.
	 * @param contact
	 *            Contact information associated to the signature, such as email
	 *            address or country.
	 * @param reason
	 *            The signing reason.
	 * @param signerName
	 *            The name of the signer.
	 * @param location
	 *            The location where the document is going to be signed (usually
	 *            a city) or the signing device.
	 * @param signatureFieldName
	 *            A name for the signature field.
	 * @param subFilter A string that describes the type of signature for the PDF. See {@link #SUBFILTER_PKCS_DETACHED} and 
	 * {@link #SUBFILTER_ETSI_CADES}.
	 * @param image
	 *            A byte array with image file content which might be used as a
	 *            seal for the visible signature. If this value is null then no
	 *            image is included and a default text (the same as other PDF
	 *            viewers show themselves) is shown instead. Supported input
	 *            formats are jpeg, png and gif. The image is scaled to fit the
	 *            width and height parameters thus having it the same aspect if
	 *            needed.
	 * @throws DigitalSignatureException
	 * 
	 */
	public void init(int page, float x, float y, float width, float height, Font font,
			String contact, String reason, String signerName, String location, String signatureFieldName,
			String subFilter, byte[] image) throws DigitalSignatureException {

		try {
			// The last argument true makes this an append-mode save, so earlier signatures keep
			// their original bytes and stay valid. The '\0' argument keeps the file's existing PDF
			// version.
			this.stamper = PdfStamper.createSignature(reader, signedOutput,
					new Character('\0'), null, true);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new DigitalSignatureException(
					DigitalSignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new DigitalSignatureException(
					DigitalSignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
		}
		this.appearance = this.stamper.getSignatureAppearance();

		// The same sign time goes into both the appearance and the signature dictionary through
		// getSignDate, so the two always agree.
		appearance.setSignDate(Calendar.getInstance());

		if (reason != null)
			appearance.setReason(reason);
		if (location != null)
			appearance.setLocation(location);

		// Not certified.
		appearance.setCertificationLevel(0);

		// The field becomes visible only when width and height are both nonzero. The x and y
		// values play no part in this check, so a zero width or height gives an invisible
		// signature at any position. A page number outside 1 to the page count is moved to the
		// last page.
		if (width * height != 0) {
			if (page <= 0)
				page = reader.getNumberOfPages();
			else if (page > reader.getNumberOfPages())
				page = reader.getNumberOfPages();
			appearance.setVisibleSignature(new Rectangle(x, y, x + width, y
					+ height), page, signatureFieldName);
		}

		// The PDF is still signed when this condition fails. The signature just has no widget on
		// any page.
		appearance.setAcro6Layers(true);

		if (contact != null)
			appearance.setContact(contact);
		
		appearance.setLayer2Font(font);
		// DESCRIPTION mode renders only the text from reason, location and date. The image set
		// below is placed as the field's background image.
		appearance.setRenderingMode(RenderingMode.DESCRIPTION);
		if (image != null)
			try {
				// Any failure to decode the image stops init here, before preClose. The stamper
				// then stays open and nothing is written to signedOutput.
				appearance.setImage(PdfStreamUtil.fromBytes(image)); 
			} catch (Exception e) {
				e.printStackTrace();
				throw new DigitalSignatureException(
						DigitalSignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
			}

		// Creates the first level signature dictionary(the root of signature
		// info dictionary tree)
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName(subFilter));
		// The /M date is copied from the appearance so that it matches the sign date set above.
		dic.setDate(new PdfDate(appearance.getSignDate()));
		if (signerName != null)
			dic.setName(signerName);		
		if (appearance.getReason() != null)
			dic.setReason(appearance.getReason());
		if (appearance.getLocation() != null)
			dic.setLocation(appearance.getLocation());
		appearance.setCryptoDictionary(dic);

		// Reserves space in the document for the signature contents.
		// The signature size is not known yet, so the reserved space
		// should be surely larger than the signature size.
		HashMap exc = new HashMap();
		// The value 18002 is the byte length reserved for /Contents in the file. It covers 9000
		// signature bytes written as hex, which is 18000 characters, plus the two angle brackets.
		// setSignature relies on this exact size.
		exc.put(PdfName.CONTENTS, new Integer(18002));

		try {
			// preClose writes the entire file with a placeholder and fixes the ByteRange. After
			// this point the document structure cannot change, and only /Contents can still be
			// filled.
			appearance.preClose(exc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DigitalSignatureException(
					DigitalSignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
		}

		// Gets the buffer that has the intermediate-PDF to be signed
		InputStream bufferInput;
		try {
			// The raw stream yields the bytes that ByteRange covers, which is the whole file
			// except the /Contents placeholder. These are the bytes the external signer must sign.
			bufferInput = appearance.getRawStream();
			byte[] buff = new byte[4096];
			int bytesRead = 0;
			// A read that returns 0 ends the loop just as -1 does.
			while ((bytesRead = bufferInput.read(buff, 0, 4096)) > 0)
				buffer.write(buff, 0, bytesRead);
			bufferInput.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new DigitalSignatureException(
					DigitalSignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Gets the buffer (byte array with an intermediate-PDF) to
	 * be signed.
	 * 
	 * @return A byte array to be signed. 
	 */
	public byte[] getBufferForSignature() {
		return buffer.toByteArray();
	}

	/**
	 * Sets a signature to the prepared PDF.
	 * 
	 * @param signature The signatured to be set.
	 * @throws DigitalSignatureException
	 */
	public void setSignature(byte[] signature) throws DigitalSignatureException {
		// Builds the update dictionary that replaces the /Contents placeholder reserved in init.
		PdfDictionary dic2 = new PdfDictionary();

		int length = 9000;
		byte[] signatureWrapper = new byte[length];
		// The signature is zero-padded to exactly 9000 bytes so that its hex form fills the
		// 18002-byte slot. A signature longer than 9000 bytes makes arraycopy throw
		// IndexOutOfBoundsException. A null signature makes it throw NullPointerException.
		System.arraycopy(signature, 0, signatureWrapper, 0, signature.length);

		dic2.put(PdfName.CONTENTS, new PdfString(signatureWrapper)
				.setHexWriting(true));

		try {
			// close writes the final PDF to signedOutput. It can be called only once per init.
			appearance.close(dic2);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DigitalSignatureException(
					DigitalSignatureException.ERROR_PDF_SIGNATURE_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Gets the signed PDF after the call to {@link #init(int, float, float, float, float, String, String, String, String, String, String, byte[])}
	 * or {@link #init(int, float, float, float, float, Font, String, String, String, String, String, String, byte[])} is made.
	 *
	 * @return A signed PDF as byte array.
	 */
	public byte[] getSignedPDF() {
		// Returns an empty array until setSignature has succeeded.
		return signedOutput.toByteArray();
	}

	/**
	 * Signs the given PDF.
	 * 
	 * @param signer A PKCS #11 compatible signer. 
	 * @param xmlCertificate Whether the contained certificate should be put in the resulting signature as XML or not.
	 * @param attachedTimestamp Whether the timestamp should be attached (as opposite to detached) or not.
	 * @param tsaClient A TSA client for an external service that provides the timestamp. 
	 * @return The signed PDF as byte[].
	 * @throws DigitalSignatureException
	 * @throws IOException
	 */
	public byte[] signPDF(DigitalSigner signer, CertificateSelector filter, boolean xmlCertificate, boolean attachedTimestamp, 
			TSAClient tsaClient) throws DigitalSignatureException, IOException {    
		SignedDocument sd;
		// The fourth argument, true, is the same in both signPDF overloads. Its meaning lies in
		// DigitalSigner.sign.
		// The byte range is never a CMS (fifth argument); the timestamp is attached whenever a
		// TSA client is given.
		sd = signer.sign(getBufferForSignature(), filter, xmlCertificate, true, 
				false, tsaClient);
		// The CMS blob is embedded as produced. Its DER length must stay within 9000 bytes,
		// timestamp included.
		setSignature(sd.toByteArray());
		return signedOutput.toByteArray();
	}

	/**
	 * Signs the given PDF.
	 * 
	 * @param signer A PKCS #11 compatible signer. 
	 * @param xmlCertificate Whether the contained certificate should be put in the resulting signature as XML or not.
	 * @param attachedTimestamp Whether the timestamp should be attached (as opposite to detached) or not.
	 * @param tsaClient A TSA client for an external service that provides the timestamp. 
	 * @return The signed PDF as byte[].
	 * @throws DigitalSignatureException
	 * @throws IOException
	 */
	public byte[] signPDF(DigitalSigner signer, X509CertificateHolder selectedCertificate,
			boolean xmlCertificate, boolean attachedTimestamp, 
			TSAClient tsaClient) throws DigitalSignatureException, IOException {
		SignedDocument sd;
		sd = signer.sign(getBufferForSignature(), selectedCertificate, xmlCertificate, true, 
				false, tsaClient);
		setSignature(sd.toByteArray());
		return signedOutput.toByteArray();
	}
}
