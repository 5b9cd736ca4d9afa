/*
 * Builds command APDUs for PIN verification, reference-data change, file selection and binary read
 * and update, and sends each through the wrapped SmartCard. PINs are padded with 0xFF characters
 * to eight and encoded as ISO-8859-1, one byte per character. Reads and writes longer than 128
 * bytes are split into 128-byte commands whose offset is carried in P1 (high byte) and P2 (low
 * byte).
 */
package com.garneno.jcardosapi;

import com.garneno.jscapi.CommandAPDU;
import com.garneno.jscapi.ResponseAPDU;
import com.garneno.jscapi.SmartCard;
import com.garneno.jscapi.SmartCardException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class CardOS
{
    /**
     * Every command in this class goes out through this card's send.
     */
    protected SmartCard _smartCard;
    
    public CardOS(SmartCard smartCard)
    {
        _smartCard = smartCard;
    }
    
    public ResponseAPDU VerifyPIN(byte pinNumber, String pin)
    {
    	// Pads short PINs to eight bytes: "1234" gets four 0xFF characters, which ISO-8859-1
    	// encodes as bytes 0xFF; a PIN of eight or more characters is sent as is.
    	while (pin.length() < 8)
    		pin += (char) 0xFF;
    	// P2 sets the top bit over the PIN number, so PIN 1 gives 0x81; Lc is the padded length.
    	CommandAPDU apdu = new CommandAPDU(0, 0x20, 0, 0x80 | pinNumber, (byte)pin.length(), pin.getBytes(StandardCharsets.ISO_8859_1));
        return _smartCard.send(apdu);
    }
    
    public ResponseAPDU ChangeReferenceData(byte pinNumber, String pin)
    {
    	while (pin.length() < 8)
    		pin += (char) 0xFF;
    	CommandAPDU apdu = new CommandAPDU(0, 0x24, 0, 0x80 | pinNumber, (byte)pin.length(), pin.getBytes(StandardCharsets.ISO_8859_1));
        return _smartCard.send(apdu);
    }
    
    public ResponseAPDU ChangeReferenceData(byte pinNumber, String oldPin, String newPin)
    {
    	while (oldPin.length() < 8)
    		oldPin += (char) 0xFF;
    	while (newPin.length() < 8)
    		newPin += (char) 0xFF;
    	// The data is the old PIN followed by the new one, so two short PINs give 16 bytes.
    	CommandAPDU apdu = new CommandAPDU(0, 0x24, 0, 0x80 | pinNumber, ((byte)oldPin.length()) + newPin.length(), (oldPin + newPin).getBytes(StandardCharsets.ISO_8859_1));
        return _smartCard.send(apdu);
    }

    public static final byte SELECT_MODE_NORMAL = 0;
    public static final byte SELECT_MODE_PARENT = 3;
    public static final byte SELECT_MODE_BY_AID = 4;
    public static final byte SELECT_MODE_ABSOLUTE = 8;
    public static final byte SELECT_MODE_RELATIVE = 9;
    
    public ResponseAPDU SelectFile(byte selectMode, String fileIndex)
    {
       
       // Hex string to bytes, two digits a byte: "3F00" gives 3F 00, "A000" A0 00 and "0001" 00 01.
       byte[] fileId = HexFormat.of().parseHex(fileIndex);
	   // Le is 0, so getBytes appends a trailing 00 after the file ID.
	   CommandAPDU apdu = new CommandAPDU(0, 0xA4, selectMode, 0, fileId.length, fileId, 0);
       return _smartCard.send(apdu);
    }
   
    /**
     * Reads totalLength bytes from offset 0 with one READ BINARY per 128 bytes, so 300 asks for
     * 128 at 0, 128 at 128 and 44 at 256. A non-success status throws with its status word, and an
     * empty reply ends the read early with the bytes gathered so far; zero or less returns an
     * empty array.
     */
    public byte[] ReadBinary(int totalLength) throws SmartCardException
    {  
       ByteArrayOutputStream buffer = new ByteArrayOutputStream();
       int currLen = 0;
       while (currLen < totalLength)
       {
	 	// The offset splits into P1 and P2, so 256 gives 0x01 and 0x00.
	 	ResponseAPDU retApdu = ReadBinary((byte) (currLen >> 8), (byte) currLen,
		        (short) ((totalLength - currLen) < 128 ? totalLength - currLen : 128));
		 	
	 	if (!retApdu.isSuccess())
	 		throw new SmartCardException(retApdu.getSW1SW2());
	 	else if (retApdu.getData().length == 0)
	 		break;
	 	try 
	 	{
	       buffer.write(retApdu.getData());
	       currLen += 128;
	 	} catch (IOException e) {
	 	    throw new RuntimeException(e.getMessage());
	 	} 
       }
       return buffer.toByteArray();
    }
    
    public ResponseAPDU ReadBinary(byte offsetHi, byte offsetLo, short le)
    {
       CommandAPDU apdu = new CommandAPDU(0, 0xB0, offsetHi, offsetLo, le);
       return _smartCard.send(apdu);
    }
    
    public ResponseAPDU UpdateBinary(byte offsetHi, byte offsetLo, byte[] data, short offset, short dataLen)
    {
       CommandAPDU apdu = new CommandAPDU(0, 0xD6, offsetHi, offsetLo);
       apdu.setData(data, offset, dataLen);
       return _smartCard.send(apdu);
    }
    
    /**
     * Writes in 128-byte chunks from offset offsetHi:offsetLo, so 300 bytes from 0 go as 128, 128
     * and 44 at offsets 0, 128 and 256.
     * Returns the last response and stops at the first failure. Empty data returns null.
     */
    public ResponseAPDU UpdateBinary(short offsetHi, short offsetLo, byte[] data)
    {
    	ResponseAPDU res = null;
    	int length = data.length;
    	
    	int count = 0;
		while(length > 0)
		{
			int chunkLength = 128;
			if (length > 128)
			{
			   length -= chunkLength;
			}
			else
			{
			   chunkLength = length;
			   length = 0;
			}
			
			
			// Adds the bytes already sent to the start offset: start 0x0100 after one chunk gives
			// 0x0180, sent as P1 0x01 and P2 0x80.
			int address = ((offsetHi & 0xFF) << 8 | offsetLo & 0xFF) + count;
			CommandAPDU apdu = new CommandAPDU(0, 0xD6, 
					(short) ((address >> 8) & 0xFF), (byte) ( address & 0xFF));
			apdu.setData(data, count, chunkLength);
			count += chunkLength;
			res = _smartCard.send(apdu);
			if (!res.isSuccess())
				break;
		}
		return res;
    }
}
