package fentario.android.common;

/**
 * Base64 text without line breaks. decode skips characters outside the alphabet, such as line
 * breaks in older saved text.
 */
public final class Base64 {

	public static String encodeBytes(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
