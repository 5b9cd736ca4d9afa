package com.garneno.jdigitsign;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.x509.X509CertStoreSelector;

/**
 *
 * A DigitalSigner object generates signed data in the CMS format.
 * Subclasses open and close sessions on the signing device and
 * log in and out of it.
 */
public abstract class DigitalSigner
{
	/**
	 * Shadowed by the field of the same name in DigitalSignerCryptoki; which value is read depends
	 * on the static type used.
	 */
	public static final String VERSION = "3.4.4";

	private CmsSignatureBuilder builder;

	public DigitalSigner()
	{
		builder = new CmsSignatureBuilder();
	}

	/**
	 * Sets the license
	 * @param name
	 * @param password
	 */
	public static void setLicense(String name, String password)
	{
		// Forwards the license name and password to CmsSignatureBuilder.logEvent.
		CmsSignatureBuilder.logEvent(name, password);
	}

	/**
	 * Opens a session on the slot with the given index
	 * @param slotId
	 */
	public abstract void openSession(int slotId);

	/**
	 * Closes the session
	 *
	 */
	public abstract void closeSession();

	/**
	 * Performs the login to the smart card token
	 * @param password pin
	 */
	public abstract void login(String password);

	/**
	 * Performs the logout from the smart card token
	 */
	public abstract void logout();

	/**
	 * Signs data using PKCS7/CMS standard (RSASSA-PKCS1v1_5)
	 * @param dataToSign
	 * @param selector
	 * @return the signed document, or null on an I/O error
	 */
	public SignedDocument sign(byte[] dataToSign, CertificateSelector selector) throws DigitalSignatureException
	{
		try
		{
			return sign(dataToSign, selector, false, false, false, null);
		}
		catch (IOException e)
		{
			// I/O failures are swallowed here, so callers see null and no exception.
			return null;
		}
	}

	/**
	 * Signs data using PKCS7/CMS standard (RSASSA-PKCS1v1_5)
	 * @param dataToSign
	 * @param selector
	 * @param detachedSignature
	 * @param includeCertificate
	 * @param autoloadCaCerts
	 * @return the signed document, or null on an I/O error
	 */
	public SignedDocument sign(byte[] dataToSign, CertificateSelector selector, boolean detachedSignature, boolean includeCertificate, boolean autoloadCaCerts) throws DigitalSignatureException
	{
		try
		{
			return sign(dataToSign, selector, detachedSignature, includeCertificate, autoloadCaCerts, null);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public abstract PKCS1Signer getPKCS1Signer(CertificateSelector selector);

	public abstract PKCS1Signer getPKCS1Signer(X509CertificateHolder certificateHolder);

	/**
	 * Subclasses return the certificate the selector picks, parsed as a holder.
	 */
	public abstract X509CertificateHolder getSigningCertificate(CertificateSelector selector) throws DigitalSignatureException;

	/**
	 * Signs data using PKCS7/CMS standard (RSASSA-PKCS1v1_5)
	 *
	 * @param dataToSign data to sign
	 * @param selector selects the signer certificate
	 * @param detachedSignature
	 * @param includeCertificate
	 * @param autoloadCaCerts
	 * @param tsaClient
	 * @return the signed document
	 * @throws DigitalSignatureException
	 * @throws IOException
	 */
	public SignedDocument sign(byte[] dataToSign, CertificateSelector selector, boolean detachedSignature, boolean includeCertificate, boolean autoloadCaCerts,
			TSAClient tsaClient) throws DigitalSignatureException, IOException
	{
		try
		{
			PKCS1Signer signer = getPKCS1Signer(selector);
			// A new PKCS1Signer is built per call, so any key cached in a previous signer is not
			// reused.
			return SignedDocument.fromByteArray(builder.buildSignedData(dataToSign, signer, detachedSignature, includeCertificate, autoloadCaCerts, tsaClient));
		}
		catch (TSPException e)
		{
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_TSP_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Signs data using PKCS7/CMS standard (RSASSA-PKCS1v1_5)
	 *
	 * @param dataToSign data to sign
	 * @param certificateHolder signer certificate
	 * @param detachedSignature
	 * @param includeCertificate
	 * @param autoloadCaCerts
	 * @param tsaClient
	 * @return the signed document
	 * @throws DigitalSignatureException
	 * @throws IOException
	 */
	public SignedDocument sign(byte[] dataToSign, X509CertificateHolder certificateHolder, boolean detachedSignature, boolean includeCertificate, boolean autoloadCaCerts,
			TSAClient tsaClient) throws DigitalSignatureException, IOException
	{
		try
		{
			PKCS1Signer signer = getPKCS1Signer(certificateHolder);
			return SignedDocument.fromByteArray(builder.buildSignedData(dataToSign, signer, detachedSignature, includeCertificate, autoloadCaCerts, tsaClient));
		}
		catch (TSPException e)
		{
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_TSP_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Performs a countersignature on an existing SignedDocument
	 *
	 * @param signedData the document to countersign
	 * @param signerInfo the signer to countersign
	 * @param selector selects the countersigner certificate
	 * @param autoloadCaCerts
	 * @param useTime
	 * @param tsaClient
	 * @return the countersigned document
	 * @throws DigitalSignatureException
	 * @throws IOException
	 */
	public SignedDocument countersign(SignedDocument signedData, SignerInfo signerInfo, CertificateSelector selector, boolean autoloadCaCerts, boolean useTime,
			TSAClient tsaClient) throws DigitalSignatureException, IOException
	{
		try
		{
			// The countersignature signs the signature value (encrypted digest) of the target
			// signer, not the document content.
			ASN1OctetString encryptedDigest = signerInfo.getSignerInformation().toSignerInfo().getEncryptedDigest();
			byte[] encryptedData = encryptedDigest.getOctets();

			PKCS1Signer signer = getPKCS1Signer(selector);
			// Builds a separate signed document over the signature bytes. Its signer infos become
			// the countersignature. autoloadCaCerts and useTime are passed in the
			// detachedSignature and includeCertificate positions, and false in the autoloadCaCerts
			// position.
			SignedDocument countersignature = SignedDocument.fromByteArray(builder.buildSignedData(encryptedData, signer, autoloadCaCerts, useTime, false, tsaClient));
			try
			{
				// Any failure while merging becomes ERROR_COUNTERSIGNATURE, keeping the cause's
				// message.
				return countersignDocument(signedData, signerInfo.getSignerInformation(), countersignature);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new DigitalSignatureException(DigitalSignatureException.ERROR_COUNTERSIGNATURE, e.getMessage());
			}
		}
		catch (TSPException e)
		{
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_TSP_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Performs a countersignature on an existing SignedDocument
	 *
	 * @param signedData the document to countersign
	 * @param signerInfo the signer to countersign
	 * @param signerCertificate countersigner certificate
	 * @param autoloadCaCerts
	 * @param useTime
	 * @param tsaClient
	 * @return the countersigned document
	 * @throws DigitalSignatureException
	 * @throws IOException
	 */
	public SignedDocument countersign(SignedDocument signedData, SignerInfo signerInfo, X509CertificateHolder signerCertificate, boolean autoloadCaCerts, boolean useTime,
			TSAClient tsaClient) throws DigitalSignatureException, IOException
	{
		try
		{
			ASN1OctetString encryptedDigest = signerInfo.getSignerInformation().toSignerInfo().getEncryptedDigest();
			byte[] encryptedData = encryptedDigest.getOctets();

			PKCS1Signer signer = getPKCS1Signer(signerCertificate);
			// Same flow as the selector overload, but the countersigner certificate is given
			// directly.
			SignedDocument countersignature = SignedDocument.fromByteArray(builder.buildSignedData(encryptedData, signer, autoloadCaCerts, useTime, false, tsaClient));
			try
			{
				return countersignDocument(signedData, signerInfo.getSignerInformation(), countersignature);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new DigitalSignatureException(DigitalSignatureException.ERROR_COUNTERSIGNATURE, e.getMessage());
			}
		}
		catch (TSPException e)
		{
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_TSP_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Finds the target signer among the top-level signers or in their nested countersignatures. It
	 * then rebuilds the CMS with the updated signer and returns null if none matches.
	 */
	private SignedDocument countersignDocument(SignedDocument signedData, SignerInformation si, SignedDocument countersignature) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			CertStoreException, CMSException
	{
		SignerInformationStore infostore = signedData.getCmsSignedData().getSignerInfos();
		Collection signers = infostore.getSigners();
		for (Iterator i = signers.iterator(); i.hasNext(); )
		{
			SignerInformation signerInformation = (SignerInformation) i.next();
			SignerInformation countersignedSignerInformation = countersignSignerInfo(signerInformation, si, countersignature);
			if (countersignedSignerInformation != null)
			{
				// The loop ends via the return right after this change, so the iterator is not
				// advanced past the modification.
				signers.remove(signerInformation);
				signers.add(countersignedSignerInformation);
				infostore = new SignerInformationStore(signers);
				CMSSignedData countersignedCmsSignedData = CMSSignedData.replaceSigners(signedData.getCmsSignedData(), infostore);

				// The merged store holds the original certificates plus those of the
				// countersigner. An empty selector matches every certificate.
				CertStore originalCertificates = signedData.getCmsSignedData().getCertificatesAndCRLs("Collection", ProviderHelper.getProvider());
				CertStore countersignatureCertificates = countersignature.getCmsSignedData().getCertificatesAndCRLs("Collection", ProviderHelper.getProvider());
				X509CertStoreSelector certificateSelector = new X509CertStoreSelector();
				ArrayList certSet = new ArrayList();
				certSet.addAll(originalCertificates.getCertificates(certificateSelector));
				certSet.addAll(countersignatureCertificates.getCertificates(certificateSelector));

				// Certificates present in both stores are added twice.
				CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certSet));
				countersignedCmsSignedData = CMSSignedData.replaceCertificatesAndCRLs(countersignedCmsSignedData, certs);
				return SignedDocument.fromCms(countersignedCmsSignedData);
			}
		}
		return null;
	}

	/**
	 * Matches signers by comparing signature bytes. The target is either this signer, which gets
	 * the countersigners added directly, or a nested countersigner, found by recursion at any
	 * depth.
	 */
	private SignerInformation countersignSignerInfo(SignerInformation si, SignerInformation targetSignerInfo, SignedDocument countersignature)
	{
		byte[] encryptedBytes = si.getSignature();
		byte[] targetEncryptedBytes = targetSignerInfo.getSignature();
		// Byte-by-byte equality: i reaches the length only if every byte matches.
		if (encryptedBytes.length == targetEncryptedBytes.length)
		{
			int i = 0;
			for (; i < encryptedBytes.length; i++)
			{
				if (encryptedBytes[i] != targetEncryptedBytes[i])
					break;
			}
			if (i == encryptedBytes.length)
			{
				return SignerInformation.addCounterSigners(si, countersignature.getSignerInfos());
			}
		}
		SignerInformationStore infostore = si.getCounterSignatures();
		Collection counterSignersInfos = infostore.getSigners();

		for (Iterator j = counterSignersInfos.iterator(); j.hasNext(); )
		{
			SignerInformation counterSignerInfo = (SignerInformation) j.next();
			SignerInformation signedCounterSignerInfo = countersignSignerInfo(counterSignerInfo, targetSignerInfo, countersignature);
			if (signedCounterSignerInfo != null)
			{
				counterSignersInfos.remove(counterSignerInfo);

				counterSignersInfos.add(signedCounterSignerInfo);
				infostore = new SignerInformationStore(counterSignersInfos);

				AttributeTable unsignedAttributeTable = si.getUnsignedAttributes();
				ASN1EncodableVector unsignedAttributesVector;
				if (unsignedAttributeTable != null)
				{
					// The old counterSignature attribute is removed and rebuilt from the updated
					// store, so the other unsigned attributes are kept.
					AttributeTable oldAttr = unsignedAttributeTable.remove(CMSAttributes.counterSignature);
					unsignedAttributesVector = oldAttr.toASN1EncodableVector();
				}
				else
				{
					unsignedAttributesVector = new ASN1EncodableVector();
				}
				ASN1EncodableVector counterSignatureVector = new ASN1EncodableVector();

				for (Iterator k = infostore.getSigners().iterator(); k.hasNext(); )
				{
					counterSignatureVector.add(((SignerInformation) k.next()).toSignerInfo());
				}

				// All countersigners, including the replaced one, go into a single
				// counterSignature attribute as a DER set.
				Attribute newAttr = new Attribute(CMSAttributes.counterSignature, new DERSet(counterSignatureVector));
				unsignedAttributesVector.add(newAttr);
				return SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(unsignedAttributesVector));
			}
		}
		return null;
	}
}
