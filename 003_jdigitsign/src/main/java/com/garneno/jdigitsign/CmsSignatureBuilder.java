package com.garneno.jdigitsign;

import java.io.IOException;
import java.util.Date;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.IssuerSerial;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.tsp.TSPException;

import com.encoding.tlv.ByteSegment;

/**
 * Builds a DER CMS SignedData with one new signer, or adds that signer to an existing signature.
 */
final class CmsSignatureBuilder
{
	// Logging hook, currently does nothing
	public static void logEvent(String tag, String message) {}

	public CmsSignatureBuilder() {}

	/**
	 * Builds a CMS signature
	 * 
	 * @param data
	 *            The data to be signed
	 * @param signer
	 *            The signing class that has been chosen
	 * @param addSha256Attribute
	 *            When true, SHA-256 is used and the signing certificate attribute is
	 *            added; otherwise SHA-1 is used. Content type, message digest and
	 *            signing time are signed attributes either way
	 * @param detached
	 *            Indicates whether the signature is detached from the
	 *            data to be signed
	 * @param sourceIsSigned
	 *            Indicates whether data already holds a CMS signature; its content
	 *            is then signed and the existing signer infos, certificates, CRLs and
	 *            digest algorithms are kept
	 * @param tsaClient
	 *            Optional time stamp authority client, may be null
	 *            
	 * @return A byte array containing the CMS signature
	 * @throws DigitalSignatureException if data cannot be read as an existing signature
	 */
	public final byte[] buildSignedData(byte[] data, PKCS1Signer signer, boolean addSha256Attribute, 
			boolean detached, boolean sourceIsSigned, TSAClient tsaClient) throws DigitalSignatureException, IOException, TSPException
	{
		ContentInfo ci = null;
		
		if( sourceIsSigned )
		{
			try {	
				// Any parse failure, including a ContentInfo that is not signedData, ends as
				// ERROR_INVALID_CMS and the cause is dropped.
				ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(data));//convert byte[] to ContentInfo
				SignedData signedData = SignedData.getInstance(ci.getContent()); //extracts the SignedData ASN.1 sequence from the 
							//ContentInfo sequence
		
				ContentInfo encapContentInfo = signedData.getEncapContentInfo(); //extract the EncapsulatedContentInfo
				// This is the DER encoding of the encapsulated content object, not of the outer
				// ContentInfo. When the source is detached its content is absent, so this throws
				// and is reported as ERROR_INVALID_CMS.
				byte[] encoded = encapContentInfo.getContent().toASN1Primitive().getEncoded(); //the encapsulated content, DER encoded
				
				ByteSegment segment = new ByteSegment(encoded, 0, encoded.length);
				data = segment.getValue();
				
			} catch (Exception e) {
				throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS);
			}
		}
		
		ASN1ObjectIdentifier digestOid;
		ASN1ObjectIdentifier digestEncryptionOid;
		if (addSha256Attribute)
		{
			digestOid = NISTObjectIdentifiers.id_sha256;
			// Both signature OIDs are RSA PKCS#1, so the signer's key must be RSA.
			digestEncryptionOid = PKCSObjectIdentifiers.sha256WithRSAEncryption;
		}
		else
		{
			digestOid = X509ObjectIdentifiers.id_SHA1;
			digestEncryptionOid = PKCSObjectIdentifiers.sha1WithRSAEncryption;
		}

		byte[] certificate = signer.getCertificate();

		DERSet authenticatedAttributes; //set of signed attributes
		byte[] digest;
		DigestInfo digestInfo;
		if (addSha256Attribute)
		{
			SHA256Digest d = new SHA256Digest();
			byte[] hash = new byte[d.getDigestSize()];
			d.update(data, 0, data.length);
			d.doFinal(hash, 0);
			// The same authenticatedAttributes object is hashed below and then placed in the
			// SignerInfo, so its encoding must not change in between. Rebuilding it would take a
			// new signing time, and the signature would no longer match.
			ASN1EncodableVector attributesVector = signedAttributes(hash, certificate, true);// one sequence per attribute
			authenticatedAttributes = new DERSet(attributesVector);//DERSet is a set of elements (attributes) that each can be encoded independently

			// Hash the encoded signed attributes; this hash is what gets signed
			byte[] hash2 = new byte[d.getDigestSize()];
			SHA256Digest d2 = new SHA256Digest();
			byte[] attrBytes = authenticatedAttributes.getEncoded();
			d2.update(attrBytes, 0, attrBytes.length);
			d2.doFinal(hash2, 0);
			digestInfo = new DigestInfo(new AlgorithmIdentifier(
					NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash2);
		}
		else
		{
			SHA1Digest d = new SHA1Digest();
			digest = new byte[d.getDigestSize()];
			d.update(data, 0, data.length); //hash the data to be signed
			d.doFinal(digest, 0); //digest is result of the hash operation applied to data
			authenticatedAttributes = new DERSet(signedAttributes(digest, null, false));

			// Hash the encoded signed attributes and wrap that hash, which gets signed, in a DigestInfo
			byte[] hash2 = new byte[d.getDigestSize()];
			byte[] attrBytes = authenticatedAttributes.getEncoded();
			// doFinal above has already reset the SHA-1 digest, so reusing d hashes only the
			// attribute bytes.
			d.update(attrBytes, 0, attrBytes.length);
			d.doFinal(hash2, 0);
			digestInfo = new DigestInfo(new AlgorithmIdentifier(
					X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE), hash2);
		}

		byte[] digestInfoEncoded = digestInfo.getEncoded();
			// The signer receives the encoded DigestInfo, which already holds the hash, so it must
			// not hash it again. The result is stored as the signature value under
			// digestEncryptionOid.
			byte[] cipheredDigestInfoBytes = signer.sign(digestInfoEncoded);
			ASN1Sequence certSequence = (ASN1Sequence) ASN1Sequence.fromByteArray(certificate);
			X509CertificateStructure certStructure = X509CertificateStructure.getInstance(certSequence);
			// The serial is passed as a positive BigInteger, so a serial with its top bit set is
			// not read as negative.
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
					certStructure.getIssuer(),
						certStructure.getSerialNumber()
							.getPositiveValue());
	
			DERSet unauthenticatedAttributes = null;
			if (tsaClient != null)
			{
				// The time stamp imprint is always SHA-256 over the signature value, even in SHA-1
				// mode, so the TSA client must accept a 32-byte SHA-256 hash.
				SHA256Digest d2 = new SHA256Digest();
				byte[] tsaDigest = new byte[d2.getDigestSize()];
				d2.update(cipheredDigestInfoBytes, 0, cipheredDigestInfoBytes.length);
				d2.doFinal(tsaDigest, 0);
				byte[] tsaToken = tsaClient.getTimeStampToken(tsaDigest);
				if (tsaToken != null)
				{
					ASN1EncodableVector timeStampAttributeVector = timeStampAttribute(tsaToken);
					if (timeStampAttributeVector != null)
						unauthenticatedAttributes = new DERSet(
							timeStampAttributeVector);
				}
			}
	
		// Create signer info structure
			//SignerIdentifier is a CHOICE - could be IssuerAndSerialNumber or SubjectKeyIdentifier
		org.spongycastle.asn1.cms.SignerInfo si = new org.spongycastle.asn1.cms.SignerInfo(
			new SignerIdentifier(issuerAndSerialNumber),
				new AlgorithmIdentifier(digestOid, DERNull.INSTANCE),
					authenticatedAttributes, new AlgorithmIdentifier(
						digestEncryptionOid),
							new DEROctetString(cipheredDigestInfoBytes),
								unauthenticatedAttributes);

			// Collect the components of the SignedData structure
			ASN1EncodableVector signerInfos = new ASN1EncodableVector();
			ASN1EncodableVector certificates = new ASN1EncodableVector();
			ASN1EncodableVector crls = null;
			ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
			
			if( sourceIsSigned ){
				// ci is non-null here because the first block either parsed it or threw.
				SignedData signedData = SignedData.getInstance(ci.getContent()); //extracts the SignedData ASN.1 sequence
				
				if( signedData.getCRLs() != null )
				{
					crls = new ASN1EncodableVector();
	
					for( int i = 0; i < signedData.getCRLs().size(); i++ )
					{
						crls.add( signedData.getCRLs().getObjectAt(i));
					}
				}
				
				
				for( int i = 0; i < signedData.getSignerInfos().size(); i++ )
				{
					signerInfos.add( signedData.getSignerInfos().getObjectAt(i));
				}
								
				// The certificates and CRLs fields are optional in SignedData and may be null.
				// signerInfos and digestAlgorithms are required, so they are not checked.
				for( int i = 0; signedData.getCertificates() != null && i < signedData.getCertificates().size(); i++ )
				{
					certificates.add( signedData.getCertificates().getObjectAt(i));
				}
				
				for( int i = 0; i < signedData.getDigestAlgorithms().size(); i++ )
				{
					digestAlgorithms.add( signedData.getDigestAlgorithms().getObjectAt(i));
				}
			}
			
			//check if the digestAlgorithms already contains the algorithm identifier
			AlgorithmIdentifier currentAlgorithm = new AlgorithmIdentifier(digestOid, DERNull.INSTANCE);
			// Algorithms are matched by OID only and parameters are ignored, so a SHA-256 entry
			// from the existing signature is not added a second time.
			boolean hasAlgorithm = false;
			for( int i = 0; i < digestAlgorithms.size(); i++ )
			{
				AlgorithmIdentifier existing = AlgorithmIdentifier.getInstance( digestAlgorithms.get(i).toASN1Primitive());
				if( existing.getObjectId().equals(currentAlgorithm.getObjectId()))
				{
					hasAlgorithm = true;
					break;
				}
			}
			if( !hasAlgorithm )
			{
				digestAlgorithms.add( currentAlgorithm );
			}
			
			// The new signer and its certificate are appended after any kept entries. The
			// certificate is added even if it is already in the set.
			signerInfos.add( si );
			certificates.add( certSequence );
			
			ASN1Set digestAlgorithmSet = new DERSet( digestAlgorithms);
			ASN1Set signerInfoSet = new DERSet( signerInfos );
			ASN1Set certificateSet = new DERSet( certificates );
			ASN1Set crlSet = null;
			if( crls != null )
				crlSet = new DERSet( crls );

		// Create the SignedData object
			SignedData sd = new SignedData( digestAlgorithmSet,
					new ContentInfo(CMSObjectIdentifiers.data, detached ? 
						null : new DEROctetString(data)),
							certificateSet, crlSet,
								signerInfoSet);

		// Create the contentInfo
			ci = new ContentInfo(CMSObjectIdentifiers.signedData, sd);

		return ci.getEncoded(ASN1Encoding.DER);
	}

	
	private static ASN1EncodableVector timeStampAttribute( byte[] data ) throws TSPException
	{
		if( data == null )
			return( null );
		
		ASN1InputStream tokenStream = new ASN1InputStream(data);
		
		ASN1EncodableVector tsAttribute = new ASN1EncodableVector();
		ASN1EncodableVector v1 = new ASN1EncodableVector();

		v1.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		
		
		ASN1Sequence seq; 
		try {
			// Only the first object of the token is read, and it must be a SEQUENCE. An
			// IOException is rethrown as TSPException.
			seq = (ASN1Sequence) tokenStream.readObject();
			v1.add(new DERSet(seq));	
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new TSPException("invalid time stamp token", e1);
		}
		
		tsAttribute.add(new DERSequence(v1));

		return( tsAttribute );
	}
	
	private static ASN1EncodableVector signedAttributes(byte[] tDigest, byte[] certificate, boolean extendedAttributesRequired) throws IOException
	{
		ASN1EncodableVector attributes = new ASN1EncodableVector();

		// Add "content type" attribute
		ASN1EncodableVector v3 = new ASN1EncodableVector();
		ASN1EncodableVector v4 = new ASN1EncodableVector();
		// Attributes are built as content type, message digest, optional signing certificate v2,
		// then signing time. The DERSet that wraps them sets the final encoded order.
		v3.add(CMSAttributes.contentType);
		v4.add(CMSObjectIdentifiers.data);
		v3.add(new DERSet(v4));

		attributes.add(new DERSequence(v3));

		// Add "message digest" attribute
		ASN1EncodableVector mDigestV = new ASN1EncodableVector();
		ASN1EncodableVector mDigestVDer = new ASN1EncodableVector();
		mDigestV.add(CMSAttributes.messageDigest);
		mDigestVDer.add(new DEROctetString(tDigest));
		mDigestV.add(new DERSet(mDigestVDer));
		attributes.add(new DERSequence(mDigestV)); //we add 2 sequences in the "attributes" vector so far

		if (extendedAttributesRequired)
		{
			// Add "signing certificate" attribute, encapsulated using v2
			// mechanisms
			ASN1EncodableVector v5 = new ASN1EncodableVector();
			ASN1EncodableVector v6 = new ASN1EncodableVector();
			v5.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			
			X509CertificateStructure cert = X509CertificateStructure.getInstance(
					(ASN1Sequence) ASN1Sequence.fromByteArray(certificate));
			
			byte[] certificateDigest;
			SHA256Digest d = new SHA256Digest();
			certificateDigest = new byte[d.getDigestSize()];
			// The hash covers the exact certificate bytes given, so they must be the certificate's
			// own DER encoding for verifiers to match it.
			d.update(certificate, 0, certificate.length);
			d.doFinal(certificateDigest, 0);
			ESSCertIDv2[] essCertDes = { new ESSCertIDv2(
					new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
						certificateDigest, new IssuerSerial(
								new GeneralNames(new GeneralName(cert.getIssuer())),cert.getSerialNumber()))};
			
			v6.add(new SigningCertificateV2(essCertDes));
			v5.add(new DERSet(v6));
			attributes.add(new DERSequence(v5)); //v5 is the 3rd sequence in the "attributes" vector
		}

		// Add "signing time" attribute
		Date d = new Date();
		ASN1EncodableVector sTV = new ASN1EncodableVector();
		ASN1EncodableVector sTVder = new ASN1EncodableVector();
		sTV.add(CMSAttributes.signingTime);
		sTVder.add(new DERUTCTime(d));
		sTV.add(new DERSet(sTVder));
		attributes.add(new DERSequence(sTV));

		return attributes;
	}
}
