package com.garneno.jdigitsign;

/**
 * An interface that can be implemented to provide signing facilites to this library.
 *
 */
public interface PKCS1Signer {
	
	/**
	 * Signs the given data.
	 * 
	 * @param data
	 * @return The signature as byte[].
	 */
	public byte[] sign(byte[] data);

	/**
	 * Gets the certificate for the associated private key that is being
	 * used to sign.
	 * 
	 * @return The certificate as byte[].
	 * @throws DigitalSignatureException
	 */
	public byte[] getCertificate() throws DigitalSignatureException;
}
