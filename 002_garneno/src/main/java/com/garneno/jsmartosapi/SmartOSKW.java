package com.garneno.jsmartosapi;

import com.garneno.jscapi.CommandAPDU;
import com.garneno.jscapi.ResponseAPDU;
import com.garneno.jscapi.SmartCard;

/**
 * Implentation of the SmartOS KW applet API.
 *
 */
public class SmartOSKW extends SmartOS {
	
	/* Keys */
	public static final int USER_PIN = 0x01;
	public static final int ADMIN_PIN = 0x02;
	/* TLV flag codes */
	public static final int MODE_FORMAT_USER_PIN_ERR_COUNT = 0x86;
	public static final int MODE_FORMAT_ADMIN_PIN_ERR_COUNT = 0x87;

	
	/**
	 * Creates SmartOSKW class instance that sends its commands through the given card.
	 */
	public SmartOSKW(SmartCard smartCard) {
		super(smartCard);
	}

	/**
	 * Read Owner data.
	 */
	public ResponseAPDU ReadOwnerData(byte offset, byte flag, byte length)
	{
		// Class byte 0x80 marks these as proprietary commands, not the ISO READ/UPDATE BINARY used
		// by SmartOSK1.
		CommandAPDU apdu = new CommandAPDU( 0x80, 0xB0, offset, flag, length);

		return _smartCard.send(apdu);
	}

	/**
	 * Write Owner data.
	 * @param offset param1 of attemption
	 * @param flag param2 of attemption
	 * @param data raw data that will be written
	 */
	public ResponseAPDU WriteOwnerData(byte offset, byte flag, byte[] data)
	{
		// The length is cast to a byte, so data over 255 bytes gives a wrong length field.
		CommandAPDU apdu = new CommandAPDU( 0x80, 0xD6, offset, flag, (byte) data.length, data);

		return _smartCard.send(apdu);
	}

	/**
	 * Set balance in wallet applet.
	 */
	public ResponseAPDU SetBalance(int amount)
	{
		byte [] data = new byte[4];

		// The amount is encoded big-endian in four bytes; 1000 (0x3E8) becomes 00 00 03 E8. A
		// negative value is sent in two's complement.
		data[0] = (byte)(amount >> 24);
		data[1] = (byte)(amount >> 16);
		data[2] = (byte)(amount >> 8);
		data[3] = (byte)amount;

		CommandAPDU apdu = new CommandAPDU( 0x80, 0xD3, 0x00, 0x00, 4, data);

		return _smartCard.send(apdu);
	}

	/**
	 * Get balance from wallet applet.
	 */
	public ResponseAPDU GetBalance()
	{
		// Four bytes are expected back, matching the four-byte big-endian amount sent by
		// SetBalance.
		CommandAPDU apdu = new CommandAPDU( 0x80, 0xB1, 0x00, 0x00, 4);

		return _smartCard.send(apdu);
	}

	/**
	 * Increase balance in wallet applet.
	 */
	public ResponseAPDU IncreaseBalance(int amount)
	{
		byte [] data = new byte[4];

		// Same four-byte big-endian encoding as SetBalance; only the instruction byte differs.
		data[0] = (byte)(amount >> 24);
		data[1] = (byte)(amount >> 16);
		data[2] = (byte)(amount >> 8);
		data[3] = (byte)amount;

		CommandAPDU apdu = new CommandAPDU( 0x80, 0xD1, 0x00, 0x00, 4, data);

		return _smartCard.send(apdu);
	}

	/**
	 * Decrease balance in wallet applet.
	 */
	public ResponseAPDU DecreaseBalance(int amount)
	{
		byte [] data = new byte[4];

		// Same four-byte big-endian encoding as SetBalance, sent with instruction 0xD2.
		data[0] = (byte)(amount >> 24);
		data[1] = (byte)(amount >> 16);
		data[2] = (byte)(amount >> 8);
		data[3] = (byte)amount;

		CommandAPDU apdu = new CommandAPDU( 0x80, 0xD2, 0x00, 0x00, 4, data);

		return _smartCard.send(apdu);
	}

}
