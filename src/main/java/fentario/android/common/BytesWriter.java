package fentario.android.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import fentario.android.payload.MoPairValues;
import fentario.android.payload.OptionFields;

/**
 * Writing counterpart of BytesReader: big-endian integers, UTF-8 strings behind a 1, 2 or 4 byte
 * length. Text longer than its length field can hold is cut at a character boundary.
 */
public class BytesWriter extends ByteArrayOutputStream {

	public BytesWriter() {
		super();
	}

	public BytesWriter(int size) {
		super(size);
	}

	public void writeByte(int v) throws IOException {
		write(v & 0xFF);
	}

	/**
	 * Low 16 bits, read back by readShort as 0..65535.
	 */
	public void writeShort(int v) {
		write((v >> 8) & 0xFF);
		write(v & 0xFF);
	}

	public void writeInt(int v) throws IOException {
		write((v >> 24) & 0xFF);
		write((v >> 16) & 0xFF);
		write((v >> 8) & 0xFF);
		write(v & 0xFF);
	}

	public void writeLong(long v) throws IOException {
		writeInt((int) (v >> 32));
		writeInt((int) v);
	}

	/**
	 * u8 length + UTF-8, read by readVarchar. null is written as "".
	 */
	public void writeVarChar(String s) throws IOException {
		byte[] b = toUTF8(s, 0xFF);
		write(b.length);
		write(b);
	}

	/**
	 * u16 length + UTF-8, read by readShortString. null is written as "".
	 */
	public void writeShortString(String s) throws IOException {
		byte[] b = toUTF8(s, 0xFFFF);
		writeShort(b.length);
		write(b);
	}

	/**
	 * u32 length + UTF-8, read by readString. null is written as length -1, which readString
	 * returns as null.
	 */
	public void writeIntString(String s) throws IOException {
		if (s == null) {
			writeInt(-1);
			return;
		}
		byte[] b = StringUtils.toBytes(s);
		writeInt(b.length);
		write(b);
	}

	/**
	 * Length-prefixed bytes; null or empty is written as length 0, which the readers return as null.
	 */
	public void writeTinyBytes(byte[] b) throws IOException {
		int len = (b == null) ? 0 : Math.min(b.length, 0xFF);
		write(len);
		if (len > 0) write(b, 0, len);
	}

	public void writeShortBytes(byte[] b) throws IOException {
		int len = (b == null) ? 0 : Math.min(b.length, 0xFFFF);
		writeShort(len);
		if (len > 0) write(b, 0, len);
	}

	public void writeIntBytes(byte[] b) throws IOException {
		int len = (b == null) ? 0 : b.length;
		writeInt(len);
		if (len > 0) write(b, 0, len);
	}

	/**
	 * Exactly len bytes: the value cut to len and padded with zeros; null gives len zeros.
	 */
	public void writeFixedLen(byte[] b, int len) throws IOException {
		int n = (b == null) ? 0 : Math.min(b.length, len);
		if (n > 0) write(b, 0, n);
		for (int i = n; i < len; i++) {
			write(0);
		}
	}

	public void writeFixedLen(String s, int len) throws IOException {
		writeFixedLen(s == null ? null : StringUtils.toBytes(s), len);
	}

	/**
	 * Same block as Util.ParseTLVShort reads, with the item's data type after the tag:
	 * u8 count, then per item u8 tag, u8 dataType, u16 length, value. null gives count 0.
	 */
	public void writeTLVOptions(OptionFields opts) throws IOException {
		int cnt = (opts == null) ? 0 : opts.size();
		write(cnt);
		for (int i = 0; i < cnt; i++) {
			OptionFields.OptionItem item = opts.options.get(i);
			write(item.tag);
			write(item.dataType);
			writeShortBytes(item.value);
		}
	}

	/**
	 * One str16 holding the form body as HTTP mode sends it: name=value joined by "&", values
	 * URL-encoded as UTF-8, names as they are. It fills the same slot as "mosnapshot:" and
	 * "mobinary:<type>" in the binary submits.
	 */
	public void writePairValues(MoPairValues pairs) throws IOException {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < pairs.size(); i++) {
			if (i > 0) buf.append("&");
			buf.append(pairs.get(i).name);
			buf.append("=");
			buf.append(URLEncoder.encode(pairs.get(i).value, "UTF-8"));
		}
		writeShortString(buf.toString());
	}

	private static byte[] toUTF8(String s, int max) {
		if (s == null) {
			return new byte[0];
		}
		byte[] b = StringUtils.toBytes(s);
		if (b.length <= max) {
			return b;
		}
		int n = max;
		// step back over UTF-8 continuation bytes so no character is split
		while (n > 0 && (b[n] & 0xC0) == 0x80) {
			n--;
		}
		byte[] rs = new byte[n];
		System.arraycopy(b, 0, rs, 0, n);
		return rs;
	}
}
