package com.garneno.jsmartosapi;

import com.garneno.jscapi.CommandAPDU;
import com.garneno.jscapi.ResponseAPDU;
import com.garneno.jscapi.SmartCard;

/**
 * Implentation of the SmartOS K1 applet API.
 */
public class SmartOSK1 extends SmartOS {
	
	/* Memory types that are accessed by ReadBinary/UpdateBinary commands. */
	public static final byte PUBLIC_MEMORY = 0x01;
	public static final byte PRIVATE_MEMORY = 0x02;
	/* Keys */
	public static final byte PIN = 0x01;
	public static final byte PUK = 0x02;

	
	/**
	 * Creates SmartOSK1 instance that sends its commands through the given card.
	 */
	public SmartOSK1(SmartCard smartCard) {
		super(smartCard);
	}
	
	/**
	 * Read data from private/public memory
	 * @param type 01 for Public memory, 02 for Private memory
	 * @param offset offset
	 * @param length length
	 * @return response, returned by card
	 */
	public ResponseAPDU ReadBinary(byte type, byte offset, byte length)
	{
		// P1 selects public or private memory, P2 is the start offset and the last byte is the
		// number of bytes to read.
		CommandAPDU apdu = new CommandAPDU( 0x00, 0xB0, type, offset, length);
		
		return _smartCard.send(apdu);
	}
	
	/**
	 * Update memory. P1 and P2 used as an offset
	 * @param data data, that will be writen
	 */
	public ResponseAPDU UpdateBinary(short type, short offset, byte[] data)
	{
		int bytes_to_write = data.length;
		int buffer_offset = 0;
		ResponseAPDU rapdu = null;
		
		// Empty data skips the loop and returns null, not a card response.
		while (bytes_to_write > 0)
		{
			int current_write;
			
			//write in chunks of at most 128 bytes
			if (bytes_to_write > 128)
				current_write = 128;
			else
				current_write = bytes_to_write;

			// The offset is split big-endian across P1 and P2, so the type argument is not sent;
			// offset 300 gives P1 0x01, P2 0x2C.
			int address = offset + buffer_offset;
			CommandAPDU apdu = new CommandAPDU(	0x00, 0xD6, 
												(short)((address >> 8) & 0xFF), (byte)(address & 0xFF));			
			apdu.setData(data, buffer_offset, current_write);
			
			rapdu = _smartCard.send(apdu);
			// Stopping at the first failed chunk leaves the earlier chunks written.
			if (!rapdu.isSuccess())
				return rapdu;
			
			bytes_to_write -= current_write;
			buffer_offset += current_write;
		}
		
		// This is the response to the last chunk.
		return rapdu;
	}
	
	
}
