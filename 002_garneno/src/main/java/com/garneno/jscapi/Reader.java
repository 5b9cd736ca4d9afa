package com.garneno.jscapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Wraps one PC/SC terminal, remembers the card last connected through it and holds the listeners
 * told of insertion and removal.
 */
public class Reader
{    
	private CardTerminal terminal;
    /**
     * Read directly by the watcher threads, which iterate it while notifying; copy-on-write, so a
     * listener may be added or removed meanwhile, even by itself in its callback.
     */
    List listeners;
    /**
     * A timeout of 0 makes the wait calls block with no time limit.
     */
    public static final int INFINITE = 0;
    boolean enableEvents;
    private SmartCard smartCard;
    
    Reader(CardTerminal terminal)
    {
        this.terminal = terminal;
        listeners = new CopyOnWriteArrayList();
    }

    /**
     * @return reader name
     */
    public String getName()
    {
        return terminal.getName();
    }

    public void addReaderListener(ReaderListener listener)
    {
        listeners.add(listener);
    }

    public void removeReaderListener(ReaderListener listener)
    {
        listeners.remove(listener);
    }

    final void addListeners(List listeners)
    {
        this.listeners.addAll(listeners);
    }

    final void removeListeners(List listeners)
    {
        this.listeners.removeAll(listeners);
    }

    /**
     * @return true if there is a smart card present 
     */
    public boolean isSmartCardPresent()
    {
        try
        {
            return terminal.isCardPresent();
        }
        catch (CardException e)
        {
            // PCSCException carries only the message of the CardException, not its cause.
            throw new PCSCException(e.getLocalizedMessage());
        }
    }

    /**
     * Connect to an existing smart card and return a smart card object.
     * For more informations about smart card, see PC/SC documentation.
     * @return SmartCard object
     */
    public SmartCard connect()
    {
        // Each connect replaces the remembered card.
        return smartCard = connect(SmartCard.PROTOCOL_DEFAULT);
    }

    /**
     * Connect to an existing smart card and return a smart card object.
     * For more informations about smart card, see PC/SC documentation.
     * @param protocol :
     * - Use PROTOCOL_DEFAULT to connect with any protocol. 
     * - Use PROTOCOL_T0 to connect with protocol T=0. 
     * - Use PROTOCOL_T1 to connect with protocol T=1. 
     * - Use PROTOCOL_RAW to connect with protocol RAW. 
     * - Use PROTOCOL_Tx to connect with protocol T=0 or T=1.
     * @return smart card object
     */
    public SmartCard connect(String protocol)
    {
        return smartCard = new SmartCard(this, protocol);
    }

    /**
     * @return active smart card object connected to the reader
     */
    public SmartCard getSmartCard()
    {
        return smartCard;
    }
    
    /**
     * The argument is ignored. The remembered card is always cleared.
     */
    final void releaseSmartCard(SmartCard smartCard)
    {
        this.smartCard = null;
    }

    /**
     * Block until a new card is present 
     */
    public boolean WaitForSmartCardInserted()
    {
        try
        {
            return terminal.waitForCardPresent(INFINITE);
        }
        catch (CardException e)
        {
            throw new PCSCException(e.getLocalizedMessage());
        }
    }

    /**
     * Same as WaitForSmartCardInserted function but it limit the wait timeout
     * @param timeout in milliseconds. 
     */
    public boolean WaitForSmartCardInserted(int timeout)
    {
        try
        {
            return terminal.waitForCardPresent(timeout);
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
        try
        {
            return terminal.waitForCardAbsent(INFINITE);
        }
        catch (CardException e)
        {
            throw new PCSCException(e.getLocalizedMessage());
        }
    }

    /**
     * Same as WaitForSmartCardRemoved function but it limit the wait timeout  
     * @param timeout in milliseconds.
     */
    public boolean WaitForSmartCardRemoved(int timeout)
    {
        try
        {
            return terminal.waitForCardAbsent(timeout);
        }
        catch (CardException e)
        {
            throw new PCSCException(e.getLocalizedMessage());
        }
    }

    final CardTerminal getTerminal()
    {
        return terminal;
    }

    /**
     * Enabling starts one watcher thread, chosen by whether a card is present now. The watchers
     * then hand over to each other on every insertion and removal. Disabling only clears the flag:
     * a watcher already waiting keeps blocking until the next change, then notifies no one and
     * ends.
     */
    public void setEnableEvents(boolean enableEvents)
    {
        if (!this.enableEvents && enableEvents)
        {
            this.enableEvents = enableEvents;
            if (isSmartCardPresent())
            {
                new Thread(new CardRemovalWatcher(this)).start();
            } else
            {
                new Thread(new CardInsertionWatcher(this)).start();
            }
        } else
        if (this.enableEvents && !enableEvents)
            this.enableEvents = enableEvents;
    }

    public boolean isEnableEvents()
    {
        return enableEvents;
    }
}
