/*
 * Parses a PDF once and reads back the CMS signatures held in its signature fields. load keeps the
 * raw bytes, the form fields and the list of signature names; it must run before any other method.
 * getSubFilter and getSignature pick a signature by its position in that list. getSignature uses
 * the raw bytes to rebuild exactly what was signed.
 */
package com.garneno.jdigitsign;

import com.pdf.text.pdf.AcroFields;
import com.pdf.text.pdf.PdfArray;
import com.pdf.text.pdf.PdfDictionary;
import com.pdf.text.pdf.PdfName;
import com.pdf.text.pdf.PdfReader;
import com.pdf.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PDFSignatureVerifier {
	private PdfReader reader;
	private AcroFields document;
	private ArrayList signatureNames;
	private byte[] pdfBytes;

	public int load(byte[] pdf) throws IOException {
		pdfBytes = pdf;
		reader = new PdfReader(pdf);
		document = reader.getAcroFields();
		signatureNames = document.getSignatureNames();
		return signatureNames.size();
	}
	
	public int getNumberOfSignatures() {
		return signatureNames.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when index is outside 0 to getNumberOfSignatures() - 1.
	 */
	public String getSubFilter(int index) {
		String sigName = (String) signatureNames.get(index);
		PdfDictionary v = document.getSignatureDictionary(sigName);
		PdfName sm = (PdfName) v.get(PdfName.SUBFILTER);
		return sm.toString();
	}
	
	public SignedDocument getSignature(int index) throws DigitalSignatureException {
		SignedDocument document;
		String sigName = (String) signatureNames.get(index);
		PdfDictionary v = this.document.getSignatureDictionary(sigName);
		PdfString contents = (PdfString) v.get(PdfName.CONTENTS);
		PdfArray rg = (PdfArray) v.get(PdfName.BYTERANGE);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		if (contents == null || rg == null || rg.size() != 4)
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS);
		for (int i = 0; i < 4; i++) {
			if (rg.getAsNumber(i) == null)
				throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS);
		}

		// PdfArray 'rg' is the PDF-signature "ByteRange" array.
		int start1 = rg.getAsNumber(0).intValue();
		int len1 = rg.getAsNumber(1).intValue();
		int start2 = rg.getAsNumber(2).intValue();
		int len2 = rg.getAsNumber(3).intValue();
		// Requires the first segment to start at byte 0 and the second to start no earlier than
		// the first ends and to fit inside the file. The last test is written as a subtraction so
		// that start2 + len2 cannot overflow. Example: a 19504-byte file with ByteRange [0, 1000,
		// 19004, 500] passes.
		if (start1 != 0 || len1 < 0 || start2 < len1 || len2 < 0
				|| start2 > this.pdfBytes.length
				|| len2 > this.pdfBytes.length - start2)
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS);

		// Joining the two segments drops the Contents gap between them, leaving the bytes the
		// signature covers.
		bo.write(this.pdfBytes, 0, len1);
		bo.write(this.pdfBytes, start2, len2);

		// Contents is parsed as CMS. ProviderHelper is then given the rebuilt bytes as content,
		// and the output of buildSignedData is parsed again to form the returned document.
		document = SignedDocument.fromByteArray(contents.getOriginalBytes());
		ProviderHelper helper = new ProviderHelper(document);
		helper.setContent(bo.toByteArray());
		document = SignedDocument.fromByteArray(helper.buildSignedData());
		
		return document;
	}
}
