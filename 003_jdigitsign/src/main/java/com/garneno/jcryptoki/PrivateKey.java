/*
 * Holds only the object handle that Session.signInit passes to C_SignInit.
 */
package com.garneno.jcryptoki;

public class PrivateKey
{
	long handle;

	PrivateKey(long handle)
	{
		this.handle = handle;
	}
}
