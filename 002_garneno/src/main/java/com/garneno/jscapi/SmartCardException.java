/*
 * Checked exception carrying a status word, shown in hex in the message, so 0x6A82 reads
 * "SmartCard error: 6a82".
 */
package com.garneno.jscapi;

import java.math.BigInteger;

public class SmartCardException extends Exception
{
    private short sw1sw2;

    public SmartCardException(short sw1sw2)
    {
        super("SmartCard error: " + BigInteger.valueOf(sw1sw2).toString(16));
        this.sw1sw2 = sw1sw2;
    }

    public short getSW1SW2()
    {
        return sw1sw2;
    }
}
