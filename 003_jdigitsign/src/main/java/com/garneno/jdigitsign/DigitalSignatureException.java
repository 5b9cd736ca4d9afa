/*
 * Checked exception that carries a numeric error code, which getErrorCode returns and which also
 * ends the message. The library's own codes are ERROR_BASE plus offsets 0xA0 to 0xAC.
 * DigitalSignerCryptoki also passes token return codes through the same constructors.
 */
package com.garneno.jdigitsign;

public class DigitalSignatureException extends Exception
{
	public static final long ERROR_BASE = 0x08100000;

	public static final long ERROR_NO_SLOTS_FOUND = ERROR_BASE + 0xA0;
	public static final long ERROR_INVALID_SLOT_INDEX = ERROR_BASE + 0xA1;
	public static final long ERROR_NO_TOKEN_INSERTED = ERROR_BASE + 0xA2;
	public static final long ERROR_CANCELLED = ERROR_BASE + 0xA3;
	public static final long ERROR_CERTIFICATE_NOT_FOUND = ERROR_BASE + 0xA4;
	public static final long ERROR_PRIVATE_KEY_NOT_FOUND = ERROR_BASE + 0xA5;
	public static final long ERROR_INVALID_CMS = ERROR_BASE + 0xA6;
	public static final long ERROR_TSP_EXCEPTION = ERROR_BASE + 0xA7;
	public static final long ERROR_NO_MATCHING_ATR_FOUND = ERROR_BASE + 0xA8;
	public static final long ERROR_COUNTERSIGNATURE = ERROR_BASE + 0xA9;
	public static final long ERROR_VERIFY = ERROR_BASE + 0xAA;
	public static final long ERROR_PDF_SIGNATURE_EXCEPTION = ERROR_BASE + 0xAB;

	public static final long ERROR_WRONG_PIN = ERROR_BASE + 0xAC;

	private long errorCode;

	/**
	 * The message is the text, a space, then the code in decimal; for example,
	 * ERROR_CERTIFICATE_NOT_FOUND gives a message ending in "Error n. 135266468".
	 */
	public DigitalSignatureException(long errorCode, String s)
	{
		super(s + " Error n. " + errorCode );
		this.errorCode = errorCode;
	}

	public DigitalSignatureException(long errorCode)
	{
		super("Error n. " + errorCode);
		this.errorCode = errorCode;
	}

	public long getErrorCode()
	{
		return errorCode;
	}

}
