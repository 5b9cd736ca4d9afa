package com.garneno.jcryptoki;

import java.io.IOException;
import java.util.HashMap;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A PKCS#11 library, loaded by path (or by a bare name that the loader finds on its path).
 * The JDK's wrapper keeps one module per path and calls C_Initialize only when it loads it, so
 * the instances of one path share it and C_Finalize runs when the last of them is finalized.
 */
public class Cryptoki
{
	/**
	 * How many initialized instances use each path; guarded by locking the map itself.
	 */
	private static final HashMap<String, Integer> users = new HashMap<String, Integer>();

	private String path;
	private PKCS11 pkcs11;

	public Cryptoki(String path)
	{
		this.path = path;
	}

	public void initialize()
	{
		synchronized (users)
		{
			try
			{
				pkcs11 = PKCS11.getInstance(path, "C_GetFunctionList", null, false);
			}
			catch (PKCS11Exception e)
			{
				throw new CryptokiException(e);
			}
			catch (IOException e)
			{
				// CKR_GENERAL_ERROR: the library could not be loaded
				throw new CryptokiException(5, e.getMessage());
			}
			Integer n = users.get(path);
			users.put(path, n == null ? 1 : n + 1);
		}
	}

	/**
	 * Slots with a token present.
	 */
	public SlotList getActiveSlots()
	{
		SlotList slots = new SlotList();
		try
		{
			// true asks only for slots with a token present. Needs initialize first.
			for (long id : pkcs11.C_GetSlotList(true))
			{
				slots.add(new Slot(pkcs11, id));
			}
		}
		catch (PKCS11Exception e)
		{
			throw new CryptokiException(e);
		}
		return slots;
	}

	public void finalize(Object reserved)
	{
		synchronized (users)
		{
			// Never initialized or already finalized: nothing to release.
			if (pkcs11 == null)
			{
				return;
			}
			int n = users.get(path) - 1;
			users.put(path, n);
			PKCS11 module = pkcs11;
			// Cleared before C_Finalize, so this instance counts as released even if the call
			// throws.
			pkcs11 = null;
			// Only the last user of the path finalizes the shared module.
			if (n == 0)
			{
				try
				{
					module.C_Finalize(reserved);
				}
				catch (PKCS11Exception e)
				{
					throw new CryptokiException(e);
				}
			}
		}
	}
}
