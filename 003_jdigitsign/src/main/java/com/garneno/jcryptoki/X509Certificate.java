/*
 * Adds a CKA_ID read, returned as raw bytes through Session.getAttribute.
 */
package com.garneno.jcryptoki;

public class X509Certificate extends Certificate
{
	// CKA_ID
	private static final long ID = 0x102;

	X509Certificate(Session session, long handle)
	{
		super(session, handle);
	}

	public byte[] getID()
	{
		return session.getAttribute(handle, ID);
	}
}
