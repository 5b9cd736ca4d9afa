/*
 * Writes and reads whole byte arrays as named files, either in a given directory or in an
 * app-private directory that writeToDir and readFromDir obtain from Context.getDir before
 * delegating. Read failures are logged and rethrown as FileNotFoundException. @SneakyThrows lets
 * the write and context-read paths pass checked IOExceptions to callers without declaring them.
 */
package unnamed;

import static unnamed.NativeLogger.LOG;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

public final class FileStorage {

	private static final String TAG = CommonUtils.simpleNameOf(FileStorage.class);
	
	public static void writeToDir(Context ctx, String dir, String name, byte[] data) {
		File f = ctx.getDir(dir, Context.MODE_PRIVATE);
		writeFile(f, name, data);
	}
	
	@SneakyThrows
	public static void writeFile(File dir, String name, byte[] data) {
		FileOutputStream output = null;
		try {
			File file = new File(dir, name);
			// FileOutputStream truncates an existing file, so each write replaces the whole
			// previous content.
			output = new FileOutputStream(file);
			output.write(data);
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}
	
	public static byte[] readFile(File dir, String name) throws IOException {
		FileInputStream input = null;
		try {
			byte[] result = null;
			File file = new File(dir, name);
			input = new FileInputStream(file);
			// available() supplies the buffer size; an empty file leaves result null rather than
			// an empty array, and a short read is only logged, leaving trailing zero bytes.
			int len = input.available();
			if (len > 0) {
				result = new byte[len];
				int rLen = input.read(result);
				if (rLen != len) {
					LOG.appendWithThread(TAG).appendPlaceholder(695).appendInt(rLen).newLine();
				}
			}
			return result;
		} catch (IOException e1) {
			LOG.appendWithThread(TAG).appendThrowable(e1);
			FileNotFoundException ew = new FileNotFoundException(e1.getMessage());
			ew.setStackTrace(e1.getStackTrace());
			throw ew;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e2) {
				LOG.appendWithThread(TAG).appendThrowable(e2);
				FileNotFoundException ew = new FileNotFoundException(e2.getMessage());
				ew.setStackTrace(e2.getStackTrace());
				throw ew;
			}
		}
	}
	
	@SneakyThrows
	public static byte[] readFromDir(Context ctx, String dir, String name) {
		File f = ctx.getDir(dir, Context.MODE_PRIVATE);
		return readFile(f, name);
	}
}
