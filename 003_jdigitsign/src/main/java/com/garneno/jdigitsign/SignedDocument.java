package com.garneno.jdigitsign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.x509.NoSuchStoreException;
import org.spongycastle.x509.X509CertStoreSelector;
import org.spongycastle.x509.X509Store;

/**
 * A class that represents the resulting PKCS #7 from a signature process over any kind
 * of data. The document represented by this class is always exported in binary form
 * (never PEM).
 *  
 */
public class SignedDocument {

	/**
	 * Flag for the verification callback. Indicates that the certificate now verifies. 
	 */
	public static final int VERIFIED_CERT_VALIDITY = 0x00000001;

	/**
	 * Flag for the verification callback. Indicates that signed attributes contains 
	 * Content-Type.
	 */
	public static final int VERIFIED_SIGNED_ATTRIBUTE_CT = 0x00000002;
	
	/**
	 * Flag for the verification callback related to the CRL check.
	 */
	public static final int VERIFIED_CRL = 0x00000004;

	/**
	 * Flag for the verification callback. Indicates that the signature status now 
	 * verifies.
	 */
	
	public static final int VERIFIED_SIGNATURE = 0x00000008;
	/**
	 * Flag for the verification callback. Indicates that the certificate chain now 
	 * verifies.
	 */
	public static final int VERIFIED_CERTIFICATE_CHAIN = 0x00000010;
	
	/**
	 * Flag related to the SHA-256 algorithm.
	 */
	public static final int VERIFIED_SHA256 = 0x00000020;
	/**
	 * Flag indicating that the certificate met the Qualified prerequisites.
	 */
	public static final int VERIFIED_CERT_QUALIFIED = 0x00000040;
	
	/**
	 * Flag indicating whether a CRL has been loaded or not. If this flag is set, the certificate has been
	 * verified with a revocation list.
	 */
	public static final int VERIFIED_CRL_LOADED = 0x00000080;
	
	/**
	 * Flag indicating whether the certificate used to sign is revoked or not.
	 */
	public static final int VERIFIED_CRL_REVOKED = 0x00000100;
	
	/**
	 * Flag indicating whether the certificate used to sign is suspended or not.
	 */
	public static final int VERIFIED_CRL_SUSPENDED = 0x00000200;
	
	/**
	 * Flag indicating that the Message-Digest signed attribute check has succeeded..
	 */
	public static final int VERIFIED_SIGNED_ATTRIBUTE_MD = 0x00000400;
	
	/**
	 * Flag indicating that the Signing-Certificate signed attribute check has succeeded.
	 */
	public static final int VERIFIED_SIGNED_ATTRIBUTE_SC = 0x00000800;
	
	/**
	 * Flag indicating that the certificate from the signature was signed with SHA-256.
	 */
	public static final int VERIFIED_CERT_SHA256 = 0x00001000;
	
	/**
	 * The status of a certificate that is not revoked, suspended or anything.
	 */
	public static final int REVOCATION_STATUS_GOOD = 0x00;
	
	/**
	 * The status of a certificate that is revoked.
	 */
	public static final int REVOCATION_STATUS_REVOKED = 0x01;

	/**
	 * The status of a certificate that is suspended.
	 */
	public static final int REVOCATION_STATUS_SUSPENDED = 0x02;
	
	/**
	 * The status of a certificate for which there is no information about.
	 */
	public static final int REVOCATION_STATUS_UNKNOWN = 0x03;
	
	private CMSSignedData cms;
	
	/**
	 * Parses a PKCS #7 represented by a sequence of bytes. The sequence
	 * is assumed to be in a binary DER-encoded form, PEM encoding is also
	 * accepted. 
	 * 
	 * @param data The binary data to parse.
	 * @return A valid signed document.
	 * @throws DigitalSignatureException.
	 */
	public static SignedDocument fromByteArray(byte[] data) throws DigitalSignatureException {
		// Accepts DER, PEM, or bare Base64 input. Every failure, including empty input that throws
		// from data[0], becomes ERROR_INVALID_CMS.
		try {
			// If the first byte is not ASN.1 SEQUENCE (0x30, decimal 48) assume the
			// data is in PEM format an try to convert it to DER format.
			if(data[0] != 0x30) {
				// If PEM parsing fails for any reason, the input is decoded as plain Base64
				// instead.
				try {
					PEMReader r = new PEMReader(new StringReader(new String(data)));
					PemObject o = r.readPemObject();
					data = o.getContent();
					r.close();
				} catch(Exception f) {
					data = Base64.decode(data);
				}
			}

			return fromCms(new CMSSignedData(data));
		} catch (Exception e) {
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS);
		}		
	}
	
	/**
	 * Gets a signed-document from an InputStream. The stream should be positioned at the
	 * beginning of the signed-data content.
	 * 
	 * @param data The data stream to construct the signed-document from.
	 * @return A valid signed document.
	 * @throws DigitalSignatureException
	 */
	public static SignedDocument fromInputStream(InputStream data) throws DigitalSignatureException {
		try {
			return fromCms(new CMSSignedData(data));
		} catch (Exception e) {
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS);
		} 
	}
	
	static SignedDocument fromCms(CMSSignedData cms) {
		SignedDocument sd = new SignedDocument();
		sd.cms = cms;
		return sd;
	}
	
	/**
	 * Instances come only from the factory methods, which guarantees that cms is never null.
	 */
	private SignedDocument() {}
	
	/**
	 * Gets the count of signers for this signed-document.
	 * 
	 * @return 
	 */
	public int getSignersCount() {
		return cms.getSignerInfos().size();
	}
	
	/**
	 * Gets the certificates contained in the PKCS #7 wrapped in a Vector<X509Certificate>.
	 * 
	 * @return a Vector<X509Certificate> containing the certificates in the PKCS #7.
	 * @throws DigitalSignatureException
	 * @throws CertificateException
	 */
	public Vector getCertificates() throws DigitalSignatureException, CertificateException {
		Vector result = new Vector();
		X509CertStoreSelector xcss = new X509CertStoreSelector();
		X509Store certs;
		
		try {
			// Certificates are read through ProviderHelper's provider. Any store error is reported
			// as ERROR_VERIFY.
			certs = (X509Store) cms.getCertificates("Collection", ProviderHelper.getProvider());
		} catch (Exception e) {
			e.printStackTrace();
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_VERIFY, 
					e.getMessage());
		}
		Collection coll = certs.getMatches(xcss);
		for(Object obj: coll) {
			X509CertificateObject	c = (X509CertificateObject)obj;
			
			ByteArrayInputStream in = new ByteArrayInputStream(c.getEncoded());
			// Each certificate is re-encoded and parsed by the platform X.509 factory, so callers
			// receive JDK certificate objects rather than provider objects.
			X509Certificate cert = (X509Certificate) 
			CertificateFactory.getInstance("X.509").generateCertificate(in);

			result.add(cert);
		}
		return result;
	}

	final X509Store getCertificateStore() throws CMSException, NoSuchStoreException {
		return (X509Store) cms.getCertificates("Collection", ProviderHelper.getProvider());
	}
	
	/**
	 * Returns the plain text content of an opaque signature, that is, a 
	 * signature format compliant with RFC 2315. If the signature is in 
	 * detached signature format, then the content of this method is undefined.
	 * 
	 * @return
	 */
	public byte[] getPlainText() {
		ContentInfo ci = cms.getContentInfo();
		// A detached signature has no encapsulated content. The cast or getOctets will then fail
		// at runtime.
		SignedData sd = SignedData.getInstance(ci.getContent());
		ContentInfo ci2 = sd.getEncapContentInfo();
		ASN1OctetString aos2 = (ASN1OctetString) ci2.getContent();

		return aos2.getOctets();
	}
	
	/**
	 * Returns the current signed document as an array of bytes. This is represented in a
	 * binary DER-encoded format, as specified in the RFC 2315. 
	 * 
	 * @return The signed-document as an array of bytes in DER-encoded format.
	 */
	public byte[] toByteArray() {
		// If encoding fails, this returns null instead of throwing, so callers must check for
		// null.
		try {
			return cms.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	final SignerInformationStore getSignerInfos() {
		return cms.getSignerInfos();
	}
	
	/**
	 * Gets the Nth signer information with respect to the order given for the signers inside the document. 
	 * 
	 * @param n The position in the document structure of the signer. Since a signed-document can have a list 
	 * of signatures, this method allows access to any of them. The first signature has the n equals to 0.
	 * @return The signer iformation form the Nth signer in the document.
	 */
	public SignerInfo getSignerInfo(int n) {
		Collection signers;
		SignerInformationStore signerStore = cms.getSignerInfos();
		
		signers = signerStore.getSigners();
		
		// Gets the n-th signer.
		SignerInformation signerInfo = (SignerInformation)signers.toArray()[n];
		
		return new SignerInfo(this, signerInfo);
	}
	
	/**
	 * Verifies every signer of this signed-document.
	 * 
	 * @return
	 * @throws DigitalSignatureException
	 */
	public int verify() throws DigitalSignatureException {
		return verify(null);
	}

	/**
	 * Verifies every signer of this signed-document using the given reference time.
	 * 
	 * @param referenceTime The time that will be used as reference when verifying 
	 * the certificates.
	 * @return
	 * @throws DigitalSignatureException
	 */
	public int verify(Date referenceTime) throws DigitalSignatureException {
		// Flags from all signers are ORed together. A flag that is set means at least one signer
		// reached that state, not that every signer did.
		int flags = 0;

		try {
			// Verifies the signature for every signer.
			for(int i = 0; i < cms.getSignerInfos().size(); i++) {
				// A null reference time is passed straight through to
				// ProviderHelper.verifySignature.
				flags |= verify(i, referenceTime);
			}
		} catch(Exception e) {
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_VERIFY, 
					e.getMessage());
		}

		return flags;
	}

	/**
	 * Verifies the specified signer.
	 * 
	 * @param n The position in the document structure of the signer. Since a signed-document can have a list 
	 * of signatures, this method allows access to any of them. The first signature has the n equals to 0.
	 * @param referenceTime
	 * @throws DigitalSignatureException
	 */
	public int verify(int n, Date referenceTime) throws DigitalSignatureException {
		int flags = 0;
		Collection<SignerInformation> signers;
		
		SignerInformationStore signerStore = cms.getSignerInfos();

		try {
			X509Store xs = (X509Store)cms.getCertificates("Collection", ProviderHelper.getProvider());

			signers = signerStore.getSigners();
			
			// Gets the n-th signer.
			SignerInformation signerInfo = (SignerInformation)signers.toArray()[n];

			flags |= ProviderHelper.verifySignature(signerInfo, xs, referenceTime);
		} catch(Exception e) {
			e.printStackTrace();
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_VERIFY, 
					e.getMessage());
		}

		return flags;
	}

	/**
	 * Gets a value indicating whether this document is in detached signature format, that is,
	 * it doesn't contain the signed content.
	 * 
	 * @return Wheter this document is in detached signature format.
	 */
	public boolean isDetached() {
		try {
			ContentInfo info = cms.getContentInfo();
			// Detached means there is no encapsulated content. A failure while checking is also
			// treated as detached.
			if(SignedData.getInstance(info.getContent()).getEncapContentInfo().getContent() == null) {
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return true;
		}
		
		return false;
	}
	
	final CMSSignedData getCmsSignedData() {
		return cms;
	}
}
