package com.garneno.jcryptoki;

public class Certificate
{
	// CKA_VALUE
	private static final long VALUE = 0x11;

	Session session;
	long handle;

	Certificate(Session session, long handle)
	{
		this.session = session;
		this.handle = handle;
	}

	/**
	 * The DER encoding of the certificate (CKA_VALUE).
	 */
	public byte[] getValue()
	{
		// Reads the attribute from the token on every call; nothing is cached here.
		return session.getAttribute(handle, VALUE);
	}
}
