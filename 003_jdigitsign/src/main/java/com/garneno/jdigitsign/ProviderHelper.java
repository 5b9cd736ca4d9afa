package com.garneno.jdigitsign;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.SignerId;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.operator.ContentVerifier;
import org.spongycastle.x509.X509CertStoreSelector;
import org.spongycastle.x509.X509Store;

/**
 * The spongycastle provider, the signer checks behind SignedDocument.verify and SignerInfo, and
 * the re-attachment of a detached content (PDF byte ranges).
 */
final class ProviderHelper {

	/**
	 * Created on first use by getProvider and shared by every caller.
	 */
	private static Provider provider;

	private final SignedDocument document;
	private byte[] content;

	/**
	 * Synchronized so that concurrent first calls build only one provider.
	 */
	static synchronized Provider getProvider() {
		if (provider == null) {
			provider = new BouncyCastleProvider();
		}
		return provider;
	}

	ProviderHelper(SignedDocument document) {
		this.document = document;
	}

	void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * The document's SignedData with the content set by setContent encapsulated, DER encoded.
	 */
	byte[] buildSignedData() throws DigitalSignatureException {
		// Digest algorithms, certificates, CRLs and signer infos are kept unchanged and only the
		// content is put back, so messageDigest matches only if setContent got the bytes that were
		// signed.
		SignedData sd = SignedData.getInstance(document.getCmsSignedData().getContentInfo().getContent());
		// The content type is copied because the signed content-type attribute is compared with
		// it.
		ContentInfo encap = new ContentInfo(sd.getEncapContentInfo().getContentType(), new DEROctetString(content));
		SignedData attached = new SignedData(sd.getDigestAlgorithms(), encap, sd.getCertificates(), sd.getCRLs(), sd.getSignerInfos());
		try {
			return new ContentInfo(CMSObjectIdentifiers.signedData, attached).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS, e.getMessage());
		}
	}

	static X509Certificate findSignerCertificate(SignerInformation signer, X509Store store) throws Exception {
		SignerId sid = signer.getSID();
		X509CertStoreSelector selector = new X509CertStoreSelector();
		if (sid.getIssuer() != null) {
			selector.setIssuer(sid.getIssuer().getEncoded());
			selector.setSerialNumber(sid.getSerialNumber());
		} else {
			// An X509CertSelector takes the key identifier as a DER OCTET STRING, hence the
			// wrapping.
			selector.setSubjectKeyIdentifier(new DEROctetString(sid.getSubjectKeyIdentifier()).getEncoded());
		}
		Collection matches = store.getMatches(selector);
		if (matches.isEmpty()) {
			throw new CertificateException("signer certificate not in the document");
		}
		// Only the first match is used.
		return (X509Certificate) matches.iterator().next();
	}

	/**
	 * Checks one signer; returns the OR of the SignedDocument.VERIFIED_* flags it passes. The
	 * certificate is checked at the given date, or now when it is null. There is no CRL source:
	 * the CRL flags stay 0.
	 */
	static int verifySignature(SignerInformation signer, X509Store store, Date date) throws Exception {
		int flags = 0;
		X509Certificate cert = findSignerCertificate(signer, store);

		try {
			cert.checkValidity(date != null ? date : new Date());
			// An expired or not yet valid certificate only leaves this flag unset.
			flags |= SignedDocument.VERIFIED_CERT_VALIDITY;
		} catch (CertificateException e) {
		}

		// Built on the key alone: the certificate's dates are the flag above, not a failure here.
		SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(getProvider()).build(cert.getPublicKey());
		boolean signed;
		try {
			// Also computes the content digest (getContentDigest) before the attribute rules.
			signed = signer.verify(verifier);
		} catch (CMSException e) {
			// An attribute rule failed; each attribute is checked below.
			signed = false;
		}

		AttributeTable attributes = signer.getSignedAttributes();
		if (attributes != null) {
			// Recomputes the signature over the DER signed attributes, so signed no longer depends
			// on the attribute rules; changed content, for example, keeps VERIFIED_SIGNATURE and
			// loses only the MD flag.
			ContentVerifier cv = verifier.getContentVerifier(signer.toSignerInfo().getDigestEncryptionAlgorithm(), signer.getDigestAlgorithmID());
			OutputStream out = cv.getOutputStream();
			out.write(signer.getEncodedSignedAttributes());
			out.close();
			signed = cv.verify(signer.getSignature());

			// Only the first attribute value counts, here and for the two attributes below.
			Attribute ct = attributes.get(CMSAttributes.contentType);
			// a countersignature has no content type of its own to compare with
			if (ct != null && (signer.isCounterSignature() || ct.getAttrValues().getObjectAt(0).equals(signer.getContentType()))) {
				flags |= SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_CT;
			}

			Attribute md = attributes.get(CMSAttributes.messageDigest);
			try {
				if (md != null && Arrays.equals(ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets(), signer.getContentDigest())) {
					flags |= SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_MD;
				}
			} catch (IllegalStateException e) {
				// no content digest: the content could not be read
			}

			Attribute sc = attributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			if (sc != null) {
				// Only the first ESSCertIDv2 is checked, hashed with the algorithm it names.
				ESSCertIDv2 id = SigningCertificateV2.getInstance(sc.getAttrValues().getObjectAt(0)).getCerts()[0];
				MessageDigest d = MessageDigest.getInstance(id.getHashAlgorithm().getAlgorithm().getId(), getProvider());
				if (Arrays.equals(id.getCertHash(), d.digest(cert.getEncoded()))) {
					flags |= SignedDocument.VERIFIED_SIGNED_ATTRIBUTE_SC;
				}
			}
		}
		// Without signed attributes, signed is what signer.verify returned.
		if (signed) {
			flags |= SignedDocument.VERIFIED_SIGNATURE;
		}

		// Only the SHA-256 digest OID sets this flag, so SHA-1 signers do not get it.
		if (NISTObjectIdentifiers.id_sha256.getId().equals(signer.getDigestAlgOID())) {
			flags |= SignedDocument.VERIFIED_SHA256;
		}
		// Checked on the name: SHA256withRSA becomes SHA256WITHRSA and matches, while SHA1withRSA
		// does not.
		if (cert.getSigAlgName().toUpperCase().startsWith("SHA256")) {
			flags |= SignedDocument.VERIFIED_CERT_SHA256;
		}
		if (QualifiedCertificateSelector.isQualified(cert.getEncoded())) {
			flags |= SignedDocument.VERIFIED_CERT_QUALIFIED;
		}

		// Chain: each issuer from CACertStore must have signed its subject, up to a self-issued CA.
		CACertStore cas = CACertStore.getInstance();
		X509CertificateObject current = new X509CertificateObject(X509CertificateStructure.getInstance(cert.getEncoded()));
		// At most count + 1 steps, so an issuer loop in the store cannot run forever; with 2 CAs
		// that is 3 steps.
		for (int i = 0; i <= cas.getCertificateCount(); i++) {
			X509CertificateObject issuer = cas.findIssuerCertificate(current);
			if (issuer == null) {
				break;
			}
			try {
				// A certificate with the issuer's name but another key fails here and ends the
				// walk without the flag.
				current.verify(issuer.getPublicKey());
			} catch (Exception e) {
				break;
			}
			// The flag is set only when a self-issued issuer is reached.
			if (issuer.getSubjectX500Principal().equals(issuer.getIssuerX500Principal())) {
				flags |= SignedDocument.VERIFIED_CERTIFICATE_CHAIN;
				break;
			}
			current = issuer;
		}

		return flags;
	}
}
