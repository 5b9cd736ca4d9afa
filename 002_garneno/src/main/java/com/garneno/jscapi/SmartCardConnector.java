/*
 * Opens the connection for a SmartCard inside doPrivileged: it connects the reader's terminal with
 * the requested protocol and stores the card and its basic channel in the SmartCard fields that
 * send uses. A CardException becomes a PCSCException, and run returns null.
 */
package com.garneno.jscapi;

import java.security.PrivilegedAction;

import javax.smartcardio.CardException;

final class SmartCardConnector
    implements PrivilegedAction
{
    private SmartCard smartCard;
    private final String protocol;

    SmartCardConnector(SmartCard smartCard, String protocol)
    {
        this.smartCard = smartCard;
        this.protocol = protocol;
    }

    private Void connect()
    {
        try
        {
            smartCard.card = smartCard.reader.getTerminal().connect(protocol);
            smartCard.channel = smartCard.card.getBasicChannel();
        }
        catch (CardException e)
        {
            throw new PCSCException(e.getLocalizedMessage());
        }
        return null;
    }

    public final Object run()
    {
        return connect();
    }
}
