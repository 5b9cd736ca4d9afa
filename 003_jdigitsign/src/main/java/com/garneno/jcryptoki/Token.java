/*
 * Opens sessions on one slot id of the shared module.
 */
package com.garneno.jcryptoki;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Token
{
	private PKCS11 pkcs11;
	private long slotId;

	Token(PKCS11 pkcs11, long slotId)
	{
		this.pkcs11 = pkcs11;
		this.slotId = slotId;
	}

	/**
	 * @param flags CKF_* session flags (CKF_SERIAL_SESSION = 4)
	 */
	public Session openSession(int flags)
	{
		try
		{
			// No application callback is given. PKCS#11 requires CKF_SERIAL_SESSION in flags, so
			// other flag values fail in C_OpenSession.
			return new Session(pkcs11, pkcs11.C_OpenSession(slotId, flags, null, null));
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
	}
}
