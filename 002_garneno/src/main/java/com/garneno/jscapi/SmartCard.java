package com.garneno.jscapi;

import java.security.AccessController;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/**
 * A connection to the card in one reader. All commands go over the basic channel.
 */
public class SmartCard
{
    Reader reader;
    public static final String PROTOCOL_T0 = "T=0";
    public static final String PROTOCOL_T1 = "T=1";
    public static final String PROTOCOL_RAW = "RAW";
    public static final String PROTOCOL_Tx = "*";
    public static final String PROTOCOL_DEFAULT = "*";
    Card card;
    CardChannel channel;

    SmartCard(Reader reader, String protocol)
    {
        this.reader = reader;
        // Connects at construction. A failure surfaces as PCSCException and no object is returned.
        AccessController.doPrivileged(new SmartCardConnector(this, protocol));
    }

    /**
     * @return the smart card Answer To Reset
     */
    public byte[] getATR()
    {        
        return card.getATR().getBytes();
    }

    /**
     * @return the smart card active protocol
     */
    public String getProtocol()
    {
        return card.getProtocol();
    }

    /**
     * @return Reader object to which the smart card is connected. 
     */
    public Reader getReader()
    {
        return reader;
    }

    /**
     * @return true if a smart card is present in the reader 
     */
    public boolean isPresent()
    {
        return reader.isSmartCardPresent();
    }

    public void disconnect(boolean reset)
    {
        try
        {
            card.disconnect(reset);
            // The reader forgets this card only after a successful disconnect.
            reader.releaseSmartCard(null);
        }
        catch (CardException e)
        {
            throw new PCSCException(e.getLocalizedMessage());
        }
    }

    /**
     * Block until present card is remove from the reader 
     */
    public boolean WaitForSmartCardRemoved()
    {        
        return reader.WaitForSmartCardRemoved();
    }

    /**
     * Same as WaitForSmartCardRemoved function but it limit the wait timeout  
     * @param timeout in milliseconds.
     */
    public boolean WaitForSmartCardRemoved(int timeout)
    {        
        return reader.WaitForSmartCardRemoved(timeout);
    }

    /**
     * Sends a reader control code directly, without a command APDU.
     */
    public byte[] sendControl(int controlCode, byte data[])
    {
        try
        {
            return card.transmitControlCommand(controlCode, data);
        }
        catch (CardException e)
        {
            throw new PCSCException(e.getLocalizedMessage());
        }       
    }
    
    /**
     * Converts to the javax.smartcardio form and back. Status bytes are copied as values from 0 to
     * 255.
     */
    public ResponseAPDU send(CommandAPDU apdu)
    {
        // The javax.smartcardio constructor re-parses the bytes and rejects a malformed encoding
        // with IllegalArgumentException.
        javax.smartcardio.CommandAPDU cmd = new javax.smartcardio.CommandAPDU(apdu.getBytes());
        try
        {
            javax.smartcardio.ResponseAPDU rsp = channel.transmit(cmd);
            
            ResponseAPDU res = new ResponseAPDU();
            res.setData(rsp.getData());
            res.setSW1((short)rsp.getSW1());
            res.setSW2((short)rsp.getSW2());            
            return res;
        }
        catch (CardException e)
        {
            throw new PCSCException(e.getLocalizedMessage());
        }     
    }
}
