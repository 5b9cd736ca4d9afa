/*
 * Holds a card reply as data plus the two status bytes, filled by SmartCard.send; getBytes joins
 * them back as data followed by SW1 and SW2.
 */
package com.garneno.jscapi;

public class ResponseAPDU
{
    private short sw1;
    private short sw2;
    private byte data[];

    ResponseAPDU()
    {
        data = new byte[0];
    }

    public boolean isSuccess()
    {
        // Success means SW1 from 0x90 to 0x9F, or 0x61.
        if (sw1 >= 144 && sw1 <= 159 || sw1 == 97)
            return true;
        else
            return false;
    }

    public short getSW1()
    {
        return sw1;
    }

    final void setSW1(short sw1)
    {
        this.sw1 = sw1;
    }

    public short getSW2()
    {
        return sw2;
    }

    final void setSW2(short sw2)
    {
        this.sw2 = sw2;
    }

    public byte[] getData()
    {
        return data;
    }

    final void setData(byte data[])
    {
        this.data = data;
    }

    public short getSW1SW2()
    {
        // Packs the two bytes into a short, so 0x90 0x00 becomes -28672.
        return (short)((sw1 << 8) + sw2);
    }

    public byte[] getBytes()
    {
        byte[] apdu = new byte[2 + data.length];
        System.arraycopy(data, 0, apdu, 0, data.length);
        apdu[apdu.length - 2] = (byte)sw1;
        apdu[apdu.length - 1] = (byte)sw2;
        return apdu;
    }
}
