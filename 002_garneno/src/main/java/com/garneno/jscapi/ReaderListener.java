/*
 * Receives card insertion, removal and error events from a reader's watcher threads.
 */
package com.garneno.jscapi;

public interface ReaderListener
{
    void smartCardInserted(Reader reader);

    void smartCardRemoved(Reader reader);

    void exceptionOccurred(Reader reader, PCSCException exception);
}
