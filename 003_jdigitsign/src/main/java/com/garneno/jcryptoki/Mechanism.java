package com.garneno.jcryptoki;

public class Mechanism
{
	/**
	 * Sent by Session.signInit as a CK_MECHANISM with no parameter.
	 */
	long type;

	/**
	 * @param type a CKM_* value (CKM_RSA_PKCS = 1)
	 */
	public Mechanism(int type)
	{
		this.type = type;
	}
}
