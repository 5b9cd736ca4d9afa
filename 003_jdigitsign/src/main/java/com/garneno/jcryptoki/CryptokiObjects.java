package com.garneno.jcryptoki;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * The objects of a session, searched by attribute template.
 */
public class CryptokiObjects
{
	// CKA_CLASS, CKO_CERTIFICATE, CKO_PRIVATE_KEY
	private static final long CLASS = 0, CERTIFICATE = 1, PRIVATE_KEY = 3;

	private Session session;

	CryptokiObjects(Session session)
	{
		this.session = session;
	}

	/**
	 * Finds at most max objects that match every CryptokiAttribute of the template; certificates
	 * come back as X509Certificate, private keys as PrivateKey.
	 */
	public List find(List template, int max)
	{
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[template.size()];
		for (int i = 0; i < attributes.length; i++)
		{
			attributes[i] = ((CryptokiAttribute) template.get(i)).toCK();
		}
		long[] handles;
		try
		{
			// PKCS#11 allows one search at a time per session; the finally below ends it even when
			// C_FindObjects fails, so a later find can start.
			session.pkcs11.C_FindObjectsInit(session.handle, attributes);
			try
			{
				// One call only, so matches beyond max are dropped.
				handles = session.pkcs11.C_FindObjects(session.handle, max);
			}
			finally
			{
				session.pkcs11.C_FindObjectsFinal(session.handle);
			}
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
		List objects = new ArrayList();
		for (long handle : handles)
		{
			CK_ATTRIBUTE[] cls = { new CK_ATTRIBUTE(CLASS) };
			try
			{
				session.pkcs11.C_GetAttributeValue(session.handle, handle, cls);
			}
			catch (PKCS11Exception e)
			{
				throw new CryptokiException(e);
			}
			// Handles of any other class are skipped, so the list can be shorter than handles.
			if (cls[0].getLong() == CERTIFICATE)
			{
				objects.add(new X509Certificate(session, handle));
			}
			else if (cls[0].getLong() == PRIVATE_KEY)
			{
				objects.add(new PrivateKey(handle));
			}
		}
		return objects;
	}
}
