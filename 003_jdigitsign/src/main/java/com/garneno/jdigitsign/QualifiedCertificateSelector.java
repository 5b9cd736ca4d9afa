/*
 * Picks a certificate from a PKCS #11 session for qualified signing. select casts its parameter to
 * a Session and finds the certificate objects. For each one it searches for a private key with the
 * same CKA_ID and returns the first certificate that has a key and passes isQualified. isQualified
 * requires the non-repudiation key usage checked by SimpleCertificateSelector, then looks for a
 * matching QCStatement identifier.
 */
package com.garneno.jdigitsign;

import com.garneno.jcryptoki.Certificate;
import com.garneno.jcryptoki.CryptokiAttribute;
import com.garneno.jcryptoki.CryptokiException;
import com.garneno.jcryptoki.CryptokiObjects;
import com.garneno.jcryptoki.Session;
import com.garneno.jcryptoki.X509Certificate;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import lombok.SneakyThrows;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.TBSCertificateStructure;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.qualified.QCStatement;

public class QualifiedCertificateSelector implements CertificateSelector {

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
			List certs = co.find(attrs, 10);
			CertificateInfo ci = new CertificateInfo();
			// Declared outside the loop, so after the loop it holds the key search for the last
			// certificate examined.
			List keys = null;
			for(int i = 0; certs != null && i < certs.size(); i++) {
				Certificate cert = (Certificate) certs.get(i);
				byte[] certID = ((X509Certificate)cert).getID();
				
				// Checks for a related key: CKA_CLASS (0) = CKO_PRIVATE_KEY (3), CKA_ID (258) = certificate ID.
				attrs = new ArrayList();
				attrs.add(new CryptokiAttribute(0, Integer.valueOf(3)));
				attrs.add(new CryptokiAttribute(258, certID));			
				co = session.getObjects();
				keys = co.find(attrs, 10);
				System.out.println("Keys: " + keys.size());
				
				// A certificate with a key that fails isQualified is skipped, and the loop moves
				// on to the next one.
				if(keys.size() > 0 && isQualified(cert.getValue())) {
					ci.id = certID;
					ci.rawValue = cert.getValue();
					return ci;
				}				
			}
			
			// Both this branch and the final return give null. This check only decides whether "no
			// key found" is printed: it is printed when there were no certificates or the last one
			// had no key.
			if(keys == null || keys.size() == 0) {
				System.out.println("no key found");
				return null;
			}
		} catch (CryptokiException e) {
			// select declares no checked exceptions, so @SneakyThrows lets this
			// DigitalSignatureException leave the method unwrapped.
			throw new DigitalSignatureException(e.getCKR(), e.getMessage());
		}
		
		return null;
	}
	
	public static boolean isQualified(byte[] x509Cert) {
		try {
			if(!SimpleCertificateSelector.isForSignature(x509Cert))
				return false;
			
			// Tries to parse the X.509 certificate.
			X509CertificateStructure certificate = X509CertificateStructure.getInstance(
					ASN1Sequence.fromByteArray(x509Cert));
			
			// Gets the certificate's standard extension.
			TBSCertificateStructure tbsCertificate = certificate.getTBSCertificate(); 
			X509Extensions extensions = tbsCertificate.getExtensions(); 
	
			// Tries to parse the qcStatement extension.
			X509Extension qct = extensions.getExtension(X509Extensions.QCStatements);
			
			if(qct == null)
				return false;
			
			// The extension's octets are parsed as a sequence of QCStatement entries. The method
			// returns true on the first entry whose statement identifier equals the string below.
			ASN1Sequence asn1 = (ASN1Sequence) ASN1Sequence.fromByteArray(qct.getValue().getOctets());
			for(Enumeration e = asn1.getObjects(); e.hasMoreElements();) {
				QCStatement qc = QCStatement.getInstance(e.nextElement());
	
				if(qc.getStatementId().getId().equals("0.4.0.1862.1.1")) {
					return true;
				}
			}
		} catch(Exception e) {
			// Any exception raised while parsing, including one from a certificate with no
			// extensions, ends in a false result.
			e.printStackTrace();
		}
		
		return false;
	}
}
