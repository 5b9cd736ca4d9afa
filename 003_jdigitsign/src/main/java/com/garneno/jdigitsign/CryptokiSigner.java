/*
 * Signs with an RSA private key held on a PKCS#11 token, through an already open Session. The
 * signer certificate comes either from a fixed X509CertificateHolder or from a
 * CertificateSelector. getCertificate must run before the first sign, because only getCertificate
 * sets keyId, the CKA_ID that sign uses to find the private key. The key that sign finds is cached
 * in privateKey and reused by later sign calls. Failures surface as DigitalSignatureException,
 * which sign rethrows unchecked.
 */
package com.garneno.jdigitsign;

import com.garneno.jcryptoki.CryptokiAttribute;
import com.garneno.jcryptoki.Mechanism;
import com.garneno.jcryptoki.PrivateKey;
import com.garneno.jcryptoki.Session;
import com.garneno.jcryptoki.X509Certificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.cert.X509CertificateHolder;

public class CryptokiSigner implements PKCS1Signer
{
	private Session session;
	private X509CertificateHolder certificateHolder;
	private CertificateSelector selector;
	/**
	 * CKA_ID shared by the token certificate and its private key; it stays null until
	 * getCertificate assigns it.
	 */
	private byte[] keyId;
	private PrivateKey privateKey;

	public CryptokiSigner(Session session, CertificateSelector selector)
	{
		super();
		this.session = session;
		this.selector = selector;
	}

	public CryptokiSigner(Session session, X509CertificateHolder certificateHolder)
	{
		super();
		this.session = session;
		this.certificateHolder = certificateHolder;
	}

	@Override
	public byte[] sign(byte[] dataToSign)
	{
		try
		{
			// The key search runs once per instance, so a key found for one keyId stays cached
			// even if a later getCertificate call changes keyId.
			if (privateKey == null)
			{
				ArrayList template = new ArrayList();
				// CKA_CLASS = CKO_PRIVATE_KEY
				template.add(new CryptokiAttribute(0, Integer.valueOf(3)));
				// CKA_ID
				template.add(new CryptokiAttribute(258, keyId));
				// Up to 10 matching objects are returned and the first is used; zero matches
				// throws ERROR_PRIVATE_KEY_NOT_FOUND.
				List keys = session.getObjects().find(template, 10);
				System.out.println("Keys: " + keys.size());
				if (keys.size() == 0)
				{
					System.out.println("no prikey");
					throw new DigitalSignatureException(DigitalSignatureException.ERROR_PRIVATE_KEY_NOT_FOUND);
				}
				privateKey = (PrivateKey) keys.get(0);
			}
			// CKM_RSA_PKCS
			Mechanism mech = new Mechanism(1);
			// signInit runs on every call, so each sign is a separate single-part operation with
			// the cached key.
			session.signInit(mech, privateKey);
			return session.sign(dataToSign);
		}
		catch (Throwable t)
		{
			// sign declares no checked exceptions, so DigitalSignatureException and token errors
			// escape unchecked through sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	@Override
	public byte[] getCertificate() throws DigitalSignatureException
	{
		if (certificateHolder != null)
		{
			try
			{
				byte[] encoded = certificateHolder.getEncoded();
				// The key id is the CKA_ID of the token certificate with this encoding.
				ArrayList template = new ArrayList();
				// CKA_CLASS = CKO_CERTIFICATE, CKA_VALUE
				template.add(new CryptokiAttribute(0, Integer.valueOf(1)));
				template.add(new CryptokiAttribute(17, encoded));
				List certs = session.getObjects().find(template, 1);
				// If no token certificate has exactly this encoding, keyId keeps its earlier value
				// and the encoding is still returned.
				if (certs.size() > 0)
				{
					keyId = ((X509Certificate) certs.get(0)).getID();
				}
				return encoded;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_CMS);
			}
		}
		else
		{
			CertificateInfo info = selector.select(session);
			if (info == null)
			{
				throw new DigitalSignatureException(DigitalSignatureException.ERROR_CERTIFICATE_NOT_FOUND);
			}
			// The selector's id is used directly as the raw CKA_ID byte array.
			keyId = (byte[]) info.id;
			return info.rawValue;

		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
