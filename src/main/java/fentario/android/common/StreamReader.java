package fentario.android.common;

import java.io.IOException;
import java.io.InputStream;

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
	     		rs = (rs << 8) | (is.read() & 0xFF);
	     	}		
	     	return rs;
	}
	
	/**
	 * Read one packet: length, type, id, reserved field and payload.
	 * <p>
	 * The payload is read into a single buffer; packets shorter than 13 or
	 * longer than 5242880 bytes are rejected.
	 * @param flag
	 * @param rb run once the packet length has been read, may be null
	 * @return the packet read
	 * @throws Throwable
	 */
	public MonetPacket readPacket(int flag, Runnable rb) throws Throwable {
		int length = readInt();
		if(rb != null)
			rb.run();
		if(length < 13){
			MoLog.e(LOG_TAG,"Read a invalid packet with too short length");
			throw new java.io.IOException(" StreamReader: invalid monet packet - too short length ["+length+"]");
		} else if(length > 5242880){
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
				if(is.available() > 0) {
					len += is.read(pkt.payload, len, pkt.payload.length - len);
					if (len >=  pkt.payload.length) {
						break;
					}
				} else {
					Thread.sleep(50);
				}
			}
		}
		return pkt;
	}
}
