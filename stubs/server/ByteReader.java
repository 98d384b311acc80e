package server;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

/** The server's own reader of what clients send: big-endian integers, length-prefixed UTF-8 strings. */
final class ByteReader {
	private final byte[] fBuf;
	private int fPos = 0;

	ByteReader(final byte[] buf) {
		fBuf = buf;
	}

	int Available() {
		return fBuf.length - fPos;
	}

	int U8() throws EOFException {
		if (fPos >= fBuf.length) {
			throw new EOFException("payload ends at " + fPos);
		}
		return fBuf[fPos++] & 0xFF;
	}

	int U16() throws EOFException {
		return (U8() << 8) | U8();
	}

	int U32() throws EOFException {
		return (U16() << 16) | U16();
	}

	byte[] Bytes(final int n) throws EOFException {
		if (n < 0 || n > Available()) {
			throw new EOFException("wants " + n + " bytes, " + Available() + " left");
		}
		final byte[] b = new byte[n];
		System.arraycopy(fBuf, fPos, b, 0, n);
		fPos += n;
		return b;
	}

	String Str8() throws EOFException {
		return new String(Bytes(U8()), StandardCharsets.UTF_8);
	}

	String Str16() throws EOFException {
		return new String(Bytes(U16()), StandardCharsets.UTF_8);
	}
}
