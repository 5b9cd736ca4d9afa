package unnamed;

import static java.util.Arrays.copyOf;
import static java.util.Arrays.fill;
import static unnamed.NativeLogger.LOG;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Keeps a private copy of sensitive characters and zeroes it on wipe or finalization; the chars
 * are null after wipe or when built from null.
 */
public class SecureChars {

	private static final String TAG = CommonUtils.simpleNameOf(SecureChars.class);
	
	private char[] chars;
	
	/**
	 * Creates a copy of a char array, clears that original array.
	 * 
	 * @param chars char[]
	 */
	public SecureChars(final char[] chars) {
		if (chars != null) {
			this.chars = copyOf(chars, chars.length);
			// The caller's array is zeroed, so it must not be used after being passed in.
			fill(chars, (char) 0x00);
		}
	}
	
	/**
	 * Creates a deep copy of a SecureChars instance.
	 * 
	 * @param s SecureChars
	 */
	public SecureChars(final SecureChars s) {
		if (s != null && s.getChars() != null) {
			// Unlike the char[] constructor, this leaves the source instance intact.
			this.chars = copyOf(s.chars, s.chars.length);
		}
	}
	
	/**
	 * Wipes the memory that holds the sensitive info.
	 */
	private synchronized void clearChars() {
		if (this.chars != null) {
			fill(this.chars, (char) 0x00);
			// Nulling after the fill makes later getChars calls log a stack trace instead of
			// returning zeros.
			this.chars = null;
		}
	}
	
	/**
	 * Exposes the sensitive info.
	 * <p>
	 * Note: Use this method your own risk!
	 * 
	 * @return char[]
	 */
	public final synchronized char[] getChars() {
		if (this.chars == null) {
			LOG.appendWithThread(TAG).appendPlaceholder(693).newLine();
			CommonUtils.logStackTrace();
		}
		// The returned array is the internal one, not a copy; a later wipe zeroes it under the
		// caller.
		return this.chars;
	}
	
	/**
	 * Converts UTF-16 {@code char[]} to UTF-8 byte array.
	 * 
	 * @return byte[]
	 */
	public final synchronized byte[] getUtf8Bytes() {
		return getBytes("UTF-8");
	}
	
	/**
	 * Converts sensitive chars to a byte array.
	 * 
	 * @param charsetName char set name
	 * @return byte[]
	 */
	public final synchronized byte[] getBytes(final String charsetName) {
		if (this.chars == null) {
			LOG.appendWithThread(TAG).appendPlaceholder(694).newLine();
			CommonUtils.logStackTrace();
		}
		// After a wipe the chars are null and CharBuffer.wrap throws. The encoder's buffer may be
		// larger than its content, so limit, not capacity, sizes the result.
		ByteBuffer buf = Charset.forName(charsetName).encode(CharBuffer.wrap(this.chars));
		byte[] res = new byte[buf.limit()];
		buf.get(res);
		return res;
	}
	
	/**
	 * In case the object is lost make sure the memory is freed.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (this.chars != null) {
			fill(this.chars, (char) 0x00);
		}
		super.finalize();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SecureChars)) {
			return false;
		}
		SecureChars s = (SecureChars) obj;
		return Arrays.equals(this.chars, s.chars);
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.chars);
	}
	
	/**
	 * Wipes sensitive data stored in this instance.
	 * 
	 * @param s SecureChars
	 */
	public static void wipe(SecureChars s) {
		if (s != null) {
			s.clearChars();
		}
	}
	
	/**
	 * Returns an array with sensitive data stored in this instance.
	 * 
	 * @param s SecureChars
	 * @return char[]
	 */
	public static char[] charsOf(SecureChars s) {
		if (s == null) {
			return null;
		}
		return s.getChars();
	}
}
