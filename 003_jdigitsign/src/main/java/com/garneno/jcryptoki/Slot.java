/*
 * A slot id bound to its module; Token and its sessions reuse the same PKCS11 instance.
 */
package com.garneno.jcryptoki;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Slot
{
	// CKF_TOKEN_PRESENT
	private static final long TOKEN_PRESENT = 1;

	private PKCS11 pkcs11;
	private long id;

	Slot(PKCS11 pkcs11, long id)
	{
		this.pkcs11 = pkcs11;
		this.id = id;
	}

	public boolean isTokenPresent()
	{
		try
		{
			// Masks the CKF_TOKEN_PRESENT bit of the slot info flags.
			return (pkcs11.C_GetSlotInfo(id).flags & TOKEN_PRESENT) != 0;
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
	}

	/**
	 * Does not check isTokenPresent first.
	 */
	public Token getToken()
	{
		return new Token(pkcs11, id);
	}
}
