package renvanix.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * File and path helpers shared by the in-app update code.
 */
public class RuntimeUtil {
	private static final String TAG = "RuntimeUtil";

	/**
	 * Returns the whole text of a file, or "" when it is missing or unreadable.
	 */
	public static String readFile(String path) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
			return new String(StreamUtil.getBytes(is), "UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes text to a file, making its missing parent folders.
	 */
	public static void writeFile(String path, String text) throws IOException {
		StreamUtil.copyFileUsingFileChannels(text.getBytes("UTF-8"), new File(path));
	}

	/**
	 * Joins base and component with exactly one '/'. An empty or "/" component gives base.
	 */
	public static String appendingPathComponent(String base, String component) {
		while (component.startsWith("/")) component = component.substring(1);
		if (component.length() == 0) return base;
		while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		return base + "/" + component;
	}

	public static String toPlatform(String path) {
		return path.replace('\\', '/').replace('/', File.separatorChar);
	}

	/**
	 * Deletes a file or a whole folder. Anything named exemption is kept, and so are the folders
	 * that hold it.
	 */
	public static void delete(String path, String exemption) {
		delete(new File(path), exemption);
	}

	private static void delete(File file, String exemption) {
		if (file.getName().equals(exemption)) return;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child, exemption);
		}
		if (file.exists() && !file.delete()) {
			Log.d(TAG, "[delete] kept [" + file + "]");
		}
	}

	/**
	 * Bytes free on the volume that holds the given storage type ("internal" or external).
	 */
	public static long getAvailableSpace(String storageType) {
		File dir = "internal".equals(storageType) ? Environment.getDataDirectory() : Environment.getExternalStorageDirectory();
		while (dir != null && !dir.exists()) dir = dir.getParentFile();
		return dir == null ? 0 : dir.getUsableSpace();
	}

	/**
	 * Parses text with a SimpleDateFormat pattern and returns epoch milliseconds.
	 */
	public static long getTime(String text, String pattern) throws Exception {
		return new SimpleDateFormat(pattern).parse(text).getTime();
	}
}
