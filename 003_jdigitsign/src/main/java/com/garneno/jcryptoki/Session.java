/*
 * Wraps one session handle on a PKCS#11 module. Each method forwards to the matching C_ call with
 * that handle and rethrows PKCS11Exception as CryptokiException with the same CK_RV. Under
 * PKCS#11, signInit must precede each sign, because C_Sign ends the operation. Private keys are
 * normally found only after login.
 */
package com.garneno.jcryptoki;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Session
{
	PKCS11 pkcs11;
	long handle;

	Session(PKCS11 pkcs11, long handle)
	{
		this.pkcs11 = pkcs11;
		this.handle = handle;
	}

	public void close()
	{
		try
		{
			pkcs11.C_CloseSession(handle);
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
	}

	/**
	 * @param userType CKU_SO = 0, CKU_USER = 1
	 */
	public void login(int userType, String pin)
	{
		try
		{
			pkcs11.C_Login(handle, userType, pin.toCharArray());
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
	}

	public void logout()
	{
		try
		{
			pkcs11.C_Logout(handle);
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
	}

	public CryptokiObjects getObjects()
	{
		return new CryptokiObjects(this);
	}

	public void signInit(Mechanism mechanism, PrivateKey key)
	{
		try
		{
			pkcs11.C_SignInit(handle, new CK_MECHANISM(mechanism.type), key.handle);
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
	}

	public byte[] sign(byte[] data)
	{
		try
		{
			return pkcs11.C_Sign(handle, data);
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
	}

	/**
	 * Builds a one-attribute template with no value, lets the library fill it, and returns the
	 * filled bytes. Certificate.getValue and X509Certificate.getID read through here.
	 */
	byte[] getAttribute(long object, long type)
	{
		CK_ATTRIBUTE[] template = { new CK_ATTRIBUTE(type) };
		try
		{
			pkcs11.C_GetAttributeValue(handle, object, template);
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
		return template[0].getByteArray();
	}
}
