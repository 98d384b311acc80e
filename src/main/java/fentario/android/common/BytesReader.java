/*
 * Decodes big-endian integers, length-prefixed strings and byte blocks from an in-memory array,
 * and each call advances the stream's shared read position. Every typed read goes through readByte
 * or readBuf, which turn running out of data into ParseException. String and byte readers first
 * read a length prefix of one, two or four bytes or a variable-length integer, then pass that
 * length to readChar or readBytes.
 */
package fentario.android.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class BytesReader extends ByteArrayInputStream {

	public BytesReader(byte[] buf) {
		super(buf);
	}

	/**
	 * Reading is limited to buf[off] up to off+len, capped at the array end, while position()
	 * still reports indices into the whole array.
	 */
	public BytesReader(byte[] buf, int off, int len){
		super(buf, off, len);
	}
	
	/**
	 * Assembles four bytes most significant first, so 00 00 01 02 gives 258.
	 */
	public int readInt() throws ParseException{
		int rs = 0;
		for (int i = 0; i < 4; i++) {
			rs = (rs << 8) | (readByte() & 0xFF);
		}
		return rs;
	}
	
	/**
	 * Reads a 4-byte value from a field len bytes wide and skips the remaining len-4. Skip stops
	 * at the end of data, so a truncated field raises ParseException.
	 */
	public int readInt(int len) throws ParseException{
		if (len < 4) {
			throw new ParseException("the length of an integer " +
					"should be no less than 4.");
		}	
		int rs = readInt();
		if (skip(len - 4) != (len - 4)) {
			throw new ParseException("the skipped length does not match the expeted");
		}
		return rs;
		
	}
	
	/*
	 * Variable-length integer: 7 bits per byte, most significant group first,
	 * the high bit of each byte marks that another byte follows.
	 */
	public int readVarInt() throws ParseException {
		int _b;
		int _rs = 0;
		// Example: 0x81 0x00 gives 1 after the first byte, then (1 << 7) + 0 = 128.
		do {
			_b = readByte();
			_rs = (_rs << 7) + (_b & 0x7F);
		} while ((_b & 0x80) > 0);
		return _rs < 0 ? _rs + 1 : _rs;
	}
	
	public long readLong() throws ParseException{
		long rs = 0;
		for (int i = 0; i < 8; i++) {
			rs = (rs << 8) | (readByte() & 0xFF);
		}
		return rs;
	}
	
	public long readLong(int len) throws ParseException{
		if (len < 8) {
			throw new ParseException("the length of a long integer should be "
					+ "no less than 8.");
		}	
		long rs = readLong();
    	if(skip(len - 8) != (len - 8))
    		throw new ParseException("the skipped length does not match the expeted");
		return rs;
	}	

	/**
	 * readByte yields 0 to 255, so the high byte is never sign-extended: FF FE gives 65534, the
	 * same as readUShort.
	 */
	public int readShort() throws ParseException{
		int rs = readByte();
		rs = (rs << 8) | (readByte() & 0xFF);
		return rs;
	}
	
	public int readUShort() throws ParseException{
		int rs = (readByte() & 0xFF);
		rs = (rs << 8) | (readByte() & 0xFF);
		return rs;
	}	
	
	public int readShort(int len) throws ParseException{
		if (len < 2) {
			throw new ParseException("the length of a short integer should "
					+ "be no less than 2.");
		}
		
		int rs = readShort();
    	if ( skip(len - 2) != (len - 2)) {
    		throw new ParseException("the skipped length does not match the expeted");
    	}
		return rs;
	}	
	
	public int readByte() throws ParseException {
		int rs = read();
		if (rs == -1) {
			throw new ParseException("the end of the stream has been reached.");
		}	
		return rs;
	}
	
	public int readByte(int len) throws ParseException {
		if (len < 1) {
			throw new ParseException("the length of a byte should "
					+ "be no less than 1.");
		}	
		
    	int rs = readByte();
    	if(skip(len - 1) != (len - 1))
    		throw new ParseException("the skipped length does not match the expeted");
		return rs;
	}	
	
	/**
	 * Succeeds only when exactly len bytes are copied; a zero len passes.
	 */
	public void readBuf(byte[] buf, int off, int len) throws ParseException {
		if (buf == null || off > buf.length) {
			throw new ParseException();
		}
		int rs = read(buf, off, len);
		if (rs == -1 || rs != len) {
			throw new ParseException();
		}
	}
	
	/**
	 * Negative len returns null and zero returns an empty string. A len beyond the remaining bytes
	 * fails before anything is consumed.
	 */
	public String readChar(int len) throws ParseException {
		String s = null;
		if (len < 0) {
			// do nothing
		} else if(len == 0) {
			s = "";
		} else {
			if (len > available()) {
				throw new ParseException();
			}
	        byte[] buf = new byte[len];
	        readBuf(buf, 0, len);
	        s = Util.genString(buf);
		}
		return s;
	}
	
	/**
	 * The one-byte prefix allows a text of 0 to 255 bytes.
	 */
	public String readVarchar() throws ParseException {
        return readChar(readByte());
	}	
	
	public String readShortString() throws ParseException {
		return readChar(readShort());
	}
	
	/**
	 * A negative four-byte prefix yields null rather than an error.
	 */
	public String readString() throws ParseException {
        return readChar(readInt());
	}
	
	public String readVarString() throws ParseException {
        return readChar(this.readVarInt());
	}
	
	/**
	 * Takes the first 19 bytes of a len-byte field as text and skips the rest.
	 */
	public String readTimeString(int len) throws ParseException {
		if (len < 19) {
			throw new ParseException();
		}	
		String rs = readChar(19);
		if (skip(len - 19) != (len - 19)) {
			throw new ParseException();
		}
		return rs;
	}
	
	/**
	 * Unlike readChar, a zero or negative len returns null instead of an empty result.
	 */
	public byte[] readBytes(int len) throws ParseException {
		byte[] buf = null;
		if (len <= 0 ) {
			buf = null;
		} else {
			if (len > available()) {
				throw new ParseException();
			}
	        buf = new byte[len];
	        readBuf(buf, 0, len);
		}
		return buf;
	}	
	
	public byte[] readTinyBytes() throws ParseException {
		return readBytes(readByte());
	}	

	public byte[] readShortByte() throws ParseException {
		return readBytes(this.readShort());
	}
	public byte[] readIntByte() throws ParseException {
		return readBytes(this.readInt());
	}
	
	@Deprecated
	public static void checkInt(short len) throws ParseException {
    	if(len != 4) 
    		throw new ParseException("the length of integer should be 4.");
    }	
    
	@Deprecated
    public static void checkLong(short len) throws ParseException {
    	if(len != 8) 
    		throw new ParseException("the length of long integer should be 8.");
    }		
    
	@Deprecated
    public static void checkShort(short len) throws ParseException {
    	if(len != 2) 
    		throw new ParseException("the length of short integer should be 2.");
    }	
    
	@Deprecated
    public static void checkByte(short len) throws ParseException {
    	if(len != 1) 
    		throw new ParseException("the length of byte should be 1.");
    }
    
    /**
     * Index of the next byte in the backing array, counted from the array start rather than from
     * the constructor's off.
     */
    public int position() {
    	return pos;
    }
    
	/**
	 * Closing a ByteArrayInputStream has no effect, so the caught IOException does not matter
	 * here.
	 */
	public void finish() {
		try {
			close();
		} catch (IOException e) {
		}
	}

}
