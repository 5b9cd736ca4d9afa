/*
 * Waits on its own thread for a card to enter the reader. If events are still enabled, it then
 * tells each listener of the insertion, pauses half a second and starts a CardRemovalWatcher, so
 * the two watchers take turns while events stay on. A PCSCException goes to every listener's
 * exceptionOccurred and ends the chain.
 */
package com.garneno.jscapi;

import java.util.Iterator;

final class CardInsertionWatcher
    implements Runnable
{
    private Reader reader;

    CardInsertionWatcher(Reader reader)
    {
        this.reader = reader;
    }

    public final synchronized void run()
    {
        boolean cardPresent = true;
        // The loop runs once: a true result exits it, and a false one returns on the next pass
        // without notifying anyone.
        do
        {
            if (!cardPresent)
                return;
            try
            {
                cardPresent = reader.WaitForSmartCardInserted(Reader.INFINITE);
            }
            catch (PCSCException e)
            {
                Iterator iterator = reader.listeners.iterator();
                while (iterator.hasNext()) 
                {
                    ReaderListener readerListener = (ReaderListener)iterator.next();
                    readerListener.exceptionOccurred(reader, e);
                }
                return;
            }
        } while (!cardPresent);
        if (reader.enableEvents)
        {
            Iterator iterator = reader.listeners.iterator();
            while (iterator.hasNext())
            {
                ReaderListener readerListener = (ReaderListener)iterator.next();
                readerListener.smartCardInserted(reader);
            }
            try
            {
                wait(500L);
            }
            catch (InterruptedException e) { }
            new Thread(new CardRemovalWatcher(reader)).start();
        }
    }
}
