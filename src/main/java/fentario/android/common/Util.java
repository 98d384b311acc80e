/*
 * Static helpers used across the app: string, hex and MD5 conversion, URL splitting and
 * resolution, big-endian byte decoding, color arithmetic, bitmap decoding with EXIF rotation and
 * size-bounded JPEG output, tab-menu parsing from a byte stream, and launching the system SMS,
 * call, dialer and email screens. The class has no instance state. A few static objects (date
 * formatters, a Paint, a gray-scale filter, a chat formatter) are reused by every caller, some
 * created lazily on first use. ungzip, getFileLength with OWN_FILE and GetChatPageDateTime read
 * StaticReg.appCtx, and the launchers start activities through MainActivity.i(), so those must be
 * set before these helpers run. The image helpers share one pattern: decode bounds only, derive an
 * integer sample size from the width, decode again, then rotate.
 */
package fentario.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

/**
 * All members are static, so every caller shares the fields below, including the mutable Paint and
 * the formatters.
 */
public class Util {

	/**
	 * Flag values for getFileLength; only the OWN_FILE bit is tested there, so any flag with bit 0
	 * set resolves the path under the app's files directory.
	 */
	public static final int NORMAL_FILE = 0;
	public static final int OWN_FILE = 1;
	/**
	 * A single fixed name, so every ungzip call writes to and reads back from the same private
	 * file.
	 */
	private static final String TEMP_ZIP_FILE = "fentario.gzip";
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	private static final String MOMAPPED_PREFIX = "momapped:";
	/**
	 * Chunk size for each read from the gzip stream, 10 * 1024 = 10240 bytes.
	 */
	private static final int GZIP_SEGMENT = (10 * 1024);

	private static final Pattern EMAIL_PATERN = Pattern.compile("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	/**
	 * Mutated by DrawFocusShadow on every line it draws, so its color reflects only the last call.
	 */
	private static Paint gFocusShadowPaint = new Paint();

	public static final long getCurtime() {
		return System.currentTimeMillis();
	}

	/**
	 * Whole seconds since the epoch, truncated by integer division and cast to int.
	 */
	public static final int getCurtimeSeconds() {
		return (int) (System.currentTimeMillis() / 1000l);
	}

	/**
	 * Two nulls, or the same reference, count as equal; exactly one null gives false. Otherwise
	 * compareTo == 0 gives the same result as equals.
	 */
	public static boolean stringEqual(String str1, String str2) {
		boolean equal = true;
		if (str1 != str2) {
			equal = (str1 != null) && (str2 != null);
			if (equal) {
				equal = (str1.compareTo(str2) == 0);
			}
		}
		return equal;
	}

	/**
	 * The input is encoded with the platform default charset before hashing. The result is 32
	 * uppercase hex digits, or null when no MD5 digest is available.
	 */
	public static String toPlainMD5(String src) {
		String dst = null;

		byte[] buf = toMD5(src.getBytes());
		if (buf != null) {
			dst = bytesToString(buf);
		}

		return dst;
	}

	/**
	 * Encodes with the platform default charset, then decodes those bytes as UTF-8. It returns
	 * null only if the UTF-8 decode throws.
	 */
	public static String toUtf8Str(String org) {
		String result = null;

		try {
			result = new String(org.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}

	/**
	 * Returns the 16-byte digest, or null after logging when the MD5 algorithm is missing.
	 */
	public static byte[] toMD5(byte[] src) {
		byte[] dst = null;

		try {
			dst = MessageDigest.getInstance("MD5").digest(src);
		} catch (NoSuchAlgorithmException e) {
			MoLog.e("[Util]", "Generate MD5", e);
		}

		return dst;
	}

	/**
	 * Eight uppercase hex digits, zero padded; for example 255 gives "000000FF" and -1 gives
	 * "FFFFFFFF".
	 */
	@Deprecated
	public static String toInt32(int num) {
		return String.format("%08X", num);
	}

	/**
	 * Dumps bytes as hex to standard output, sixteen per line, with a final newline.
	 */
	public static void printBytes(byte msg[]) {
		for (int i = 0; i < msg.length; i++) {
			System.out.printf("%02X ", msg[i]);
			if ((i + 1) % 16 == 0) {
				System.out.println("");
			}
		}

		System.out.println();
	}

	/**
	 * Index-to-character table used by bytesToString to turn each 4-bit nibble into one hex digit.
	 */
	private static final char[] digital = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Shared instances reused by toLongHMS, toHMS and toHM. toSlashHMS builds its own formatter
	 * instead.
	 */
	private static SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MMM-dd hh:mm a");
	private static SimpleDateFormat hmsFormat = new SimpleDateFormat("H:mm:ss");
	private static SimpleDateFormat hmFormat = new SimpleDateFormat("H:mm");

	/**
	 * Maps one hex character to its value by ASCII distance from '0'. Digits give 0-9. 'A'-'F'
	 * give 17-22, and subtracting 7 yields 10-15. 'a'-'f' give 49-54, and subtracting 39 yields
	 * 10-15.
	 */
	private static byte hexToByte(char c) {
		byte tmp = (byte) (c - '0');
		if (tmp > 22) {
			tmp = (byte) (tmp - 39);
		} else if (tmp > 9) {
			tmp = (byte) (tmp - 7);
		}
		return tmp;
	}

	/**
	 * Parses two hex characters per byte, either case. For example "1aFF" gives {0x1A, 0xFF}. A
	 * null input gives null, and the output length is the input length divided by two.
	 */
	public static byte[] stringToBytes(String src) {
		byte dst[];

		if (src == null) {
			dst = null;
		} else {
			dst = new byte[src.length() / 2];
			for (int i = 0; i < src.length(); i++) {
				char c = src.charAt(i);
				byte tmp = hexToByte(c);
				tmp <<= 4;
				// The pre-increment here plus the loop's i++ advance i by two per pass, so each
				// iteration consumes one high and one low character.
				c = src.charAt(++i);
				tmp += hexToByte(c);
				// i now points at the odd, low-nibble character, so i / 2 is the pair index: i = 1
				// gives 0 and i = 3 gives 1.
				dst[i / 2] = tmp;
			}
		}
		return dst;
	}

	/**
	 * Inverse of stringToBytes, always uppercase. For example {0x0A, (byte) 0xFF} gives "0AFF",
	 * and null gives "".
	 */
	public static String bytesToString(byte[] bs) {
		String result;

		if (bs == null) {
			result = "";
		} else {
			StringBuffer _buf = new StringBuffer("");
			int bit;

			for (int i = 0; i < bs.length; i++) {
				// Masking with 0xF0 drops the sign extension of negative bytes: (byte) 0xFF
				// becomes 0xF0, which shifts to 15.
				bit = (bs[i] & 0x0f0) >> 4;
				_buf.append(digital[bit]);
				bit = bs[i] & 0x0f;
				_buf.append(digital[bit]);
			}

			result = _buf.toString();
		}

		return result;
	}

	/**
	 * Same as the other printBytes, but stops at len, capped at the array length.
	 */
	public static void printBytes(byte bytes[], int len) {
		int max;
		if (len > bytes.length) {
			max = bytes.length;
		} else {
			max = len;
		}

		for (int i = 0; i < max; i++) {
			System.out.printf("%02X ", bytes[i]);
			if ((i + 1) % 16 == 0) {
				System.out.println("");
			}
		}

		System.out.println();
	}

	/**
	 * Left-justifies and pads with spaces to len; for example ("ab", 4) gives "ab  ". A longer
	 * origin is returned untruncated.
	 */
	@Deprecated
	public static String fillString(String origin, int len) {
		String fmt = "%-" + len + "s";
		return String.format(fmt, origin);
	}

	/**
	 * Unzips gzip data through a temporary file in the app's files directory
	 * 
	 * @param buf
	 * @param off
	 * @param len
	 * @return If no any error, return a byte array, otherwise, return null
	 */
	synchronized public static byte[] ungzip(byte[] buf, int off, int len) {

		// The method is synchronized because every call shares the one temp file; concurrent calls
		// would overwrite each other's output.
		GZIPInputStream zin = null;
		FileOutputStream fos = null;
		try {
			zin = new GZIPInputStream(
					new ByteArrayInputStream(buf, off, len));
			// Mode 0 opens the file privately and truncates it, so leftovers from an earlier call
			// are replaced.
			fos = StaticReg.appCtx.openFileOutput(
					TEMP_ZIP_FILE, 0);
			byte[] zipBuf = new byte[GZIP_SEGMENT];
			int rlen = 0, tlen = 0;

			// Reads continue while the inflater reports data; available() drops to 0 once the gzip
			// stream has ended, and a -1 read also ends the loop.
			while (zin.available() > 0) {
				rlen = zin.read(zipBuf, 0, GZIP_SEGMENT);
				if (rlen == -1) {
					break;
				}
				fos.write(zipBuf, 0, rlen);
				tlen += rlen;
			}
			zin.close();
			fos.flush();
			fos.close();

			byte[] data = null;
			// tlen is the total inflated size, so the read-back buffer is sized exactly. An empty
			// result returns null rather than an empty array.
			if (tlen > 0) {
				FileInputStream fis = null;
				try {
					fis = StaticReg.appCtx.openFileInput(TEMP_ZIP_FILE);
					data = new byte[tlen];
					fis.read(data, 0, tlen);
				} catch (IOException e) {
					MoLog.e("[UNZIP Proxy]", "Open unzipped file error", e);
					data = null;
				} finally {
					closeQuietly(fis);
				}
			}
			System.gc();

			return data;
		} catch (IOException e) {
			MoLog.e("[UNZIP Proxy]", "Unzip stream error", e);
			closeQuietly(zin);
			closeQuietly(fos);
			return null;
		}
	}

	/**
	 * Closes if non-null and swallows IOException; used on error paths so a failed close does not
	 * mask the original failure.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Decodes as UTF-8, falling back to the default charset, and removes every carriage return, so
	 * "a\r\nb" becomes "a\nb".
	 */
	public static String genString(byte[] buf) {
		String rs;
		try {
			rs = new String(buf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			rs = new String(buf);
		}

		return rs.replace("\r", "");
	}

	/**
	 * Returns the lowercased text after the last dot. For example "Photo.JPG" gives "jpg", "a."
	 * gives "", and a name without a dot, or null, gives null.
	 */
	public static final String getFileSuffix(String fileName) {
		String result = null;

		if (fileName != null) {
			int pos = fileName.lastIndexOf(".");

			if (pos != -1) {
				result = fileName.substring(pos + 1, fileName.length())
						.toLowerCase();
			}
		}

		return result;
	}

	/**
	 * .Eg: http://www.example.example/abc/ui.html => [http://www.example.example]
	 * A URL without a path is returned unchanged.
	 * 
	 * @param url
	 * @param endWithPathSep
	 * @return
	 */
	public static String getRootURL(String url, boolean endWithPathSep) {
		if (url == null)
			return null;

		String prefix = url.indexOf(HTTP_PREFIX) == -1 ? HTTPS_PREFIX : HTTP_PREFIX;
		int pos = url.indexOf(prefix);
		if (pos != -1) {
			pos = url.indexOf('/', pos + prefix.length() + 1);
			if (pos != -1) {
				url = url.substring(0, endWithPathSep ? pos + 1 : pos);
			}
		}

		return url;
	}

	/**
	 * supports http:// and https://
	 * 
	 * .eg: http://www.example.example/~it/ui.html => [http://www.example.example/~it/]
	 * 
	 * @param url
	 * @return
	 */
	public static String getRelativeURL(String url) {
		if (url == null)
			return null;

		// Without an http or https prefix the result is "", not the input.
		String prefix = url.indexOf(HTTP_PREFIX) == -1 ? HTTPS_PREFIX : HTTP_PREFIX;
		int spos = url.indexOf(prefix);
		if (spos == -1) {
			url = "";
		} else {
			int epos = url.lastIndexOf('/');
			if (epos == -1) {
				url = "";
			} else if (epos > spos + prefix.length() + 1) {
				url = url.substring(spos, epos + 1);
			}
		}

		return url;
	}

	/**
	 * eg.
	 * http://www.example.example/list?id=6#top_of_the_page
	 * => [top_of_the_page]
	 * eg.
	 * http://www.example.example/list?id=6
	 * => ""
	 */
	public static String getUrlHash(String url) {
		String result;

		if (url == null) {
			result = null;
		} else {
			int pos = url.indexOf('#');

			if (pos > -1) {
				result = url.substring(pos + 1);
			} else {
				result = "";
			}
		}

		return result;
	}

	/**
	 * Finds the first occurrence of key anywhere in the URL and skips key.length() + 1 characters
	 * for the '='. For example "a?id=6&x=1" with key "id" gives "6". A missing key gives "" and a
	 * null URL gives null.
	 */
	public static String getUrlQueryString(String url, String key) {
		String result;

		if (url == null) {
			result = null;
		} else {
			int pos = url.indexOf(key);

			if (pos > -1) {
				int endPos = url.indexOf('&', pos);

				if (endPos > -1) {
					result = url.substring(pos + key.length() + 1, endPos);
				} else {
					result = url.substring(pos + key.length() + 1);
				}
			} else {
				result = "";
			}
		}

		return result;
	}

	/**
	 * Parse the relative URL
	 * 
	 * @param url
	 * @param refer
	 * @return
	 */
	public static String normalizeURL(String url, String refer) {
		if (refer != null && url != null && url.length() != 0
				&& !url.startsWith(HTTP_PREFIX) && !url.startsWith(HTTPS_PREFIX)
				&& url.startsWith(MOMAPPED_PREFIX) == false) {
			String rs;

			if (url.startsWith("/")) {
				rs = getRootURL(refer, false);
			} else {
				rs = getRelativeURL(refer);
			}
			rs += url;

			url = rs;
		}

		return url;
	}

	/**
	 * Null and the empty string are both empty; whitespace is not.
	 */
	public static final boolean isEmpty(String str) {
		return (str == null || str.compareTo("") == 0);
	}
	
	private static Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bis.close();
			is.close();
		} catch (IOException e) {
			MoLog.e("[Util]", "Get image wrong", e);
		}
		return bm;
	}

	/**
	 * Set to non-transparent
	 */
	public static final int normalizeColor(int color) {
		// Only the alpha byte is set, for example 0x123456 gives 0xFF123456; any alpha already
		// present is overridden to opaque.
		return (0xFF000000 | color);
	}

	/**
	 * Compares two bytes array
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static final boolean cmpBytes(byte[] a, byte[] b) {
		// Arrays of different lengths are unequal without a scan; otherwise the scan stops at the
		// first differing byte.
		boolean same = false;

		if (a.length == b.length) {
			same = true;
			for (int i = 0, tsize = a.length; i < tsize; i++) {
				if (a[i] != b[i]) {
					same = false;
					break;
				}
			}
		}

		return same;
	}

	public static final String defaultIfEmpty(String str, String def) {
		return isEmpty(str) ? def : str;
	}

	/**
	 * Returns the text before the first '=', so "k=v" gives "k"; no '=' gives null.
	 */
	public static final String getName(String str) {
		int pos = str.indexOf("=");

		return pos == -1 ? null : str.substring(0, pos);
	}

	/**
	 * Skips the name plus one separator character and returns the rest of the string. For example
	 * ("id=7", "id") gives "7"; a missing name gives null.
	 */
	public static final String getValueByName(String str, String name) {
		int pos = str.indexOf(name);
		String result;

		if (pos == -1) {
			result = null;
		} else {
			pos += (name.length() + 1);
			result = str.substring(pos);
		}

		return result;
	}

	/**
	 * Accepts decimal or a 0x / 0X hex prefix, so "0x1F" gives 31. Null gives 0, and malformed
	 * text throws NumberFormatException.
	 */
	public static int partInt(String str) {
		return str == null ? 0
				: ((str.startsWith("0x") || str.startsWith("0X")) ? Integer
						.parseInt(str.substring(2), 16) : Integer.parseInt(str));
	}

	/**
	 * 24-hour hours without padding, for example "9:05:03".
	 */
	public static String toHMS(long time) {
		Date d = new Date(time);
		return hmsFormat.format(d);
	}
	
	/**
	 * 12-hour time with a month abbreviation and an AM/PM marker, formatted in the default locale.
	 */
	public static final String toLongHMS(long time) {
		Date d = new Date(time);
		
		return longFormat.format(d);
	}
	
	/**
	 * A new formatter on each call; hyphens instead of colons, for example "9-05-03".
	 */
	public static String toSlashHMS(long time) {
		Date d = new Date(time);
		SimpleDateFormat fmt = new SimpleDateFormat("H-mm-ss");

		return fmt.format(d);
	}

	public static String toHM(long time) {
		Date d = new Date(time);
		return hmFormat.format(d);
	}

	/**
	 * The value ends at the first tab after it, else the first newline, else the end of the
	 * string. A later tab takes precedence over an earlier newline: "a=1\nb=2\tc" with name "a"
	 * gives "1\nb=2".
	 */
	public static final String getValueForParam(String url, String name) {
		int pos = url.indexOf(name + "=");
		String result;

		if (pos == -1) {
			result = null;
		} else {
			pos += (name.length() + 1);
			int offset = url.indexOf('\t', pos);

			if (offset == -1) {
				offset = url.indexOf("\n", pos);
			}

			if (offset == -1) {
				result = url.substring(pos);
			} else {
				result = url.substring(pos, offset);
			}
		}

		return result;
	}

	/**
	 * Get the part of the path after the last file separator
	 * 
	 * @param fullPath
	 * @return
	 */
	public static final String getFileName(String fullPath) {
		// Only '/' is treated as a separator, and a path with no slash is returned as is.
		if (fullPath == null) {
			return null;
		} else {
			int pos = fullPath.lastIndexOf('/');

			if (pos != -1) {
				fullPath = fullPath.substring(pos + 1);
			}

			return fullPath;
		}
	}

	/**
	 * Return 0 for non-existing file
	 * 
	 * @param path
	 * @return
	 */
	public static final long getLastModified(String path) {
		File f = new File(path);

		return f.lastModified();
	}

	/**
	 * return 0 for non-existing file
	 * 
	 * @param path
	 * @param flag
	 *            {@link fentario.android.common.Util#OWN_FILE},
	 *            {@link fentario.android.common.Util#NORMAL_FILE}
	 * @return
	 */
	public static final long getFileLength(String path, int flag) {
		File f;

		// Files inside the app's files directory are addressed by a relative path. File.length()
		// yields 0 when the file is missing.
		if (OWN_FILE == (flag & OWN_FILE)) {
			f = new File(
					StaticReg.appCtx.getFilesDir().getAbsolutePath() + "/"
							+ path);
		} else {
			f = new File(path);
		}

		return f.length();
	}

	/**
	 * Big-endian from the first four bytes, for example {0, 0, 1, 2} gives 258. Null or a shorter
	 * array gives 0.
	 */
	public static int toInt(byte[] bytes) {
		if (bytes != null && bytes.length >= 4) {
			return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16
					| (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
		} else {
			return 0;
		}
	}

	/**
	 * Same layout as toInt, but widened to long so the sign bit is not extended: four 0xFF bytes
	 * give 4294967295 instead of -1.
	 */
	public static long toUInt(byte[] bytes) {
		if (bytes != null && bytes.length >= 4) {
			return ((long)(bytes[0] & 0xFF)) << 24 | ((long)(bytes[1] & 0xFF)) << 16
					| ((long)(bytes[2] & 0xFF)) << 8 | ((long)(bytes[3] & 0xFF));
		} else {
			return 0L;
		}
	}
	
	/**
	 * Big-endian from the first eight bytes; fewer than eight, or null, gives 0.
	 */
	public static long toLong(byte[] bytes) {
		if (bytes != null && bytes.length >= 8) {
			return ((long) (bytes[0] & 0xFF)) << 56 
					| ((long) (bytes[1] & 0xFF)) << 48
					| ((long) (bytes[2] & 0xFF)) << 40 
					| ((long) (bytes[3] & 0xFF)) << 32
					| ((long) (bytes[4] & 0xFF)) << 24
					| ((long) (bytes[5] & 0xFF)) << 16
					| ((long) (bytes[6] & 0xFF)) << 8
					| ((long) (bytes[7] & 0xFF));
		} else {
			return 0;
		}
	}

	/**
	 * Reads bytes idx and idx + 1 big-endian; it needs idx + 1 inside the array, otherwise it
	 * returns 0.
	 */
	public static short toShort(byte[] bytes, int idx) {
		if (bytes != null && (idx + 1) < bytes.length) {
			return (short) ((bytes[idx] & 0xFF) << 8 | (bytes[idx + 1] & 0xFF));
		} else {
			return 0;
		}
	}

	public static short toShort(byte[] bytes) {
		return toShort(bytes, 0);
	}
	
	/**
	 * The stream holds a field count from reader.read(), then for each field a tag byte and a
	 * value from readShortByte. Fields with a null value, or any field when parser is null, are
	 * read but not dispatched.
	 */
	public static void ParseTLVShort(BytesReader reader, ITLVParser parser) throws ParseException {
		int fieldCount = reader.read();
		
		for (int i = 0, size = fieldCount; i < size; i++) {
			int tag = reader.readByte();
			byte[] value = reader.readShortByte();
			if (value != null && parser != null) {
				parser.ParseTLVField((byte) tag, value);
			}
		}
	}

	/**
	 * The shared UIC.EmptyBitmap placeholder also counts as empty, as well as null.
	 */
	public static boolean IsEmpty(Bitmap bmp) {
		return (bmp == null || bmp == UIC.EmptyBitmap);
	}

	/**
	 * Draws one line per color, each one pixel further across the line direction. With drawOffset
	 * the i-th line also starts i pixels further along its length. For example, three colors drawn
	 * horizontally give lines at y, y+1 and y+2.
	 */
	public static void DrawFocusShadow(Canvas canvas, int[] colors, int x, int y, int length, boolean drawVertival,boolean drawOffset) {
		for (int i = 0; i < colors.length; i++) {
			gFocusShadowPaint.setColor(colors[i]);
			int offset = (drawOffset)?i:0;
			if (drawVertival) {
				canvas.drawLine(x + i, y + offset, x + i, y + offset + length,gFocusShadowPaint);
			} else {
				canvas.drawLine(x + offset, y + i, x + offset + length, y + i,gFocusShadowPaint);
			}
		}
	}
	
	/**
	 * The OR with 0xFF000000 forces full alpha, so bytes[0] has no effect. For example {0x10,
	 * 0x20, 0x30, 0x40} gives 0xFF203040.
	 */
	public static int toColor(byte[] bytes) {
		if (bytes != null && bytes.length >= 4) {
			return (bytes[0] & 0xFF) << 24 | 0xFF000000 | (bytes[1] & 0xFF) << 16 
					| (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
		} else {
			return 0;
		}
	}
	
	public static int toColor(String cs, int def) {
		int rValue = def;
		try {
			// Accepts an optional leading '#' and forces full alpha, so "ff0000" gives 0xFFFF0000.
			// A null, empty or non-hex string gives def.
			rValue = (int) Long.parseLong(cs.charAt(0) == '#' ? cs.substring(1) : cs, 16) | 0xff000000;
		} catch (Exception e) {
			
		}
		
		return rValue;
	}
	
	/**
	 * Blends each channel toward 255 by alpha/255, with alpha capped at 255; the result is always
	 * opaque. Alpha 0 keeps the color and alpha 255 gives white. A red channel of 0 with alpha 128
	 * becomes (127*0 + 255*128) / 255 = 128.
	 */
	public static int TransparentizeColor(int alpha, int color) {
		int full = 255;
		int min = Math.min(alpha, full);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		r = ((full - min) * r + full * min) / full;
		g = ((full - min) * g + full * min) / full;
		b = ((full - min) * b + full * min) / full;
		return Color.rgb(r, g, b);
	}

	/**
	 * Uses matches(), so leading or trailing text makes the address invalid.
	 */
	public static boolean IsValidEmailAddress(String addr) {
		Matcher m = EMAIL_PATERN.matcher(addr);

		return m.matches();
	}

	/**
	 * The first character must be a digit or '+', and the rest digits or '-'. For example "+1-555"
	 * is valid, while "555 1234" fails on the space. Null or an empty string is invalid.
	 */
	public static boolean IsValidPhoneNumber(String num) {
		boolean valid = false;

		if (num != null && num.length() >= 1) {
			char _c0 = num.charAt(0);
			if (_c0 <= '9' && (_c0 >= '0' || _c0 == '+')) {
				char c;
				for (int i = 1; i < num.length(); i++) {
					c = num.charAt(i);
					if (c > '9' || (c < '0' && c != '-')) {
						return valid;
					}
				}

				valid = true;
			}
		}

		return valid;
	}

	/**
	 * A bounds-only decode first reads width and MIME type without allocating pixels. Missing
	 * files or a width below 1 give null.
	 */
	public static Bitmap GetThumbnail(String path, int wantedWidth) {
		File f = new File(path);
		Bitmap bmp;
		
		if (f.exists() && wantedWidth >= 1) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			String mimeType = opts.outMimeType;
			int _rotate = 0;
			// Only types containing "jp", such as image/jpeg, are checked for EXIF orientation. A
			// read failure leaves the rotation at 0.
			if(mimeType != null && mimeType.toLowerCase().indexOf("jp") > -1) {
		    	try {
		            ExifInterface exifInterface = new ExifInterface(path);
		            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		                            ExifInterface.ORIENTATION_NORMAL);        
		            _rotate = exifOrientationToDegree(orientation);
		            
		        } catch(IOException e) {
		            e.printStackTrace();
		        }
			}
			// Integer division of the source width by the wanted width, floored at 1. A
			// 4000-pixel-wide image asked for 1000 decodes with inSampleSize 4.
			int insampleSize = opts.outWidth / wantedWidth;
			if (insampleSize < 1) {
				insampleSize = 1;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = insampleSize;
			bmp = BitmapFactory.decodeFile(path, opts);
			
			if(_rotate != 0) {
				Matrix _m = new Matrix();
				_m.preRotate(_rotate);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), _m, true);
			}
		} else {
			bmp = null;
		}
		
		return bmp;
	}

	/**
	 * Encodes as JPEG at the given quality into an in-memory writer. A null bitmap gives null.
	 */
	public static final byte[] compressBitmap(Bitmap bmp, int quality) {
		byte[] result;

		if (bmp == null) {
			result = null;
		} else {
			BytesWriter wr = new BytesWriter();

			bmp.compress(Bitmap.CompressFormat.JPEG, quality, wr);
			result = wr.toByteArray();
		}

		return result;
	}

	/**
	 * Same two-pass sampling as GetThumbnail, but from memory and without EXIF rotation. Null data
	 * or a width below 1 gives null.
	 */
	public static Bitmap resize(byte[] data, int outWidth) {
		Bitmap bmp;

		if (data == null || outWidth < 1) {
			bmp = null;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int insampleSize = opts.outWidth / outWidth;
			if (insampleSize < 1) {
				insampleSize = 1;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = insampleSize;
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}

		return bmp;
	}

	/**
	 * Fills size[0] with the width and size[1] with the height from a bounds-only decode. It
	 * returns false only for a null argument or an array shorter than 2.
	 */
	public static boolean getBitmapSize(byte[] data, int[] size) {
		boolean ok = true;

		if (data == null || size == null || size.length < 2) {
			ok = false;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);

			size[0] = opts.outWidth;
			size[1] = opts.outHeight;
		}

		return ok;
	}

	public static Bitmap resize(String path, boolean hasHeader, int outWidth) {
		Bitmap bmp = null;
		File f = new File(path);

		if (f.exists() && outWidth >= 1) {
			// Resize image
			FileInputStream fis = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				fis = new FileInputStream(f);
				byte[] ir = new byte[2];
				// With hasHeader, four leading bytes (two 2-byte reads) are skipped before the
				// image data; the second pass below skips the same four bytes in one read.
				if(hasHeader) {
					fis.read(ir, 0, 2);
					fis.read(ir, 0, 2);
				}
				
				// The bounds pass consumes the stream, so it is closed here and the file is
				// reopened for the real decode.
				BitmapFactory.decodeStream(fis, null, opts);
			} catch (Throwable t) {
				// Do nothing
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Throwable e) {
						// Do nothing
					}
					fis = null;
				}
			}
		
			String mimeType = opts.outMimeType;
			int _rotate = 0;
			if(mimeType != null && mimeType.toLowerCase().indexOf("jp") > -1) {
				    try {
			            ExifInterface exifInterface = new ExifInterface(path);
			            // We can then use the Exif API to find out the orientation of the bitmap.
			            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			                            ExifInterface.ORIENTATION_NORMAL);
			            _rotate = exifOrientationToDegree(orientation);
			            
			        } catch(IOException e) {
			            // Thrown if the reader can't be created.
			            e.printStackTrace();
			        }
			}
					
			// Sampling is based on width only, as in GetThumbnail. Failures in the second pass are
			// swallowed and leave bmp null.
			int insampleSize = opts.outWidth / outWidth;
			if (insampleSize < 1) {
				insampleSize = 1;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = insampleSize;
			try {
				fis = new FileInputStream(f);
				if (hasHeader) {
					byte[] ir = new byte[4];
					fis.read(ir, 0, 4);
				}
				bmp = BitmapFactory.decodeStream(fis, null, opts);
				
				// fix rotated image
				if(_rotate != 0) {
					Matrix _m = new Matrix();
					_m.preRotate(_rotate);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), _m, true);
				}
			} catch (Throwable e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Throwable e) {

					}
				}
			}
		} else {
			bmp = null;
		}

		return bmp;
	}

	/**
	 * True only when the file exists, outWidth is at least 1, and the stored width exceeds
	 * outWidth.
	 */
	public static boolean needResize(String path, int outWidth) {
		boolean need = true;
		File f = new File(path);

		if (f.exists() && outWidth >= 1) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);

			need = opts.outWidth > outWidth;
		} else {
			need = false;
		}

		return need;
	}

	/**
	 * Scales to the given height while keeping the aspect ratio. The local h holds the new width,
	 * so an 800x600 bitmap at height 300 becomes 400x300. A height below 1 gives null.
	 */
	public static Bitmap reseize(Bitmap org, int outHeight) {
		Bitmap bitmap;

		if (outHeight < 1) {
			bitmap = null;
		} else {
			int h = org.getWidth() * outHeight / org.getHeight();
			bitmap = Bitmap.createScaledBitmap(org, h, outHeight, false);
		}

		return bitmap;
	}

	/**
	 * Resamples and recompresses with the configured fetch quality; undecodable data yields null
	 * through resize and compressBitmap.
	 */
	public static final byte[] resizeBytes(byte[] data, int outWidth) {
		return compressBitmap(resize(data, outWidth),
				ConfigProxy.imgFetchQuality);
	}

	public static final byte[] resizeFile(String path, int outWidth) {
		return compressBitmap(resize(path, false, outWidth),
				ConfigProxy.imgFetchQuality);
	}

	/**
	 * reduce image size based on screen width
	 * 
	 * @param path
	 * @param maxSize
	 * @return
	 */
	public static final byte[] resizeFileBySize(String path, int maxSize) {
		byte[] buf = null;

		try {
			FileInputStream is = new FileInputStream(path);
			// available() on a freshly opened file stream is used as the file size, and the whole
			// file is read into one buffer.
			int len = is.available();
			buf = new byte[len];
			is.read(buf, 0, len);
			is.close();
			// Halve the target width on each pass until the data fits
			int ratial = 1;
			// Each pass re-decodes the previous JPEG output at the screen width divided by 1, 2, 4
			// and so on; with a 1080-pixel screen the widths are 1080, 540, 270. If a decode
			// yields null, the next length check throws and the catch returns null.
			while (buf.length > maxSize) {
				buf = Util.resizeBytes(buf, SystemProxy.getScreenW() / ratial);
				ratial <<= 1;
			}
		} catch (Exception e) {
			MoLog.e("[IMSendImage]", "Reading file error", e);
		}

		return buf;
	}
	
	/**
	 * Decodes and rotates like resize(path, ...), then lowers the JPEG quality instead of the size
	 * until the output fits maxSize.
	 */
	public static final byte[] resizeFileBySize2(String path, boolean hasHeader, int outWidth, int maxSize, int maxQuality) {
		byte[] bytes;
		Bitmap bmp = null;
		File f = new File(path);

		if (f.exists() && outWidth >= 1) {
			// Resize image
			FileInputStream fis = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				fis = new FileInputStream(f);
				byte[] ir = new byte[2];
				if(hasHeader) {
					fis.read(ir, 0, 2);
					fis.read(ir, 0, 2);
				}
				
				BitmapFactory.decodeStream(fis, null, opts);
			} catch (Throwable t) {
				// Do nothing
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Throwable e) {
						// Do nothing
					}
					fis = null;
				}
			}
		
			String mimeType = opts.outMimeType;
			int _rotate = 0;
			if(mimeType != null && mimeType.toLowerCase().indexOf("jp") > -1) {
				    try {
			            ExifInterface exifInterface = new ExifInterface(path);
			            // We can then use the Exif API to find out the orientation of the bitmap.
			            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			                            ExifInterface.ORIENTATION_NORMAL);
			            _rotate = exifOrientationToDegree(orientation);
			            
			        } catch(IOException e) {
			            // Thrown if the reader can't be created.
			            e.printStackTrace();
			        }
			}
					
			int insampleSize = opts.outWidth / outWidth;
			if (insampleSize < 1) {
				insampleSize = 1;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = insampleSize;
			try {
				fis = new FileInputStream(f);
				if (hasHeader) {
					byte[] ir = new byte[4];
					fis.read(ir, 0, 4);
				}
				bmp = BitmapFactory.decodeStream(fis, null, opts);
				
				// fix rotated image
				if(_rotate != 0) {
					Matrix _m = new Matrix();
					_m.preRotate(_rotate);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), _m, true);
				}
			} catch (Throwable e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Throwable e) {

					}
				}
			}
			
			// Quality steps down by 10 while it is above 10, so the last try can fall below 10.
			// Starting at 85, the tries are 85, 75, ..., 15, 5.
			int quality = maxQuality;
			bytes = compressBitmap(bmp, quality);
			while (bytes != null && bytes.length > maxSize && quality > 10) {
				quality -= 10;
				bytes = compressBitmap(bmp, quality);
			}
			
			// The bitmap is only used to produce bytes, so it is recycled before returning.
			if (bmp != null) {
				bmp.recycle();
			}
		} else {
			bytes = null;
		}
		
		return bytes;
	}
	
	/**
	 * Only the three pure rotations map to degrees; every other orientation, including flips,
	 * gives 0, so no rotation is applied.
	 */
	private static int exifOrientationToDegree(int exifOrientation){
		 if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {            
             return 90;        
         } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {            
             return 180;        
         } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {            
             return 270;        
         }            
         return 0;    
	}
	
	/**
	 * Created on first use by GetGrayScaleFilter and reused afterwards.
	 */
	private static ColorMatrixColorFilter grayScaleFilter = null;

	/**
	 * Saturation 0 turns any paint using this filter gray-scale. The same instance is returned to
	 * every caller.
	 */
	public static final ColorMatrixColorFilter GetGrayScaleFilter() {
		if (grayScaleFilter == null) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			grayScaleFilter = new ColorMatrixColorFilter(matrix);
		}

		return grayScaleFilter;
	}

	/**
	 * A one-byte item count followed by that many items, each read recursively by readTabMenuItem
	 * and appended in order.
	 */
	public static void ReadTabMenu(BytesReader reader, ArrayList<MoMenuItem> to) throws ParseException {
		int count = reader.readByte();
		for (int i = 0; i < count; i++) {
			to.add(readTabMenuItem(reader));
		}
	}

	/**
	 * Each item is a name, a URL, a sub-item count and then the sub-items, read depth-first. The
	 * icon defaults to menu_default.
	 */
	private static MoMenuItem readTabMenuItem(BytesReader reader) throws ParseException {
		String name = reader.readVarchar();
		String url = reader.readShortString();
		MoMenuItem _item = new MoMenuItem();
		_item.iconId = R.drawable.menu_default;
		_item.display = name;
		_item.action = url;
		
		if (name.equalsIgnoreCase("Facebook")) {
			_item.iconId = R.drawable.ic_facebook;
		} else if (name.equalsIgnoreCase("Twitter")) {
			_item.iconId = R.drawable.ic_twitter;
		}
		
		// Checked after the name, so a URL containing "setting" overrides the Facebook or Twitter
		// icon.
		if (url.indexOf("setting") > -1) {
			_item.iconId = android.R.drawable.ic_menu_preferences;
		}
		
		// SubMenus is left untouched when the count is 0 or less.
		int subCount = reader.readByte();
		if (subCount > 0) {
			ArrayList<MoMenuItem> _sub = new ArrayList<MoMenuItem>(subCount);
			for (int i = 0; i < subCount; i++) {
				_sub.add(readTabMenuItem(reader));
			}

			_item.SubMenus = _sub;
		}
		
		return _item;
	}

	/**
	 * A null scheme gives false through stringEqual.
	 */
	public static boolean isContentFile(Uri contentUri) {
		return stringEqual("content", contentUri.getScheme());
	}
	
	/**
	 * Resolves a file or content Uri to a file system path
	 * 
	 * @param att
	 * @param contentUri
	 * @return
	 */
	public static String getRealPathFromURI(Activity att, Uri contentUri) { 
		String encodedPath;
		// For file URIs the encoded path is returned as is, so percent escapes are not decoded.
		if (stringEqual("file", contentUri.getScheme())) {
			encodedPath = contentUri.getEncodedPath();
		} else {
			 String[] proj = { MediaStore.Images.Media.DATA };
			 // Other URIs are resolved through the MediaStore DATA column of the first row. The
			 // cursor is released from activity management before being closed.
			 Cursor cursor = att.managedQuery(contentUri, proj, null, null, null);
			 int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			 cursor.moveToFirst();
			 encodedPath = cursor.getString(column_index);
			 att.stopManagingCursor(cursor);
			 cursor.close();
		}
		return encodedPath;
	}

	/**
	 * Codes 2 and 5 require text that parses as a double, 1 an email and 3 a phone number; any
	 * other code passes. errMsg[0] is written only on failure, with the parser's message or a
	 * translated text.
	 */
	public static boolean CheckConstrain(int constrain, String text, String[] errMsg) {
		boolean rValue = true;
		
		switch (constrain) {
		case 2:
		case 5:
			try {
				Double.parseDouble(text);
			} catch (Throwable ex) {
				errMsg[0] = ex.getMessage();
				rValue = false;
			}

			break;
		case 1:
			rValue = IsValidEmailAddress(text);
			if (!rValue) {
				errMsg[0] = TSLProxy.trans("Invalid email address");
			}
			break;
		case 3:
			rValue = IsValidPhoneNumber(text);
			if (!rValue) {
				errMsg[0] = TSLProxy.trans("Invalid phone number");
			}
			break;
		default:
			rValue = true;
			break;
		}
		
		return rValue;
	}
	
	/**
	 * MATCH_DEFAULT_ONLY limits results to activities that accept the default category, which
	 * startActivity would also require.
	 */
	public static List<ResolveInfo> QueryActivities(Context context, Intent i) {
		List<ResolveInfo> rInfos = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return rInfos;
	}
	
	/**
	 * Tries, in order: sniffing the file's leading bytes, guessing from the name, then a small
	 * suffix table. An empty path, or no match, gives "".
	 */
	public static String GuessMimeType(String fullPath) {
		String rValue;
		if (StringUtils.isEmpty(fullPath)) {
			rValue = "";
		} else {
			rValue = null;
			FileInputStream fs = null;
			try {
				File f = new File(fullPath);
				if (f.exists()) {
					fs = new FileInputStream(fullPath);
					rValue = URLConnection.guessContentTypeFromStream(fs);
				}
			} catch (Throwable e) {
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (Throwable e2) {
					}
					fs = null;
				}
			}

			if (StringUtils.isEmpty(rValue)) {
				rValue = URLConnection.guessContentTypeFromName(fullPath);
			}

			// Only reached when both URLConnection guesses gave nothing; the path is lowercased,
			// so ".JPG" also maps to image/jpeg.
			if (StringUtils.isEmpty(rValue)) {
				String path = fullPath.toLowerCase();
				if (path.endsWith(".jpg")) {
					rValue = "image/jpeg";
				} else if (path.endsWith(".png")) {
					rValue = "image/png";
				} else if (path.endsWith(".bmp")) {
					rValue = "image/bmp";
				} else if (path.endsWith(".pdf")) {
					rValue = "application/pdf";
				} else if (path.endsWith(".htm")) {
					rValue = "text/html";
				} else {
					rValue = "";
				}
			}
		}
		
		return rValue;
	}

	/**
	 * Adds the "smsto:" scheme unless the number already has it. The body extra is set only when
	 * the content is non-empty, and launch errors are printed, not rethrown.
	 */
	public static void SendSMSBySystem(String num, String content) {
		String smsUri;
		if (StringUtils.isEmpty(num) || !num.startsWith("smsto:")) {
			smsUri = "smsto:" + num;
		} else {
			smsUri = num;
		}

		try {
			Uri toUri = Uri.parse(smsUri);
			Intent it = new Intent(Intent.ACTION_SENDTO, toUri);
			if (!StringUtils.isEmpty(content)) {
				it.putExtra("sms_body", content);
			}

			MainActivity.i().startActivity(it);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * ACTION_CALL places the call directly, unlike ShowDialPanel, which only opens the dialer;
	 * "tel:" is prefixed when missing.
	 */
	public static void MakePhoneCall(String num) {
		String telUri;
		if (StringUtils.isEmpty(num) || !num.startsWith("tel:")) {
			telUri = "tel:" + num;
		} else {
			telUri = num;
		}

		try {
			Intent it = new Intent(Intent.ACTION_CALL, Uri.parse(telUri));
			MainActivity.i().startActivity(it);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An empty number opens the dialer with no number filled in.
	 */
	public static void ShowDialPanel(String number) {
		try {
			Intent it;

			if (StringUtils.isEmpty(number)) {
				it = new Intent(Intent.ACTION_DIAL);
			} else {
				String s;
				if (!number.startsWith("tel:")) {
					s = "tel:" + number;
				} else {
					s = number;
				}

				it = new Intent(Intent.ACTION_DIAL, Uri.parse(s));
			}

			MainActivity.i().startActivity(it);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The message/rfc822 type limits the chooser to mail-capable apps. Recipients, subject and
	 * body are attached only when present.
	 */
	public static void SendEmailBySystem(String[] to, String subject, String body) {
		try {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("message/rfc822");
			if (to != null && to.length > 0) {
				it.putExtra(Intent.EXTRA_EMAIL, to);
			}

			if (!StringUtils.isEmpty(subject)) {
				it.putExtra(Intent.EXTRA_SUBJECT, subject);
			}

			if (!StringUtils.isEmpty(body)) {
				it.putExtra(Intent.EXTRA_TEXT, body);
			}

			MainActivity.i().startActivity(Intent.createChooser(it, TSLProxy.trans("Choose")));
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Built on first use from a string resource, so it reflects the locale and resources in force
	 * at that moment.
	 */
	private static SimpleDateFormat gChatPageDateTimeFormatter = null;
	
	/**
	 * Needs StaticReg.appCtx to be set on the first call, since the pattern is read from its
	 * resources.
	 */
	public static final String GetChatPageDateTime(long timeStamp) {
		if (gChatPageDateTimeFormatter == null) {
			gChatPageDateTimeFormatter = new SimpleDateFormat(StaticReg.appCtx.getString(R.string.chat_page_datetime_formatter));
		}
		
		return gChatPageDateTimeFormatter.format(new Date(timeStamp));
	}
}
