/*
 * Tests the smart-card API against two virtual readers: a StandInCard is inserted at a port for
 * one, and the other is kept empty. insertCard starts the card, remembers which reader holds it
 * and waits for that reader to see it; removeCard closes the card after each test and waits for
 * its removal through a new manager. The tests cover listing readers, connecting and exchanging
 * APDUs, insert and remove events, CardOS and SmartOS commands with their status words, and
 * connecting to an empty reader.
 */
package com.garneno;

import static org.junit.Assert.*;

import com.garneno.jcardosapi.CardOS;
import com.garneno.jscapi.*;
import com.garneno.jsmartosapi.SmartOS;
import com.garneno.jsmartosapi.SmartOSK1;
import com.garneno.jsmartosapi.SmartOSKW;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standin.StandInCard;

/**
 * The smart-card API against pcscd + vsmartcard-vpcd with the stand-in card (stubs/smartcard) put into
 * "Virtual PCD 00 00" (port 35963); "Virtual PCD 00 01" (port 35964) stays empty unless a test
 * inserts a card there. Needs pcscd running and the surefire --add-opens flag.
 */
public class SmartCardTest
{
    private static final String READER_00 = "Virtual PCD 00 00", READER_01 = "Virtual PCD 00 01";

    /**
     * Set by insertCard or by the event test; removeCard needs both to close the card and to wait
     * on the right reader.
     */
    private StandInCard card;
    private String cardReader;

    private Reader insertCard(String readerName, int port) throws Exception
    {
        card = StandInCard.insert(port);
        cardReader = readerName;
        Reader reader = new SmartCardManager().getPluggedReaders().FindByName(readerName);
        // The reader has ten seconds to report the card, or the test fails here.
        assertTrue(reader.WaitForSmartCardInserted(10000));
        return reader;
    }

    @After
    public void removeCard() throws Exception
    {
        // Tests that never insert a card leave card null, so there is nothing to remove.
        if (card == null)
            return;
        card.close();
        // a fresh context: a watcher thread may still block on the test's own
        assertTrue(new SmartCardManager().getPluggedReaders().FindByName(cardReader).WaitForSmartCardRemoved(10000));
    }

    private static int sw(ResponseAPDU response)
    {
        // getSW1SW2 returns a short, so 0x9000 would come out negative; masking with 0xFFFF gives
        // the unsigned value that the int literals compare against.
        return response.getSW1SW2() & 0xFFFF;
    }

    @Test
    public void listsPluggedAndActiveReaders() throws Exception
    {
        // Only READER_00 holds a card, so it is both plugged and active, while READER_01 is only
        // plugged.
        insertCard(READER_00, StandInCard.READER_00_PORT);
        SmartCardManager manager = new SmartCardManager();
        Readers plugged = manager.getPluggedReaders();
        assertNotNull(plugged.FindByName(READER_00));
        assertNotNull(plugged.FindByName(READER_01));
        Readers active = manager.getActiveReaders();
        assertNotNull(active.FindByName(READER_00));
        assertNull(active.FindByName(READER_01));
    }

    @Test
    public void talksToTheCard() throws Exception
    {
        Reader reader = insertCard(READER_00, StandInCard.READER_00_PORT);
        SmartCard smartCard = reader.connect();
        // connect keeps the card it returns on the reader and disconnect clears it, so
        // getSmartCard gives the same object before and null after.
        assertSame(smartCard, reader.getSmartCard());
        assertArrayEquals(StandInCard.ATR, smartCard.getATR());
        assertEquals("T=1", smartCard.getProtocol());
        assertTrue(smartCard.isPresent());
        // INS 0xCA is the ISO 7816 GET DATA instruction, sent here with P1-P2 0081.
        ResponseAPDU response = smartCard.send(new CommandAPDU(0x00, 0xCA, 0x00, 0x81, 0x7F));
        assertTrue(response.isSuccess());
        assertArrayEquals(StandInCard.hex("81080102030405060708"), response.getData());
        smartCard.disconnect(false);
        assertNull(reader.getSmartCard());
        // Connecting with the T=1 constant gives the same protocol as the default connect.
        smartCard = reader.connect(SmartCard.PROTOCOL_T1);
        assertEquals("T=1", smartCard.getProtocol());
        smartCard.disconnect(false);
    }

    @Test
    public void cardEventsReachTheListener() throws Exception
    {
        Reader reader = new SmartCardManager().getPluggedReaders().FindByName(READER_01);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // a listener that leaves in its callback does not cut the others off
        reader.addReaderListener(new ReaderListener()
        {
            public void smartCardInserted(Reader r) { }
            // Removing itself inside the removal callback must not keep the second listener from
            // getting the same event.
            public void smartCardRemoved(Reader r) { r.removeReaderListener(this); }
            public void exceptionOccurred(Reader r, PCSCException e) { }
        });
        reader.addReaderListener(new ReaderListener()
        {
            public void smartCardInserted(Reader r) { events.add("inserted " + r.getName()); }
            public void smartCardRemoved(Reader r) { events.add("removed " + r.getName()); }
            public void exceptionOccurred(Reader r, PCSCException e) { events.add("error " + e.getMessage()); }
        });
        // Events are enabled before the card goes in, so its insertion arrives as an event.
        reader.setEnableEvents(true);
        card = StandInCard.insert(StandInCard.READER_01_PORT);
        // Recorded so that removeCard waits on READER_01 for this card's removal.
        cardReader = READER_01;
        // poll returns null after ten seconds, which fails the comparison if no event came.
        assertEquals("inserted " + READER_01, events.poll(10, TimeUnit.SECONDS));
        card.close();
        assertEquals("removed " + READER_01, events.poll(10, TimeUnit.SECONDS));
        reader.setEnableEvents(false);
    }

    @Test
    public void cardOsCommands() throws Exception
    {
        CardOS os = new CardOS(insertCard(READER_00, StandInCard.READER_00_PORT).connect());
        // "1234" reaches the card padded with FF bytes, as the card keeps it
        assertEquals(0x9000, sw(os.VerifyPIN((byte)1, "1234")));
        // Selecting 0102 after the PIN lets the reads below succeed; without the PIN, ReadBinary
        // on it fails with 0x6982, as the status-word test shows.
        assertEquals(0x9000, sw(os.SelectFile(CardOS.SELECT_MODE_NORMAL, "0102")));
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(i * 7);
        // Writes 300 bytes from offset 0. ReadBinary(300) returns a plain array, while the
        // three-argument ReadBinary returns a response whose data is compared.
        assertEquals(0x9000, sw(os.UpdateBinary((short)0, (short)0, data)));
        assertArrayEquals(data, os.ReadBinary(300));
        // Written at (1, 0x10) and read back at (1, 0x10), so both overloads take the same two
        // address parts.
        assertEquals(0x9000, sw(os.UpdateBinary((short)1, (short)0x10, new byte[] { 1, 2, 3 })));
        assertArrayEquals(new byte[] { 1, 2, 3 }, os.ReadBinary((byte)1, (byte)0x10, (short)3).getData());
        // Writes 3 bytes taken from index 1 of the source, so 8, 7, 6 are stored at (0, 10) and
        // the leading 9 is not written.
        assertEquals(0x9000, sw(os.UpdateBinary((byte)0, (byte)10, new byte[] { 9, 8, 7, 6 }, (short)1, (short)3)));
        assertArrayEquals(new byte[] { 8, 7, 6 }, os.ReadBinary((byte)0, (byte)10, (short)3).getData());

        // The two-PIN form changes 1234 to 5678. The one-PIN form then sets 87654321 and later
        // 4321, each verified straight away, so PINs of eight and of four digits both work.
        assertEquals(0x9000, sw(os.ChangeReferenceData((byte)1, "1234", "5678")));
        assertEquals(0x9000, sw(os.VerifyPIN((byte)1, "5678")));
        assertEquals(0x9000, sw(os.ChangeReferenceData((byte)1, "87654321")));
        assertEquals(0x9000, sw(os.VerifyPIN((byte)1, "87654321")));
        assertEquals(0x9000, sw(os.ChangeReferenceData((byte)1, "4321")));
        assertEquals(0x9000, sw(os.VerifyPIN((byte)1, "4321")));
    }

    @Test
    public void smartOsCommands() throws Exception
    {
        SmartCard smartCard = insertCard(READER_00, StandInCard.READER_00_PORT).connect();
        SmartOSKW kw = new SmartOSKW(smartCard);
        // The GetData answer for this mode is the mode byte, a length of 1 and the life-cycle
        // value, which Format moves from unformatted to formatted.
        byte lifeCycle = (byte)SmartOS.MODE_CARDLIFECYCLE;
        assertArrayEquals(new byte[] { lifeCycle, 1, SmartOS.LIFECYCLE_UNFORMATTED }, kw.GetData(lifeCycle).getData());
        assertEquals(0x9000, sw(kw.Format("FORMATKEY1")));
        assertArrayEquals(new byte[] { lifeCycle, 1, SmartOS.LIFECYCLE_FORMATTED }, kw.GetData(lifeCycle).getData());

        // Owner data and the balance writes come after the admin PIN; the decrease comes after the
        // user PIN.
        assertEquals(0x9000, sw(kw.VerifyPIN((byte)SmartOSKW.ADMIN_PIN, "12345678")));
        assertEquals(0x9000, sw(kw.WriteOwnerData((byte)2, (byte)0, "Jane Roe".getBytes())));
        assertArrayEquals("Jane Roe".getBytes(), kw.ReadOwnerData((byte)2, (byte)0, (byte)8).getData());
        assertEquals(0x9000, sw(kw.SetBalance(1000)));
        assertEquals(0x9000, sw(kw.IncreaseBalance(500)));
        assertEquals(0x9000, sw(kw.VerifyPIN((byte)SmartOSKW.USER_PIN, "1234")));
        assertEquals(0x9000, sw(kw.DecreaseBalance(300)));
        // 1000 + 500 - 300 = 1200, which is 0x04B0, returned as four big-endian bytes.
        assertArrayEquals(new byte[] { 0, 0, 0x04, (byte)0xB0 }, kw.GetBalance().getData());

        SmartOSK1 k1 = new SmartOSK1(smartCard);
        assertEquals(0x9000, sw(k1.UpdateBinary(SmartOSK1.PUBLIC_MEMORY, (short)0, "public note".getBytes())));
        assertArrayEquals("public note".getBytes(), k1.ReadBinary(SmartOSK1.PUBLIC_MEMORY, (byte)0, (byte)11).getData());
        // Written at offset 20 and read back from offset 20; the short offset used for writing
        // matches the byte offset used for reading.
        assertEquals(0x9000, sw(k1.UpdateBinary(SmartOSK1.PUBLIC_MEMORY, (short)20, "abc".getBytes())));
        assertArrayEquals("abc".getBytes(), k1.ReadBinary(SmartOSK1.PUBLIC_MEMORY, (byte)20, (byte)3).getData());
        // a raw command with 128 data bytes: 00 D6 00 80 80 ...
        byte[] raw = new byte[5 + 128];
        raw[1] = (byte)0xD6;
        raw[3] = raw[4] = (byte)0x80;
        // Each data byte holds its own index, 5 through 132 taken as bytes, so a shifted or cut
        // read would not match.
        for (int i = 5; i < raw.length; i++)
            raw[i] = (byte)i;
        assertEquals(0x9000, sw(smartCard.send(new CommandAPDU(raw))));
        // D6 is the ISO 7816 UPDATE BINARY instruction and P2 0x80 is its offset, so reading 0x80
        // bytes from offset 0x80 returns exactly the data part of the raw command.
        assertArrayEquals(Arrays.copyOfRange(raw, 5, raw.length), k1.ReadBinary(SmartOSK1.PUBLIC_MEMORY, (byte)0x80, (byte)0x80).getData());
        assertEquals(0x9000, sw(k1.ChangeReferenceData(SmartOSK1.PIN, "5555")));
        assertEquals(0x9000, sw(k1.VerifyPIN(SmartOSK1.PIN, "5555")));
    }

    @Test
    public void wrongPinUnknownFileAndLockedFileGetTheirStatusWords() throws Exception
    {
        CardOS os = new CardOS(insertCard(READER_00, StandInCard.READER_00_PORT).connect());
        // 0x6A82 is the ISO 7816 file-not-found status; among the identifiers tried, only 0102
        // exists.
        assertEquals(0x6A82, sw(os.SelectFile(CardOS.SELECT_MODE_NORMAL, "0105")));
        // two-byte identifiers, though the high bit is set or the first byte is zero
        assertEquals(0x6A82, sw(os.SelectFile(CardOS.SELECT_MODE_NORMAL, "A000")));
        assertEquals(0x6A82, sw(os.SelectFile(CardOS.SELECT_MODE_NORMAL, "0001")));
        assertEquals(0x9000, sw(os.SelectFile(CardOS.SELECT_MODE_NORMAL, "0102")));
        try
        {
            os.ReadBinary(300);
            fail("read a PIN-protected file without the PIN");
        }
        catch (SmartCardException e)
        {
            // The failure arrives as SmartCardException carrying 0x6982, security status not
            // satisfied, because no PIN has been verified in this test.
            assertEquals((short)0x6982, e.getSW1SW2());
        }
        // Each wrong PIN lowers the last nibble of 63Cx, from 2 down to 0; after that even the
        // right PIN gets 0x6983, the blocked status.
        assertEquals(0x63C2, sw(os.VerifyPIN((byte)1, "9999")));
        assertEquals(0x63C1, sw(os.VerifyPIN((byte)1, "9999")));
        assertEquals(0x63C0, sw(os.VerifyPIN((byte)1, "9999")));
        assertEquals(0x6983, sw(os.VerifyPIN((byte)1, "1234")));
    }

    @Test
    public void connectingWithoutACardThrows()
    {
        Reader reader = new SmartCardManager().getPluggedReaders().FindByName(READER_01);
        // READER_01 holds no card in this test, so connect must throw PCSCException and leave no
        // card on the reader.
        assertFalse(reader.isSmartCardPresent());
        try
        {
            reader.connect();
            fail("connected to an empty reader");
        }
        catch (PCSCException e)
        {
            assertNull(reader.getSmartCard());
        }
    }
}
