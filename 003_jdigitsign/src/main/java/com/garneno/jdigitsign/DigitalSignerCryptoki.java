/*
 * DigitalSigner backed by a PKCS#11 module. The constructor loads and initializes the library at
 * the given path, and openSession picks an active slot that holds a token and opens a serial
 * session on it; login, logout and closeSession all act on that session. Signing goes through
 * CryptokiSigner objects built on the current session, so openSession, and normally login, must
 * come before any sign call. getMatchingCryptokiPath is a static helper that reads the ATR of the
 * card in each plugged reader and looks it up in the atr.properties resource to choose a library
 * path. Token errors become DigitalSignatureException carrying the token's return code.
 */
package com.garneno.jdigitsign;

import com.garneno.jcryptoki.Cryptoki;
import com.garneno.jcryptoki.CryptokiException;
import com.garneno.jcryptoki.Session;
import com.garneno.jcryptoki.Slot;
import com.garneno.jcryptoki.SlotList;
import com.garneno.jscapi.Reader;
import com.garneno.jscapi.SmartCard;
import com.garneno.jscapi.SmartCardManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.spongycastle.cert.X509CertificateHolder;

public class DigitalSignerCryptoki extends DigitalSigner
{
	private Slot slot;
	/**
	 * Null until openSession succeeds; every other instance method works on it.
	 */
	private Session session;
	private Cryptoki cryptoki;
	public static final String VERSION = "3.1.1";

	public DigitalSignerCryptoki(String cryptokiPkcslibPath)
	{
		super();
		this.cryptoki = new Cryptoki(cryptokiPkcslibPath);
		// Initialization happens once, here; finalize calls the matching cryptoki.finalize when
		// this object is collected.
		cryptoki.initialize();
	}

	@Override
	public void openSession(int slotId)
	{
		try
		{
			try
			{
				SlotList slots = cryptoki.getActiveSlots();
				if (slots.size() <= 0)
				{
					throw new DigitalSignatureException(DigitalSignatureException.ERROR_NO_SLOTS_FOUND);
				}
				// The index must be below the number of active slots; with 2 slots, index 2 throws
				// ERROR_INVALID_SLOT_INDEX.
				if (slotId >= slots.size())
				{
					throw new DigitalSignatureException(DigitalSignatureException.ERROR_INVALID_SLOT_INDEX);
				}
				slot = slots.get(slotId);
				if (!slot.isTokenPresent())
				{
					throw new DigitalSignatureException(DigitalSignatureException.ERROR_NO_TOKEN_INSERTED);
				}
				// CKF_SERIAL_SESSION
				session = slot.getToken().openSession(4);
			}
			catch (CryptokiException e)
			{
				// The token's return code becomes the exception's error code, so callers see that
				// code rather than an ERROR_BASE constant.
				throw new DigitalSignatureException(e.getCKR(), e.getMessage());
			}
		}
		catch (Throwable t)
		{
			// The overridden methods declare no checked exceptions, so the
			// DigitalSignatureException is rethrown unchecked; callers still receive it under its
			// own type.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Closes session
	 */
	@Override
	public void closeSession()
	{
		try
		{
			try
			{
				session.close();
			}
			catch (CryptokiException e)
			{
				throw new DigitalSignatureException(e.getCKR(), e.getMessage());
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Logs the user in
	 *
	 * @param password
	 */
	@Override
	public void login(String password)
	{
		try
		{
			try
			{
				// CKU_USER
				session.login(1, password);
			}
			catch (CryptokiException e)
			{
				throw new DigitalSignatureException(e.getCKR(), e.getMessage());
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Logs the user out
	 */
	@Override
	public void logout()
	{
		try
		{
			try
			{
				session.logout();
			}
			catch (CryptokiException e)
			{
				throw new DigitalSignatureException(e.getCKR(), e.getMessage());
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@Override
	public void finalize()
	{
		cryptoki.finalize(null);
	}

	public static String getMatchingCryptokiPath() throws DigitalSignatureException
	{
		System.out.println("getMatchingCryptokiPath");
		Properties props = new Properties();
		try
		{
			props.load(DigitalSignerCryptoki.class.getResourceAsStream("/com/garneno/jdigitsign/res/atr.properties"));
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		System.out.println("open smartcard manager");
		SmartCardManager scm = new SmartCardManager();
		System.out.println("open ok smartcard manager");
		List readers = scm.getPluggedReaders();
		System.out.println("plugged readers " + readers.size());

		Iterator i = readers.iterator();
		while (i.hasNext())
		{
			Reader reader = (Reader) i.next();
			System.out.println("Reader " + reader.getName());
			SmartCard rc = reader.connect();
			byte[] atr = rc.getATR();
			// BigInteger reads the ATR as a signed big-endian number, so leading zero bytes vanish
			// and a first byte of 0x80 or more yields a leading minus sign. For the bytes 3B 0F
			// the key is "3b0f", and property keys must be written in this same form.
			BigInteger bi = new BigInteger(atr);
			String atrStr = bi.toString(16).toLowerCase();
			System.out.println(atrStr);
			rc.disconnect(false);
			String path;
			// An exact key is checked before any wildcard key. The value may hold comma-separated
			// parts, and only the first part is returned.
			if (props.containsKey(atrStr))
			{
				path = props.getProperty(atrStr);
				String[] parts = path.split(",");
				return parts[0];
			}
			// Wildcard keys are tried in the key-set order of Properties, so when several keys
			// match, the one used does not follow their order in the file.
			for (Iterator it = props.keySet().iterator(); it.hasNext(); )
			{
				String pattern = (String) it.next();
				if (matchesAtrPattern(atrStr, pattern))
				{
					path = props.getProperty(pattern);
					String[] parts = path.split(",");
					return parts[0];
				}
			}
		}
		// Reached when there are no readers or when no reader's ATR matches any key.
		throw new DigitalSignatureException(DigitalSignatureException.ERROR_NO_MATCHING_ATR_FOUND);
	}

	/**
	 * Compares an ATR with a pattern of the same length, where '_' in the
	 * pattern matches any character.
	 */
	private static boolean matchesAtrPattern(String realAtr, String pattern)
	{
		// The lengths must match exactly: "3b_f" matches "3b0f" and "3b1f" but not "3b0f00".
		if (realAtr.length() == pattern.length())
		{
			for (int i = 0; i < realAtr.length(); i++)
			{
				char atrChar = realAtr.charAt(i);
				char patternChar = pattern.charAt(i);
				if (atrChar != patternChar)
				{
					if (patternChar != '_')
					{
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Sample run that opens slot 0, logs in, makes two signatures, verifies both, writes the first
	 * to a file and closes the session.
	 */
	public static void main(String[] args)
	{
		try
		{
			setLicense("test", "34324234234");
			DigitalSignerCryptoki signer = new DigitalSignerCryptoki("smaoscki");
			signer.openSession(0);
			signer.login("12345678");

			SignedDocument mySignature1 = signer.sign("some text to sign".getBytes(), new SimpleCertificateSelector(true), true, false, false);
			mySignature1.getSignerInfo(0).getSigningTime();
			int result11 = mySignature1.verify();
			FileOutputStream fos = new FileOutputStream("C:\\test.p7m");
			fos.write(mySignature1.toByteArray());
			fos.close();

			System.out.println("verify simple " + result11);
			String plain11 = new String(mySignature1.getPlainText());
			System.out.println("plaintext " + plain11);
			SignedDocument mySignature2 = signer.sign("some text to sign".getBytes(), new SimpleCertificateSelector(true), true, false, false);
			int result = mySignature2.verify();

			System.out.println("verify" + result);
			signer.closeSession();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public PKCS1Signer getPKCS1Signer(CertificateSelector selector)
	{
		// Each signer shares the live session and fetches its certificate and key from the session
		// when used.
		return new CryptokiSigner(session, selector);
	}

	@Override
	public PKCS1Signer getPKCS1Signer(X509CertificateHolder certificateHolder)
	{
		return new CryptokiSigner(session, certificateHolder);
	}

	@Override
	public X509CertificateHolder getSigningCertificate(CertificateSelector selector) throws DigitalSignatureException
	{
		// Uses the selector path, which also sets the signer's keyId. An encoding that does not
		// parse as a certificate is reported as ERROR_CERTIFICATE_NOT_FOUND.
		byte[] encoded = getPKCS1Signer(selector).getCertificate();
		try
		{
			return new X509CertificateHolder(encoded);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DigitalSignatureException(DigitalSignatureException.ERROR_CERTIFICATE_NOT_FOUND);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Casting to the inferred T lets a checked Throwable pass through a method that has no
		// throws clause; the RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
