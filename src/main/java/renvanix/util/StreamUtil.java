/*
 * Copies a stream or byte array into a file through NIO channels, reads a whole stream into a
 * String or byte array until end of stream, and escapes text with XML entities.
 */
package renvanix.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Stream helpers shared by the in-app update code.
 */
public class StreamUtil {

	/**
	 * Copies a stream into a file, making its missing parent folders.
	 */
	public static void copyFileUsingFileChannels(InputStream in, File dest) throws IOException {
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		ReadableByteChannel src = Channels.newChannel(in);
		// Only the output is closed here; the input stream stays the caller's to close.
		FileOutputStream out = new FileOutputStream(dest);
		try {
			FileChannel channel = out.getChannel();
			// transferFrom copies at most 64 KiB per call at position pos. The loop ends when a
			// call moves 0 bytes, which marks the end of the input.
			long pos = 0;
			long read;
			while ((read = channel.transferFrom(src, pos, 1 << 16)) > 0) pos += read;
		} finally {
			out.close();
		}
	}

	public static void copyFileUsingFileChannels(byte[] data, File dest) throws IOException {
		copyFileUsingFileChannels(new ByteArrayInputStream(data), dest);
	}

	public static String getString(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		// Reads in 1024-char chunks until read returns -1; an empty reader gives "".
		int read;
		while ((read = in.read(buf)) != -1) sb.append(buf, 0, read);
		return sb.toString();
	}

	public static byte[] getBytes(InputStream in) throws IOException {
		ByteBuffer bb = new ByteBuffer();
		byte[] buf = new byte[1024];
		// Only the count returned by each read is appended, so a short last chunk adds no stale
		// bytes.
		int read;
		while ((read = in.read(buf)) != -1) bb.append(buf, read);
		return bb.getBytes();
	}

	/**
	 * Escapes & < > " ' as XML entities, so the text can sit inside a JSON string.
	 */
	public static String XMLEncoder(String text) {
		// "&" must go first, or the '&' of the later entities would be escaped again, e.g. "<"
		// would end up as "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
