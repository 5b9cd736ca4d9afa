package com.garneno.jdigitsign;

import static org.junit.Assert.*;

import com.garneno.jscapi.SmartCardManager;

import java.io.File;

import org.junit.Test;

import standin.StandInCard;

/**
 * The token session, and the card's ATR to PKCS#11 library, with the SoftHSM token and the stand-in
 * card (stubs/smartcard) in vpcd's two readers (needs pcscd running).
 */
public class TokenSessionTest
{
	// CKR_PIN_INCORRECT
	private static final long PIN_INCORRECT = 0xA0;
	/**
	 * This is a classpath path. The test resources' copy is the one found first, and the test
	 * below renames it.
	 */
	private static final String TABLE = "/com/garneno/jdigitsign/res/atr.properties";

	// Kept for the whole test JVM (see CmsSigningTest).
	private static DigitalSignerCryptoki signer;

	@Test
	public void opensLogsInAndOutAndCloses() throws Exception
	{
		signer = new DigitalSignerCryptoki(CmsSigningTest.LIB);
		// Slot 99 does not exist, so openSession fails with an error code before any session
		// opens.
		assertEquals(DigitalSignatureException.ERROR_INVALID_SLOT_INDEX,
				assertThrows(DigitalSignatureException.class, () -> signer.openSession(99)).getErrorCode());
		signer.openSession(0);
		// A wrong PIN comes back with the PKCS#11 return value as the exception's error code.
		assertEquals(PIN_INCORRECT, assertThrows(DigitalSignatureException.class, () -> signer.login("87654321")).getErrorCode());
		signer.login(CmsSigningTest.PIN);
		assertNotNull(signer.getSigningCertificate(new SimpleCertificateSelector(true)));
		signer.logout();
		signer.closeSession();
	}

	@Test
	public void findsTheLibraryForTheCard() throws Exception
	{
		String[] readers = { "Virtual PCD 00 00", "Virtual PCD 00 01" };
		try (StandInCard card0 = StandInCard.insert(StandInCard.READER_00_PORT);
				StandInCard card1 = StandInCard.insert(StandInCard.READER_01_PORT))
		{
			for (String reader : readers)
			{
				// The wait is up to 10000 ms for each reader. Both cards must be seen before the
				// ATR lookup.
				assertTrue(new SmartCardManager().getPluggedReaders().FindByName(reader).WaitForSmartCardInserted(10000));
			}
			// the test's table maps the stand-in card's ATR
			assertEquals(CmsSigningTest.LIB, DigitalSignerCryptoki.getMatchingCryptokiPath());

			// the table as shipped (main resources) is empty: the test's copy is put aside
			File copy = new File(DigitalSignerCryptoki.class.getResource(TABLE).toURI());
			File aside = new File(copy.getPath() + ".aside");
			// Renaming works only if the resource is a plain file. A resource inside a jar gives a
			// URI that new File refuses.
			assertTrue(copy.renameTo(aside));
			try
			{
				assertEquals(DigitalSignatureException.ERROR_NO_MATCHING_ATR_FOUND,
						assertThrows(DigitalSignatureException.class, DigitalSignerCryptoki::getMatchingCryptokiPath).getErrorCode());
			}
			finally
			{
				// The rename back sits in finally, so a failed assertion still leaves the table in
				// place for later tests.
				assertTrue(aside.renameTo(copy));
			}
		}
	}
}
