package com.garneno.jscapi;

/**
 * A PC/SC failure (reader, connection or transmission), thrown unchecked with the message of the
 * underlying error.
 */
public class PCSCException extends RuntimeException
{
    /**
     * Unchecked, so reader and card calls need not declare it.
     */
    public PCSCException(String message)
    {
        super(message);
    }
}
