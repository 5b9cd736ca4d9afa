/*
 * Lists readers: getActiveReaders keeps only terminals with a card present and getPluggedReaders
 * keeps all of them. Each runs a ReaderListBuilder inside AccessController.doPrivileged and
 * returns its Readers, which is empty when the listing fails.
 */
package com.garneno.jscapi;

import java.security.AccessController;

public class SmartCardManager
{
    public static String VERSION = "1.1.4";

    public SmartCardManager()
    {
    }
    
    static
    {
    	byte[] enc_key = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, 
    			(byte) 0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
    			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
    			(byte)0x00, (byte)0x00, (byte)0x00 };
    }
    
    public static void setLicense(String licenseName, String licenseKey)
    {
    }
    
    public Readers getActiveReaders()
    {
        return listReaders(true);
    }

    public Readers getPluggedReaders()
    {
        return listReaders(false);
    }

    private Readers listReaders(boolean activeOnly)
    {        
    	// Logs each listing request to standard output.
    	System.out.println("GetReaderList " + activeOnly);
    	return (Readers)AccessController.doPrivileged(new ReaderListBuilder(this, activeOnly));
    }

    
}
