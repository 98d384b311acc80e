/*
 * Reads big-endian integers, strings and byte blocks like the array reader, but from a buffered
 * InputStream. Every read goes through readByte or readBuf, which turn both end of stream and
 * IOException into ParseException. The len variants skip the padding of a wider field and fail
 * unless the skip reports exactly the requested count.
 */
package fentario.android.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileBytesReader extends BufferedInputStream{

	public FileBytesReader(InputStream stream){
		super(stream);
	}

	/**
	 * Returns false both when available() reports zero and when it throws.
	 */
	public boolean hasMoreData() {
		try {
			return(available() > 0);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns -1 on IOException, so the callers' exact-count checks fail instead of throwing.
	 */
	public long skip_x(long skipbytes){
		long rs;
		try{
			rs = skip(skipbytes);
		}catch (IOException e) {
			rs = -1;
		}
		return rs;
	}

	/**
	 * Each signed byte is masked to 0 to 255 before shifting, so negative bytes do not fill the
	 * higher bits with ones.
	 */
	public int readInt() throws ParseException{
		int rs = 0;
		for (int i = 0; i < 4; i++) {
			rs = (rs << 8) | (readByte() & 0xFF);
		}
		return rs;
	}
	
	public int readInt(int len) throws ParseException{
		if (len < 4) {
			throw new ParseException("the length of an integer " +
					"should be no less than 4.");
		}
		
		int rs = readInt();
		if(skip_x(len - 4) != (len - 4))
    		throw new ParseException("the skipped length does not match the expeted");
		return rs;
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
    	if (skip_x(len - 8) != (len - 8)) {
    		throw new ParseException("the skipped length does not match the expeted");
    	}
		return rs;
	}
	
	/**
	 * The result is signed: FF FE gives -2, whereas the array reader returns 65534 for the same
	 * bytes.
	 */
	public short readShort() throws ParseException{
		short rs = (short) (readByte() & 0xFF);
		rs = (short)((rs << 8) | (readByte() & 0xFF)); 
		return rs;
	}

	/**
	 * Skip shortfalls and IOException both surface as ParseException.
	 */
	public short readShort(int len) throws ParseException{
		if (len < 2) {
			throw new ParseException("the length of a short integer should "
					+ "be no less than 2.");
		}
		
		short rs = readShort();
    	try {
			if (skip(len - 2) != (len - 2)) {
				throw new ParseException("the skipped length does not match the expeted");
			}
		} catch (IOException e) {
			throw new ParseException("the skipped length does not match the expeted");
		}
		return rs;
	}
	
	//We return bytes directly; if read error, let caller know
	public byte readByte() throws ParseException {
		int rs;
		try {
			rs = read();
			if (rs == -1) {
				throw new ParseException("the end of the stream has been reached.");
			}	
			return (byte)rs;
		} catch (IOException e) {
			throw new ParseException("the end of the stream has been reached.");
		}
	}
	
	public byte readByte(int len) throws ParseException {
		if (len < 1) {
			throw new ParseException("the length of a byte should "
					+ "be no less than 1.");
		}	
		
    	byte rs = readByte();
    	try {
			if(skip(len - 1) != (len - 1))
				throw new ParseException("the skipped length does not match the expeted");
		} catch (IOException e) {
			throw new ParseException("the skipped length does not match the expeted");
		}
		return rs;
	}	
	
	/**
	 * Only an exact read of len bytes succeeds; a shorter count or end of stream raises
	 * ParseException.
	 */
	public void readBuf(byte[] buf, int off, int len) throws ParseException {
		if (buf == null || off > buf.length) {
			throw new ParseException();
		}
		int rs;
		try {
			rs = read(buf, off, len);
			if (rs == -1 || rs != len) {
				throw new ParseException();
			}
		} catch (IOException e) {
			throw new ParseException();
		}
	}
	
	/**
	 * There is no available() check here, so a missing tail shows up as a short read in readBuf.
	 */
	public String readChar(int len) throws ParseException {
		String s = null;
		if (len < 0) {
			// do nothing
		} else if(len == 0) {
			s = "";
		} else {
	        byte[] buf = new byte[len];
	        readBuf(buf, 0, len);
	        s = Util.genString(buf);
		}
		return s;
	}
	
	/*
	 * Don't use any following methods anymore
	 */
	@Deprecated
	public String readVarchar() throws ParseException {
        // The mask turns the signed byte into a length of 0 to 255.
        return readChar(readByte() & 0xFF);
	}	
	
	@Deprecated
	public String readShortString() throws ParseException {
		// readShort is signed, so a prefix of 0x80 0x00 is -32768 and yields null.
		return readChar(readShort());
	}
	
	@Deprecated
	public String readString() throws ParseException {
        return readChar(readInt());
	}
	
	/**
	 * Reads the first 19 bytes of a len-byte field as text, then skips the remainder.
	 */
	public String readTimeString(int len) throws ParseException {
		if (len < 19) {
			throw new ParseException();
		}	
		String rs = readChar(19);
		try {
			if (skip(len - 19) != (len - 19)) {
				throw new ParseException();
			}
		} catch (IOException e) {
			throw new ParseException();
		}
		return rs;
	}
	
	/**
	 * Zero or negative len returns null. The buffer is allocated at full len before any byte is
	 * read.
	 */
	public byte[] readBytes(int len) throws ParseException {
		byte[] buf = null;
		if (len <= 0 ) {
			buf = null;
		} else {
	        buf = new byte[len];
	        readBuf(buf, 0, len);
		}
		return buf;
	}	
	
	/*
	 * Don't use any following methods anymore
	 */
	@Deprecated
	public byte[] readShortByte() throws ParseException {
		// A prefix above 0x7FFF reads as negative and returns null.
		return readBytes(readShort());
	}

	@Deprecated
	public byte[] readIntByte() throws ParseException {
		return readBytes(readInt());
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
}
