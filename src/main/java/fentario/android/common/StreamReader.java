package fentario.android.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import fentario.android.constant.C;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;

public class StreamReader {
	private static final String LOG_TAG = "[Socket Reader]";
	private InputStream is;
	/** flag to read in a packet */
	public static final int IGNORE_LENGTH = 1;
	
	 /**
	 * Close the stream
	 * @throws IOException
	 */
	public void close() throws IOException{
    	is.close();
    }
    
    public StreamReader(InputStream is) {
    	this.is = is;
    }
	
	/**
	 * Read a big-endian int
	 * @return the value read
	 * @throws Throwable
	 */
	public int readInt() throws Throwable{
		 int rs = 0;
	     	for(int i = 0; i < 4; i++){
	     		int b = is.read();
	     		if (b < 0) {
	     			throw new EOFException(" StreamReader: end of stream while reading int");
	     		}
	     		rs = (rs << 8) | (b & 0xFF);
	     	}		
	     	return rs;
	}
	
	/**
	 * Read one packet: length, type, id, reserved field and payload.
	 * <p>
	 * The payload is read into a single buffer; packets shorter than 13 or
	 * longer than 5242880 bytes are rejected.
	 * @param flag
	 * @param onLengthRead run once the packet length has been read, may be null
	 * @return the packet read
	 * @throws Throwable
	 */
	public MonetPacket readPacket(int flag, Runnable onLengthRead) throws Throwable {
		int length = readInt();
		if(onLengthRead != null)
			onLengthRead.run();
		if(length < C.PACKET_LENGTH.MIN_LENGTH){
			MoLog.e(LOG_TAG,"Read a invalid packet with too short length");
			throw new java.io.IOException(" StreamReader: invalid monet packet - too short length ["+length+"]");
		} else if(length > C.PACKET_LENGTH.MAX_LENGTH){
			MoLog.e(LOG_TAG,"Read a invalid packet with too long length");
			throw new IOException(" StreamReader: invalid monet packet - too long length ["+length+"]");
		}
		
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = readInt();
		pkt.msgID = readInt();
		pkt.msgRsvd = readInt();
		pkt.payload = new byte[length-12];
		
		if(pkt.payload.length > 0){
			int len = 0;
			while(true){
				int n = is.read(pkt.payload, len, pkt.payload.length - len);
				if (n < 0) {
					throw new EOFException(" StreamReader: end of stream while reading payload");
				}
				len += n;
				if (len >=  pkt.payload.length) {
					break;
				}
			}
		}
		return pkt;
	}
}
