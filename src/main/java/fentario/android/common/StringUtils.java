/*
 * Static helpers for null-tolerant string checks, UTF-8 conversion, hex and colour parsing, and
 * trimming text to a pixel width with an Android TextPaint. Several helpers treat null like the
 * empty string and return a fallback instead of throwing.
 */
package fentario.android.common;

import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class StringUtils {
	public static final String EMPTY = "";
	public static final String TICK = "✓";
	public static final String UNTICK = "◻";
	
	
	public static final String ANCHOR_TAG = "#";
	
	public static final String UNKNOWN = "Unknown";
	public static final String DEFAULT = "Default";
	public static final String NOT_SUPPORTED_YET = "Not Supported";

	/**
	 * true if null or empty string
	 * @param input
	 * @return
	 */
	public static boolean isEmpty(String input) {
		return input == null || EMPTY.equals(input);
	}

	/**
	 * Whitespace-only input counts as non-empty and is returned unchanged.
	 */
	public static String DefaultIfEmpty(String input, String defaultStr) {
		return isEmpty(input) ?  defaultStr : input;
	}

	public static String DefaultString(String input) {
		return input == null ? EMPTY : input;
	}

	/**
	 * Returns false when either string is null or empty, and the comparison ignores case.
	 */
	public static boolean endsWithNoCase(String input, String suffix) {
		return !isEmpty(input) && !isEmpty(suffix) && input.length() >= suffix.length()
					&& input.regionMatches(true, input.length() - suffix.length(), suffix, 0, suffix.length());
	}
	
	public static boolean startsWithNoCase(String input, String prefix) {
		return !isEmpty(input) && !isEmpty(prefix) && input.length() >= prefix.length()
					&& input.regionMatches(true,  0, prefix, 0, prefix.length());
	}
	
	public static String FromUTF8(byte[] content) {
		return (content == null) ? EMPTY : FromUTF8(content, 0, content.length);
	}
	
	/**
	 * If decoding fails, the whole array is decoded with the platform charset and offset and
	 * length are ignored. CRLF pairs are then turned into LF.
	 */
	public static String FromUTF8(byte[] content, int offset, int length) {
		if (content == null) {
			return EMPTY;
		}

		String text;
		try {
			text = new String(content, offset, length, "UTF-8");
		} catch (Exception e) {
			text = new String( content);
		}
		
		text = text.replace("\r\n", "\n");
		return text;
	}
	
	public static byte[] toBytes(String text) {
		return toBytes(text, "UTF-8");
	}

	/**
	 * An unknown charset falls back to the platform default, and null text throws
	 * NullPointerException.
	 */
	public static byte[] toBytes(String text, String charSet) {
		byte[] buffer = null;
		try {
			buffer = text.getBytes(charSet);
		} catch (UnsupportedEncodingException e) {
			buffer = text.getBytes();
		}
		return buffer;
		
	}
	
	/**
	 * breakText counts how many leading characters fit within width pixels, and that prefix is
	 * returned.
	 */
	public static String TrimToWidth(String text, TextPaint paint, int width) {
		if ( width <= 0) return "";
		int measuredLength = paint.breakText(text, true, width, null);

		return text.substring(0, measuredLength);

	}
	
	/**
	 * Example: #336699 gives 0xFF336699. A string shorter than seven characters or with non-hex
	 * digits gives 0.
	 */
	public static int GetColor(String cstring) {
		if (cstring != null && cstring.length() >= 7) {
			try {
				// skip the leading '#' and force full alpha
				return (int) (0xFF000000L | Long.parseLong(cstring.substring(1), 16));
			} catch (Throwable th) {
			}
		}
		return 0;
	}
	
	/**
	 * There must be an even number of digits after startIndex, else the result is null. For
	 * example, "0aff" from index 0 gives {0x0A, 0xFF}, and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] FromHexString(String hexString, int startIndex) {
		if (isEmpty(hexString) || (hexString.length() - startIndex) % 2 != 0) {
	        return null;
	    }
		int len = hexString.length();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream((len - startIndex) / 2);
	    for (int i = startIndex; i < len; i+=2) {
	        buffer.write(Integer.parseInt(hexString.substring(i, i+2), 16));
	    }
	    return buffer.toByteArray();
	}
}
