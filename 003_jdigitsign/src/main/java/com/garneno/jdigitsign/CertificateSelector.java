package com.garneno.jdigitsign;

/**
 * Chooses the signing certificate from the open session; returns null when none can be chosen.
 */
public interface CertificateSelector
{
	/**
	 * Returns the certificate information that will be used in the signing
	 * operation.
	 * If it's not possible to get a certificate, null must be returned
	 * @param session
	 */
	CertificateInfo select(Object session);
}
