package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The server's own writer of the wire's values: big-endian integers, and UTF-8 strings and byte
 * runs behind a 1, 2 or 4 byte length.
 */
final class ByteWriter extends ByteArrayOutputStream {

	ByteWriter U8(final int v) {
		write(v & 0xFF);
		return this;
	}

	ByteWriter U16(final int v) {
		write((v >> 8) & 0xFF);
		write(v & 0xFF);
		return this;
	}

	ByteWriter U32(final int v) {
		U16(v >> 16);
		U16(v);
		return this;
	}

	ByteWriter Raw(final byte[] b) {
		write(b, 0, b.length);
		return this;
	}

	ByteWriter Str8(final String s) {
		final byte[] b = Utf8(s);
		if (b.length > 0xFF) {
			throw new IllegalArgumentException("longer than 255 bytes: " + s);
		}
		return U8(b.length).Raw(b);
	}

	ByteWriter Str16(final String s) {
		return Bytes16(Utf8(s));
	}

	ByteWriter Bytes16(final byte[] b) {
		if (b.length > 0xFFFF) {
			throw new IllegalArgumentException("longer than 65535 bytes");
		}
		return U16(b.length).Raw(b);
	}

	ByteWriter Bytes32(final byte[] b) {
		return U32(b.length).Raw(b);
	}

	static byte[] Utf8(final String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}
}
