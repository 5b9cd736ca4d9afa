/*
 * Static helpers for hex-encoding byte arrays, turning a string into zero-terminated bytes,
 * logging the current call stack through the shared LOG, and choosing a Platform value from the
 * device CPU ABI. The helpers share no mutable state, and toHex(byte[]) simply passes its full
 * array length to toHex(byte[], int).
 */
package unnamed;

import static unnamed.NativeLogger.LOG;

import android.os.Build;

import java.nio.charset.Charset;

public final class CommonUtils {

	public static final MessageCodec.ProtocolVersion protocolVersion =
		MessageCodec.ProtocolVersion.Version_2;

	public static void logStackTrace() {
		StackTraceElement [] elems = new Exception().getStackTrace();
		// Starts at 1 to skip the frame of logStackTrace itself, because the Exception is created
		// here and its first element is this method.
		for (int i = 1; i < elems.length; i++) {
			LOG.appendPlaceholder(696)
				.appendText(elems[i].toString()).newLine();
		}
	}
	
	private static final char[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public static String toHex(byte[] data, int length) {
		if (data == null) {
			return "";
		}
		
		// The length is clamped to the array size, so asking for more bytes than exist encodes
		// only what is there.
		int dLen = Math.min(data.length, length);
		StringBuffer buf = new StringBuffer(2 * dLen);
		for (int i = 0; i < dLen; ++i) {
			byte b = data[i];
			// Example: byte 0xAB is -85; b >> 4 sign-extends to 0xFFFFFFFA, masking with 0x0F
			// gives 0x0A and so 'A', and b & 0x0F gives 'B', producing "AB".
			buf.append(HEX_DIGITS[b >> 4 & 0x0F])
				.append(HEX_DIGITS[b & 0x0F]);
		}
		return buf.toString();
	}

	public static String toHex(byte[] data) {
		if (data == null) {
			return "";
		}
		return toHex(data, data.length);
	}
	
	public static String classNameOf(Object obj) {
		return obj.getClass().getSimpleName();
	}
	
	public static String simpleNameOf(Class<?> cls) {
		return cls.getSimpleName();
	}
	
	public static void noop() {}
	
	public static final byte[] toNullTerminatedBytes(String src) {
		byte[] res = null;
		if (src != null) {
			byte[] bytes = src.getBytes(Charset.defaultCharset());
			// One extra slot holds the terminating zero, so an empty string yields a single zero
			// byte; a null string returns null.
			res = new byte[bytes.length + 1];
			System.arraycopy(bytes, 0, res, 0, bytes.length);
			res[res.length - 1] = 0;
		}
		return res;
	}
	
	public static boolean isX86Cpu() {
		// Only an exact "x86" match counts, so any other ABI string, including "x86_64", leads
		// getPlatform to ANDROID_ARM.
		return Build.CPU_ABI.equals("x86");
	}
	
	public static Platform getPlatform() {
		if (isX86Cpu()) {
			return Platform.ANDROID_X86;
		}
		return Platform.ANDROID_ARM;
	}
}
