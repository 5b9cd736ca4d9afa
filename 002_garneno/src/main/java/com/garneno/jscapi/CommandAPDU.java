/*
 * Holds a command APDU as separate header fields, a data body with its length Lc and an expected
 * length Le, where -1 in lc or le marks the field as absent; getBytes writes it out in short form.
 * Data lives in a fixed 256-byte buffer, of which only the first lc bytes count.
 */
package com.garneno.jscapi;

public class CommandAPDU
{
    private int cla;
    private int ins;
    private int p1;
    private int p2;
    private int lc;
    private byte[] data;
    private int le;

    public CommandAPDU()
    {
        lc = -1;
        data = new byte[256];
        le = -1;
    }

    public CommandAPDU(int cla, int ins, int p1, int p2)
    {
        this();
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, int le)
    {
        this(cla, ins, p1, p2);
        this.le = le;
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, int lc, byte[] data)
    {
        this(cla, ins, p1, p2);
        this.lc = lc;
        // Copies the first lc bytes, so an lc above data.length or 256 throws
        // IndexOutOfBoundsException.
        System.arraycopy(data, 0, this.data, 0, lc);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, int lc, byte[] data, int le)
    {
        this(cla, ins, p1, p2, lc, data);
        this.le = le;
    }

    /**
     * Parses raw bytes: with exactly five, the fifth is Le; with more, it is Lc, followed by lc
     * data bytes and an optional Le, so 00 A4 00 00 02 3F 00 00 gives lc 2 and le 0. Header bytes
     * are sign-extended here, but getBytes casts them back unchanged.
     */
    public CommandAPDU(byte apdu[])
    {
        this(apdu[0], apdu[1], apdu[2], apdu[3]);
        if (apdu.length == 5)
        {
            lc = -1;
            le = apdu[4] & 0xFF;
        } else
        if (apdu.length > 5)
        {
            lc = apdu[4] & 0xFF;
            if (lc > 0)
                System.arraycopy(apdu, 5, data, 0, lc);
            if (apdu.length > 5 + lc)
                le = apdu[5 + lc] & 0xFF;
            else
                le = -1;
        } else
        {
            lc = -1;
            le = -1;
        }
    }

    public int getCLA()
    {
        return cla;
    }

    public void setCLA(int cla)
    {
        this.cla = cla;
    }

    public int getINS()
    {
        return ins;
    }

    public void setINS(int ins)
    {
        this.ins = ins;
    }

    public int getP1()
    {
        return p1;
    }

    public void setP1(int p1)
    {
        this.p1 = p1;
    }

    public int getP2()
    {
        return p2;
    }

    public void setP2(int p2)
    {
        this.p2 = p2;
    }

    public int getLC()
    {
        return lc;
    }

    public void setLC(int lc)
    {
        this.lc = lc;
    }

    public int getP3()
    {
        return lc;
    }

    public void setP3(int lc)
    {
        this.lc = lc;
    }

    /**
     * Returns the whole internal buffer, not trimmed to lc.
     */
    public byte[] getData()
    {
        return data;
    }

    public void setData(byte data[])
    {
        setData(data, 0, data.length);
    }

    /**
     * Overwrites the buffer from index 0 and sets Lc; Le keeps its value.
     */
    public void setData(byte data[], int offset, int length)
    {
        System.arraycopy(data, offset, this.data, 0, length);
        lc = length;
    }

    public int getLE()
    {
        return le;
    }

    public void setLE(int le)
    {
        this.le = le;
    }

    public byte[] getBytes()
    {
        byte[] apdu;
        // An Lc of 0 or -1 sends no body, only the header and an optional Le.
        if (lc > 0)
        {
            // When the four header values sum to zero, the buffer alone is returned, without
            // header or Lc.
            if (cla + ins + p1 + p2 == 0)
                return data;
            if (le == -1)
                apdu = new byte[5 + lc];
            else
            {
                apdu = new byte[6 + lc];
                apdu[5 + lc] = (byte)le;
            }
            apdu[4] = (byte)lc;
            System.arraycopy(data, 0, apdu, 5, lc);
        } else
        if (le == -1)
            apdu = new byte[4];
        else
        {
            apdu = new byte[5];
            apdu[4] = (byte)le;
        }
        apdu[0] = (byte)cla;
        apdu[1] = (byte)ins;
        apdu[2] = (byte)p1;
        apdu[3] = (byte)p2;
        return apdu;
    }
}
