/*
 * Builds log lines by sending text pieces one at a time to the native side, each as a
 * null-terminated byte array, and only newLine ends a line. The first use of the enum loads the
 * native library and records the outcome in SdkController.nativeLoaded. Append methods return the
 * logger so calls chain. Each call locks separately, so pieces written from different threads can
 * interleave within one line.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.InterfaceNative;

/**
 * This logger uses the native logging facility. 
 */
public enum NativeLogger {

	/** Singleton instance for logging. */
	LOG;
	
	private InterfaceNative nativeBridge = new InterfaceNative();
	
	/**
	 * Name of the user the entries that follow belong to.
	 */
	private String user;
	
	public final synchronized void newLine() {
		byte[] nativeValue = CommonUtils.toNullTerminatedBytes("\n");
		nativeBridge.nb_16(nativeValue);
	}
	
	private void writeNative(String value) {
		nativeBridge.nb_16(CommonUtils.toNullTerminatedBytes(value));
	}
	
	/**
	 * Keeps the user's name and writes it to the log as a line of its own.
	 */
	public final synchronized void setUser(String userName) {
		this.user = userName;
		writeNative(userName);
		newLine();
	}
	
	/**
	 * Example: 681 is written as "$681".
	 */
	public final synchronized NativeLogger appendPlaceholder(int placeholderId) {
		writeNative("$" + placeholderId);
		return this;
	}
	
	public final synchronized NativeLogger appendString(String text) {
		writeNative(text);
		return this;
	}
	
	public final synchronized NativeLogger appendDouble(double value) {
		writeNative(Double.toString(value));
		return this;
	}
	
	public final synchronized NativeLogger appendInt(int value) {
		writeNative(Integer.toString(value));
		return this;
	}
	
	public final synchronized NativeLogger appendBoolean(boolean value) {
		writeNative(Boolean.toString(value));
		return this;
	}
	
	public final synchronized NativeLogger appendText(String value) {
		writeNative(value);
		return this;
	}
	
	public final synchronized <E extends Enum<E>> NativeLogger appendEnum(E value) {
		if (value == null) {
			writeNative("null");
		}
		else {
			writeNative(value.toString());
		}
		return this;
	}
	
	/**
	 * Example: "user" is written as "$$user", with two dollar signs rather than the one a
	 * placeholder gets.
	 */
	public final synchronized NativeLogger appendVariable(String variableName) {
		writeNative("$$" + variableName);
		return this;
	}
	
	/**
	 * Writes the tag, placeholder 660, the current thread's name and placeholder 661 as four
	 * pieces; logging calls start with this before their message pieces.
	 */
	public final synchronized NativeLogger appendWithThread(String logTag) {
		writeNative(logTag);
		appendPlaceholder(660);
		writeNative(Thread.currentThread().getName());
		appendPlaceholder(661);
		return this;
	}
	
	/**
	 * Builds the output in the style of printStackTrace, one "\n\tat" line per frame followed by
	 * the cause chain, and sends it as a single piece. The throwable stays locked while it is
	 * read.
	 */
	public final synchronized NativeLogger appendThrowable(final Throwable value) {
		if (value == null) {
			writeNative(null);
			return this;
		}

		final StringBuilder sb = new StringBuilder();
		synchronized (value) {
			// Print our stack trace
			sb.append(value.toString());
			StackTraceElement[] trace = value.getStackTrace();
			for (int i = 0; i < trace.length; i++) {
				sb.append("\n\tat ").append(trace[i]);
			}

			// Print cause, if any
			Throwable ourCause = value.getCause();
			if (ourCause != null) {
				appendCauses(sb, ourCause, trace);
			}
		}

		writeNative(sb.toString());
		return this;
	}
	
	/**
	 * Prints one cause, then recurses into that cause's own cause, comparing against the trace
	 * printed just before. Frames shared at the tail are found by walking both arrays from the
	 * end. Example: for a 5-frame cause whose last 3 frames match the enclosing trace, i stops at
	 * 1, so frames 0 and 1 are printed followed by "... 3 more".
	 */
	private static void appendCauses(final StringBuilder sb, final Throwable value, final StackTraceElement[] enclosingTrace) {

		// Compute number of frames in common between this and superior
		final StackTraceElement[] current = value.getStackTrace();
		final int m = current.length - 1;
		final int n = enclosingTrace.length - 1;
		int i = m;
		int j = n;
		while (i >= 0 && j >= 0 && current[i].equals(enclosingTrace[j])) {
			i--;
			j--;
		}
		final int framesInCommon = current.length - 1 - i;

		// Print our stack trace
		sb.append("\nCaused by: ").append(value);
		for (int idx = 0; idx <= i; idx++) {
			sb.append("\n\tat ").append(current[idx]);
		}
		if (framesInCommon != 0) {
			sb.append("\n\t... ").append(framesInCommon).append(" more");
		}

		// Print cause, if any
		final Throwable ourCause = value.getCause();
		if (ourCause != null) {
			appendCauses(sb, ourCause, current);
		}
	}
	
	/**
	 * Any Throwable from loading "nb", including link errors, is caught. It only sets nativeLoaded
	 * to false, and the logger is still created.
	 */
	private NativeLogger() {
		try {
			System.loadLibrary("nb");
			SdkController.nativeLoaded = true;
		} catch(Throwable e) {
			SdkController.nativeLoaded = false;
		}
	}
}
