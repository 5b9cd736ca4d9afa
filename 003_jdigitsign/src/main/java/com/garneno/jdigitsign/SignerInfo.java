package com.garneno.jdigitsign;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.x509.X509Store;

/**
 * Represents the information for a single signer in a signed-data.
 *
 */
public class SignerInfo {
	/**
	 * The parent document is kept so that this signer, and any counter-signatures derived from it,
	 * can resolve certificates from the document's own store.
	 */
	private SignedDocument document;
	private SignerInformation signerInformation;
	
	private SignerInfo() {}
	
	SignerInfo(SignedDocument document, SignerInformation signerInformation) {
		this.document = document;
		this.signerInformation = signerInformation;
	}
	
	/**
	 * Gets the underlying SignerInformation.
	 * 
	 * @return
	 */
	final SignerInformation getSignerInformation() {
		return signerInformation;
	}
	
	/**
	 * Returns the number of counter signatures for this signer.
	 *  
	 * @return
	 */
	public int getCounterSignaturesCount() {
		return signerInformation.getCounterSignatures().size();
	}
	
	/**
	 * Gets the Nth counter signature for this signer.
	 * 
	 * @param n The n-th counter signature. The first counter signature is the number zero (0).
	 * @return
	 */
	public SignerInfo getCounterSignature(int n) {
		SignerInformationStore signerStore = signerInformation.getCounterSignatures();
		Object[] signers = signerStore.getSigners().toArray();

		// Counter-signatures share the parent document, so their certificates are also looked up
		// in the top-level CMS store.
		return new SignerInfo(document, (SignerInformation)signers[n]);
	}
	
	/**
	 * Returns the certificate for this signer.
	 * 
	 * @return
	 * @throws DigitalSignatureException
	 */
	public X509Certificate getSignerCertificate() throws DigitalSignatureException {
		X509Certificate result; 

		try {
			result = ProviderHelper.findSignerCertificate(signerInformation, 
					document.getCertificateStore());
		} catch (Exception e) {
			// Every lookup failure is reported as code 135266471.
			throw new DigitalSignatureException(135266471L, 
					e.getMessage());
		}

		return result;
	}
	
	/**
	 * Verifies the signature of this signer without a reference time.
	 * 
	 * @return
	 * @throws DigitalSignatureException
	 */
	public int verify() throws DigitalSignatureException {
		return verify(null);
	}
	
	/**
	 * Verifies the signature of this signer.
	 * 
	 * @param reference The reference time used for the verification.
	 * @return
	 * @throws DigitalSignatureException
	 */
	public int verify(Date reference) throws DigitalSignatureException {
		try {
			X509Store xs = (X509Store)document.getCmsSignedData().getCertificates("Collection", ProviderHelper.getProvider());
			return ProviderHelper.verifySignature(signerInformation, xs, reference);
		} catch (Exception e) {
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_VERIFY, 
					e.getMessage());
		} 
	}
	
	/**
	 * Gets the time when this signature was created. This date is determined by the <code>signingTime</code> 
	 * signed attributes. If this attribute is not present, this method returns <code>null</code>.
	 * 
	 * @return The signing time for this signer or null if it is not specified.
	 */
	public Date getSigningTime() {
		Date result = null;
		
		try {
			AttributeTable at = signerInformation.getSignedAttributes();
			Attribute attr = at.get(CMSAttributes.signingTime);

			// UTCTime and GeneralizedTime values are read. A missing attribute or a missing
			// signed-attribute table end up in the catch block and return null.
			Time signingTime = Time.getInstance(attr.getAttrValues().getObjectAt(0));
			result = signingTime.getDate();

		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
