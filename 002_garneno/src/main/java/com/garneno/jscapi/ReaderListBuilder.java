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
    	List terminalList = null;
        Readers readers = new Readers();
        try
        {
            // If a PC/SC context already exists, establish a fresh one
            // and clear the cached terminal map. Where the internal classes are absent or not
            // open to this library, the readers are listed without that reset.
            try
            {
            Class<?> terminalsClass = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextId = terminalsClass.getDeclaredField("contextId");
    	    contextId.setAccessible(true);
    	    // A non-zero contextId means an earlier context exists. A new one is established at
    	    // user scope and stored, so later calls use it.
    	    if (contextId.getLong(terminalsClass) != 0) 
    	    {               	
	    	   	Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
	    	   	
	    	   	Method scardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{Integer.TYPE});
	    	   	scardEstablishContext.setAccessible(true);
	    	   	  
	    	   	Field userScope = pcsc.getDeclaredField("SCARD_SCOPE_USER");
	    	   	userScope.setAccessible(true);
	    	   	   
	    	    contextId.setLong(terminalsClass, (Long)scardEstablishContext.invoke(pcsc, Integer.valueOf(userScope.getInt(pcsc))));
	    	    TerminalFactory defaultFactory = TerminalFactory.getDefault();
	    	    CardTerminals defaultTerminals = defaultFactory.terminals();
	    	    
	    	    // The cached terminal map is cleared so terminals listed earlier are not reused.
	    	    Field terminalsField = terminalsClass.getDeclaredField("terminals");
	    	    terminalsField.setAccessible(true);
	    	    Class<?> mapClass = Class.forName("java.util.Map");
	    	    Method clearMethod = mapClass.getDeclaredMethod("clear", new Class[] {});   	    	
	    	    clearMethod.invoke(terminalsField.get(defaultTerminals));    				
    	    }
            }
            catch (Exception e)
            {
            }
            
            // Uses a new factory each time rather than the default instance, so the list reflects
            // the readers plugged in now.
            TerminalFactory factory = TerminalFactory.getInstance(TerminalFactory.getDefaultType(), null);                     	
            if (activeOnly)
            	terminalList = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
            else
            	terminalList = factory.terminals().list();
            
            System.out.println("terminals " + terminalList.size());
        }
        catch (Exception e)
        {
            // Any failure of the listing yields an empty list rather than an exception.
            return readers;
        }
        Iterator iterator = terminalList.iterator();
        while (iterator.hasNext())
        {
            CardTerminal cardTerminal = (CardTerminal)iterator.next();
            readers.add(new Reader(cardTerminal));
        }
        return readers;
    }

    public final Object run()
    {
        return buildReaders();
    }
}
