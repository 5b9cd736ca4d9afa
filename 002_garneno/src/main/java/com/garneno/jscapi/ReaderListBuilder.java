package com.garneno.jscapi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Builds the reader list inside doPrivileged. It first resets the PC/SC context through reflection
 * on JDK internal classes, where they are present and open.
 */
final class ReaderListBuilder implements PrivilegedAction
{
    private SmartCardManager manager;
    private final boolean activeOnly;

    ReaderListBuilder(SmartCardManager manager, boolean activeOnly)
    {
        this.manager = manager;
        this.activeOnly = activeOnly;
    }

    private Readers buildReaders()
    {    
    	List arr = null;
        Readers array = new Readers();
        try
        {
            // If a PC/SC context already exists, establish a fresh one
            // and clear the cached terminal map. Where the internal classes are absent or not
            // open to this library, the readers are listed without that reset.
            try
            {
            Class<?> cls = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field f = cls.getDeclaredField("contextId");
    	    f.setAccessible(true);
    	    // A non-zero contextId means an earlier context exists. A new one is established at
    	    // user scope and stored, so later calls use it.
    	    if (f.getLong(cls) != 0) 
    	    {               	
	    	   	Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
	    	   	
	    	   	Method scardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{Integer.TYPE});
	    	   	scardEstablishContext.setAccessible(true);
	    	   	  
	    	   	Field f2 = pcsc.getDeclaredField("SCARD_SCOPE_USER");
	    	   	f2.setAccessible(true);
	    	   	   
	    	    f.setLong(cls, (Long)scardEstablishContext.invoke(pcsc, Integer.valueOf(f2.getInt(pcsc))));
	    	    TerminalFactory tf2 = TerminalFactory.getDefault();
	    	    CardTerminals terminals2 = tf2.terminals();
	    	    
	    	    // The cached terminal map is cleared so terminals listed earlier are not reused.
	    	    Field terminalsField = cls.getDeclaredField("terminals");
	    	    terminalsField.setAccessible(true);
	    	    Class<?> c2 = Class.forName("java.util.Map");
	    	    Method clearMethod = c2.getDeclaredMethod("clear", new Class[] {});   	    	
	    	    clearMethod.invoke(terminalsField.get(terminals2));    				
    	    }
            }
            catch (Exception e)
            {
            }
            
            // Uses a new factory each time rather than the default instance, so the list reflects
            // the readers plugged in now.
            TerminalFactory tf = TerminalFactory.getInstance(TerminalFactory.getDefaultType(), null);                     	
            if (activeOnly)
            	arr = tf.terminals().list(CardTerminals.State.CARD_PRESENT);
            else
            	arr = tf.terminals().list();
            
            System.out.println("terminals " + arr.size());
        }
        catch (Exception e)
        {
            // Any failure of the listing yields an empty list rather than an exception.
            return array;
        }
        Iterator i$ = arr.iterator();
        do
        {
            if (!i$.hasNext())
                break;
            CardTerminal cardTerminal = (CardTerminal)i$.next();
            array.add(new Reader(cardTerminal));
        } while (true);
        return array;
    }

    public final Object run()
    {
        return buildReaders();
    }
}
