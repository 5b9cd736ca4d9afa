/*
 * Pairs a certificate's raw encoding with an identifier that CryptokiSigner reads as a byte array.
 */
package com.garneno.jdigitsign;

public class CertificateInfo
{
	public byte[] rawValue;
	public Object id;
}
