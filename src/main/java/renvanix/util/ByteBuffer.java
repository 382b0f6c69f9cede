/*
 * Collects appended chunks; getBytes returns a new array holding everything appended so far.
 */
package renvanix.util;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array.
 */
public class ByteBuffer {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void append(byte[] buf, int length) {
		out.write(buf, 0, length);
	}

	public byte[] getBytes() {
		return out.toByteArray();
	}
}
