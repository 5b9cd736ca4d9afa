package com.garneno.jscapi;

/**
 * Callbacks run on the watcher threads, not the caller's thread.
 */
public interface ReaderListener
{
    public abstract void smartCardInserted(Reader reader);

    public abstract void smartCardRemoved(Reader reader);

    public abstract void exceptionOccurred(Reader reader, PCSCException pcscexception);
}
