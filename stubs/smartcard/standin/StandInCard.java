/*
 * Stands in for a physical smart card in a PC/SC card reader: a card with an ISO 7816-4 file
 * system and the SmartOS K1/KW applet commands, as 002_garneno's CardOS, SmartOS, SmartOSK1 and
 * SmartOSKW send them. It plugs into the virtual reader of Debian's vsmartcard-vpcd (pcscd
 * driver): the card connects to vpcd on 127.0.0.1 (port 35963 = reader "Virtual PCD 00 00",
 * 35964 = "Virtual PCD 00 01"); each message is a 2-byte big-endian length and a payload;
 * payload 0/1/2 = power off/on/reset (no reply), 4 = send the ATR, longer = a C-APDU answered
 * with an R-APDU. Opening the connection inserts the card, closing it removes the card.
 *
 * ATR (T=1): 3B 88 80 01 53 54 41 4E 44 49 4E 31 73 (historical bytes "STANDIN1").
 * Run alone: java stubs/smartcard/standin/StandInCard.java [port]   (prints the ATR, Ctrl-C removes)
 *
 * State (kept while the card is inserted; power on/reset only clears the verified PINs and the
 * current EF):
 * - PINs, 3 tries each, VERIFY 00 20 00 P2 / CHANGE REFERENCE DATA 00 24 00 P2 (data old+new, or
 *   new alone once verified): P2 81 = ISO PIN "1234" padded with FF to 8 bytes; P2 01 = SmartOS
 *   user PIN "12340000"; P2 02 = SmartOS admin PIN / PUK "12345678". Wrong: 63Cx, blocked: 6983.
 * - SELECT 00 A4 00|08 00 FID: MF 3F00, EF 0101 (64 bytes, free), EF 0102 (300 bytes, PIN 81);
 *   unknown file 6A82, an identifier not of two bytes 6700. READ/UPDATE BINARY 00 B0/D6
 *   P1P2=offset act on the selected EF.
 * - While no EF is selected (as after reset) 00 B0/D6 are the SmartOS K1 memory commands: 512
 *   bytes, 0..255 public, 256..511 private (PIN 01); READ P1 = 01 public / 02 private, P2 =
 *   offset; UPDATE P1P2 = offset in the 512 bytes.
 * - SmartOS: FORMAT C0 41 (10-byte key: sets it on an unformatted card, else must match it, 3
 *   tries; erases memory, owner data and balance), GET DATA 00 CA 00 tag -> tag len value for
 *   80 info, 81 card id, 83 life cycle (10 unformatted, 20 formatted), 85/86/87 tries left of the
 *   format key / PIN 01 / PIN 02. KW: owner data 80 B0/D6 P1 = offset (128 bytes, write needs
 *   PIN 02); balance (4 bytes big-endian) 80 D3 set and 80 D1 increase (PIN 02), 80 D2 decrease
 *   (PIN 01, 6985 when short), 80 B1 get.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StandInCard implements AutoCloseable
{
    public static final byte[] ATR = hex("3B8880015354414E44494E3173");
    public static final int READER_00_PORT = 35963, READER_01_PORT = 35964;

    private static final class Pin
    {
        byte[] value;
        int tries = 3;
        Pin(byte[] value) { this.value = value; }
    }

    private final Map<Integer, Pin> pins = new HashMap<>();
    private final Set<Integer> verified = new HashSet<>();
    private final Map<Integer, byte[]> efs = new HashMap<>();
    private final Set<Integer> protectedEfs = Set.of(0x0102);
    private Integer currentEf;
    private final byte[] memory = new byte[512], ownerData = new byte[128];
    private byte[] formatKey;
    private final Pin formatTries = new Pin(null);
    private int balance;

    private final Socket socket;
    private final Thread thread;

    /** Inserts a new card into the vpcd reader listening on this port (connects, then serves). */
    public static StandInCard insert(int port) throws IOException
    {
        return new StandInCard(port);
    }

    private StandInCard(int port) throws IOException
    {
        byte[] isoPin = hex("31323334FFFFFFFF");
        pins.put(0x81, new Pin(isoPin));
        pins.put(0x01, new Pin("12340000".getBytes()));
        pins.put(0x02, new Pin("12345678".getBytes()));
        efs.put(0x0101, new byte[64]);
        efs.put(0x0102, new byte[300]);
        socket = new Socket("127.0.0.1", port);
        socket.setTcpNoDelay(true);
        thread = new Thread(this::serve, "stand-in card " + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** Removes the card: closes the connection to vpcd. */
    @Override
    public void close() throws IOException
    {
        socket.close();
        try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void serve()
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true)
            {
                byte[] msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
                byte[] reply = null;
                if (msg.length == 1 && msg[0] == 4)
                    reply = ATR;
                else if (msg.length == 1)
                {
                    verified.clear();     // power off / on / reset
                    currentEf = null;
                } else
                    reply = process(msg);
                if (reply != null)
                {
                    out.writeShort(reply.length);
                    out.write(reply);
                    out.flush();
                }
            }
        }
        catch (IOException e)
        {
            // connection closed: the card is out
        }
    }

    private byte[] process(byte[] apdu)
    {
        if (apdu.length < 4)
            return sw(0x6700);
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        int ne = 0;
        if (apdu.length == 5)
            ne = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        else if (apdu.length > 5)
        {
            // Only short APDUs are read. A zero Lc byte here means no data, whereas ISO 7816-4
            // takes it as the start of an extended length.
            int lc = apdu[4] & 0xFF;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc)
                return sw(0x6700);
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length == 6 + lc)
                ne = apdu[5 + lc] == 0 ? 256 : apdu[5 + lc] & 0xFF;
        }
        switch (cla << 8 | ins)
        {
        case 0x0020: return verify(p2, data);
        case 0x0024: return changePin(p2, data);
        case 0x00A4: return select(p1, data);
        // P1P2 is a plain 16-bit offset. ISO 7816-4 reads a P1 with its top bit set as a short EF
        // identifier, which this card does not do.
        case 0x00B0: return currentEf != null ? readEf(p1 << 8 | p2, ne) : readMemory(p1, p2, ne);
        case 0x00D6: return currentEf != null ? updateEf(p1 << 8 | p2, data) : updateMemory(p1 << 8 | p2, data);
        case 0x00CA: return getData(p2);
        case 0xC041: return format(data);
        case 0x80B0: return read(ownerData, p1, ne, true);
        case 0x80D6: return !verified.contains(0x02) ? sw(0x6982) : write(ownerData, p1, data);
        case 0x80B1: return concat(int4(balance), sw(0x9000));
        case 0x80D3:
        case 0x80D1:
        case 0x80D2: return changeBalance(ins, data);
        default:
            return sw(cla == 0x00 || cla == 0x80 || cla == 0xC0 ? 0x6D00 : 0x6E00);
        }
    }

    private byte[] check(Pin pin, byte[] given)
    {
        if (pin.tries == 0)
            return sw(0x6983);
        if (!Arrays.equals(pin.value, given))
            return sw(0x63C0 | --pin.tries);
        pin.tries = 3;
        return null;
    }

    private byte[] verify(int ref, byte[] given)
    {
        Pin pin = pins.get(ref);
        if (pin == null)
            return sw(0x6A88);
        // An empty data field is compared like any other PIN and uses up a try, whereas ISO 7816-4
        // treats it as a request for the tries left.
        byte[] failed = check(pin, given);
        if (failed != null)
        {
            verified.remove(ref);
            return failed;
        }
        verified.add(ref);
        return sw(0x9000);
    }

    private byte[] changePin(int ref, byte[] data)
    {
        Pin pin = pins.get(ref);
        if (pin == null)
            return sw(0x6A88);
        if (data.length == 16)
        {
            byte[] failed = check(pin, Arrays.copyOf(data, 8));
            if (failed != null)
                return failed;
            verified.add(ref);
        } else if (data.length != 8)
            return sw(0x6700);
        else if (!verified.contains(ref))
            return sw(0x6982);
        pin.value = Arrays.copyOfRange(data, data.length - 8, data.length);
        return sw(0x9000);
    }

    private byte[] select(int p1, byte[] data)
    {
        // With P1 08 this card takes a path of exactly one identifier, whereas ISO 7816-4 allows a
        // path of several.
        if (p1 != 0x00 && p1 != 0x08)
            return sw(0x6A86);
        if (data.length != 2)
            return sw(0x6700);     // a file identifier is two bytes
        int fid = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        if (fid == 0x3F00)
        {
            currentEf = null;
            return concat(hex("6207820138" + "83023F00"), sw(0x9000));
        }
        byte[] ef = efs.get(fid);
        if (ef == null)
            return sw(0x6A82);
        currentEf = fid;
        return concat(new byte[] { 0x62, 0x0B, (byte)0x80, 0x02, (byte)(ef.length >> 8), (byte)ef.length,
                (byte)0x82, 0x01, 0x01, (byte)0x83, 0x02, data[0], data[1] }, sw(0x9000));
    }

    private boolean denied(int ef)
    {
        return protectedEfs.contains(ef) && !verified.contains(0x81);
    }

    private byte[] readEf(int offset, int ne)
    {
        return denied(currentEf) ? sw(0x6982) : read(efs.get(currentEf), offset, ne, false);
    }

    private byte[] updateEf(int offset, byte[] data)
    {
        return denied(currentEf) ? sw(0x6982) : write(efs.get(currentEf), offset, data);
    }

    private byte[] readMemory(int type, int offset, int ne)
    {
        if (type != 0x01 && type != 0x02)
            return sw(0x6A86);
        if (type == 0x02 && !verified.contains(0x01))
            return sw(0x6982);
        return read(Arrays.copyOfRange(memory, (type - 1) * 256, type * 256), offset, ne, false);
    }

    private byte[] updateMemory(int offset, byte[] data)
    {
        if (offset + data.length > 256 && !verified.contains(0x01))
            return sw(0x6982);
        return write(memory, offset, data);
    }

    /** Up to ne bytes from offset; fewer than asked end with 6282 (or 9000 when short is fine). */
    private static byte[] read(byte[] file, int offset, int ne, boolean shortIsFine)
    {
        if (offset > file.length)
            return sw(0x6B00);
        int n = Math.min(ne, file.length - offset);
        return concat(Arrays.copyOfRange(file, offset, offset + n), sw(n < ne && !shortIsFine ? 0x6282 : 0x9000));
    }

    private static byte[] write(byte[] file, int offset, byte[] data)
    {
        if (offset + data.length > file.length)
            return sw(0x6B00);
        System.arraycopy(data, 0, file, offset, data.length);
        return sw(0x9000);
    }

    private byte[] getData(int tag)
    {
        byte[] value;
        switch (tag)
        {
        case 0x80: value = "stand-in SmartOS".getBytes(); break;
        case 0x81: value = hex("0102030405060708"); break;
        case 0x83: value = new byte[] { (byte)(formatKey == null ? 0x10 : 0x20) }; break;
        case 0x85: value = new byte[] { (byte)formatTries.tries }; break;
        case 0x86: value = new byte[] { (byte)pins.get(0x01).tries }; break;
        case 0x87: value = new byte[] { (byte)pins.get(0x02).tries }; break;
        default: return sw(0x6A88);
        }
        return concat(new byte[] { (byte)tag, (byte)value.length }, value, sw(0x9000));
    }

    private byte[] format(byte[] key)
    {
        if (key.length != 10)
            return sw(0x6700);
        if (formatKey == null)
            formatKey = key;
        else
        {
            formatTries.value = formatKey;
            byte[] failed = check(formatTries, key);
            if (failed != null)
                return failed;
        }
        Arrays.fill(memory, (byte)0);
        Arrays.fill(ownerData, (byte)0);
        balance = 0;
        return sw(0x9000);
    }

    private byte[] changeBalance(int ins, byte[] data)
    {
        if (data.length != 4)
            return sw(0x6700);
        if (!verified.contains(ins == 0xD2 ? 0x01 : 0x02))
            return sw(0x6982);
        int amount = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        if (ins == 0xD2 && amount > balance)
            return sw(0x6985);
        balance = ins == 0xD3 ? amount : ins == 0xD1 ? balance + amount : balance - amount;
        return sw(0x9000);
    }

    private static byte[] int4(int v)
    {
        return new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v };
    }

    private static byte[] sw(int sw)
    {
        return new byte[] { (byte)(sw >> 8), (byte)sw };
    }

    private static byte[] concat(byte[]... parts)
    {
        byte[] all = new byte[0];
        for (byte[] part : parts)
        {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    public static byte[] hex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : READER_00_PORT;
        StandInCard card = insert(port);
        StringBuilder atr = new StringBuilder();
        for (byte b : ATR)
            atr.append(String.format("%02X", b));
        System.out.println("stand-in card in vpcd port " + port + ", ATR " + atr);
        card.thread.join();
    }
}
