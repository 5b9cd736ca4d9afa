package com.garneno.jsmartosapi;

import com.garneno.jscapi.CommandAPDU;
import com.garneno.jscapi.ResponseAPDU;
import com.garneno.jscapi.SmartCard;

/**
 * Implentation of the SmartOS applet API.
 */
public class SmartOS {
	/** Base smart card instance that is used for all the communication. */
	protected SmartCard _smartCard;
	
	
	/* TLV parameter codes for Format and GetData commands. */
	public static final int MODE_CARDINFO	= 0x80;
	public static final int MODE_CARDID		= 0x81;
	public static final int MODE_CARDLIFECYCLE = 0x83;
	public static final int MODE_FORMAT_KEY_ERR_COUNT = 0x85;
	/* TLV parameter values for the card's life cycle information */
	public static final int LIFECYCLE_UNFORMATTED = 0x10;
	public static final int LIFECYCLE_FORMATTED = 0x20;
	
	/**
	 * Creates SmartOS class instance that sends its commands through the given card.
	 */
	public SmartOS(SmartCard smartCard) {
		_smartCard = smartCard;
	}
	

	
	/**
	 * Initializes card with "Format" command.
	 * @param key new card key
	 * @return response, returned by card, after formating attemption
	 */
	public ResponseAPDU Format(String key)
	{
		// The length byte is fixed at 0x0A whatever the key length, so the key is expected to
		// encode to exactly ten bytes; getBytes uses the platform default charset.
		CommandAPDU apdu = new CommandAPDU( 0xc0, 0x41, 0x00, 0x00, 0x0A, key.getBytes(), 0x00 );
		
		return _smartCard.send(apdu);
	}
	
	/**
	 * Get card information. Parameter code could equal to:
	 * MODE_CARDINFO, MODE_CARDID, MODE_CARDLIFECYCLE, MODE_FORMAT_KEY_ERR_COUNT
	 * 
	 * @return response, returned by card.
	 */
	public ResponseAPDU GetData(byte code)
	{
		CommandAPDU apdu;
		
		// The code goes in P2 and 0x7F is the expected response length; pass one of the MODE_
		// constants, narrowed to a byte.
		apdu = new CommandAPDU( 0x00, 0xCA, 0x00, code, 0x7F);
		
		return _smartCard.send(apdu);
	}
	
	
	/**
	 * Verify key
	 * @return response, returned by card.
	 */
	public ResponseAPDU VerifyPIN(byte number, String key)
	{
		//expand pin to eight bytes
		while (key.length() < 8)
			key += '0';
		
		// Keys shorter than eight characters are right-padded with '0', so "1234" is sent as
		// "12340000"; longer keys are sent unchanged and the length byte wraps above 127.
		CommandAPDU apdu = new CommandAPDU( 0x00, 0x20, 0x00, number, (byte)key.length(), key.getBytes());
		
		return _smartCard.send(apdu);
	}
	
	/**
	 * Change PIN.
	 * @return response, returned by card.
	 */
	public ResponseAPDU ChangeReferenceData(byte number, String newPin)
	{
		//expand pin to eight bytes
		while (newPin.length() < 8)
			newPin += '0';
		
		// Padding matches VerifyPIN, so a PIN set here verifies when the same unpadded string is
		// passed there.
		CommandAPDU apdu = new CommandAPDU( 0x00, 0x24, 0x00, number, (byte)newPin.length(), newPin.getBytes());
		
		return _smartCard.send(apdu);
	}
	
		
}
