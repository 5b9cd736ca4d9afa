package com.garneno.jdigitsign;

import com.garneno.jcryptoki.Certificate;
import com.garneno.jcryptoki.CryptokiAttribute;
import com.garneno.jcryptoki.CryptokiException;
import com.garneno.jcryptoki.CryptokiObjects;
import com.garneno.jcryptoki.Session;
import com.garneno.jcryptoki.X509Certificate;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.TBSCertificateStructure;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;

import sun.security.x509.KeyUsageExtension;

/**
 * A simple certificate filter. This filter gets the Certificates and 
 * selects one which has got an associated private key that's within the given 
 * smart card session.
 */
public class SimpleCertificateSelector implements CertificateSelector {

	/**
	 * When true, only certificates with the non-repudiation key usage are selected.
	 */
	private boolean forSignature;

	/**
	 * Creates a certificate selector.
	 * 
	 * @param forSignature Whether the key should be one suitable for non repudiation or any key (
	 * this is done by checking the Key Usage X.509 extension).
	 */
	public SimpleCertificateSelector(boolean forSignature) {
		this.forSignature = forSignature;
	}
	
	@Override
	@SneakyThrows
	public CertificateInfo select(Object param) {
		Session session = (Session) param;
		
		try {
			// CKA_CLASS (0) = CKO_CERTIFICATE (1)
			List attrs = new ArrayList();
			attrs.add(new CryptokiAttribute(0,
					Integer.valueOf(1)));
			CryptokiObjects co = session.getObjects();
			// Like the qualified selector, this searches only the first 10 certificates and keys,
			// and the first match wins.
			List certs = co.find(attrs, 10);
			CertificateInfo ci = new CertificateInfo();
			for(int i = 0; certs != null && i < certs.size(); i++) {
				Certificate cert = (Certificate) certs.get(i);
				byte[] certID = ((X509Certificate)cert).getID();
				
				// Checks for a related key: CKA_CLASS (0) = CKO_PRIVATE_KEY (3), CKA_ID (258) = certificate ID.
				attrs = new ArrayList();
				attrs.add(new CryptokiAttribute(0, Integer.valueOf(3)));
				attrs.add(new CryptokiAttribute(258, certID));			
				co = session.getObjects();
				List keys = co.find(attrs, 10);
				
				if(keys.size() > 0) {
					if(forSignature) {
						if(isForSignature(cert.getValue())) {
							ci.id = certID;
							ci.rawValue = cert.getValue();							
							return ci;
						}
					} else {
						ci.id = certID;
						ci.rawValue = cert.getValue();
						return ci;
					}
				}
			}
		} catch (CryptokiException e) {
			e.printStackTrace();
			throw new DigitalSignatureException(e.getCKR(), e.getMessage());
		}
		
		// Returns null when no certificate with a matching CKA_ID private key passes the filter.
		System.out.println("no key found");
		return null;
	}
	
	/**
	 * Returns true only if the keyUsage extension is present and has the non-repudiation bit set.
	 * A parse error, or a certificate with no extensions, returns false.
	 */
	public static boolean isForSignature(byte[] x509Cert) {
		try {
			X509CertificateStructure certificate = X509CertificateStructure.getInstance(
					ASN1Sequence.fromByteArray(x509Cert));

			// Gets the certificate's standard extension.
			TBSCertificateStructure tbsCertificate = certificate.getTBSCertificate(); 
			X509Extensions extensions = tbsCertificate.getExtensions(); 

			// Tries to parse the keyUsage extension.
			X509Extension ku = extensions.getExtension(X509Extensions.KeyUsage);

			if(ku == null)
				return false;

			// The extension value is an OCTET STRING that wraps a DER BIT STRING, so it is
			// unwrapped twice.
			DERBitString bits = (DERBitString) DERBitString.fromByteArray(((DEROctetString) ku.getValue()).getOctets());
			// This uses the JDK's internal sun.security KeyUsageExtension to test the bit. It is
			// not a public platform API.
			return new KeyUsageExtension(bits.getBytes()).get(KeyUsageExtension.NON_REPUDIATION);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
