package com.garneno.jcryptoki;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A PKCS#11 error; getCKR is the CK_RV the library returned.
 */
public class CryptokiException extends RuntimeException
{
	private long ckr;

	public CryptokiException(long ckr, String message)
	{
		super(message);
		this.ckr = ckr;
	}

	/**
	 * Takes the wrapper's error code as the CK_RV, with its message.
	 */
	CryptokiException(PKCS11Exception e)
	{
		this(e.getErrorCode(), e.getMessage());
	}

	public long getCKR()
	{
		return ckr;
	}
}
