package com.garneno.jcryptoki;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

/**
 * One template attribute: a CKA_* type and its value (a number such as CKA_CLASS, or bytes such
 * as CKA_ID).
 */
public class CryptokiAttribute
{
	private long type;
	private Object value;

	public CryptokiAttribute(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	CK_ATTRIBUTE toCK()
	{
		// Any Number goes in as a long; other values such as byte arrays pass unchanged.
		if (value instanceof Number)
		{
			return new CK_ATTRIBUTE(type, ((Number) value).longValue());
		}
		return new CK_ATTRIBUTE(type, value);
	}
}
