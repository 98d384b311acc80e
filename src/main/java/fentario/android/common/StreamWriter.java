package fentario.android.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import fentario.android.net.MonetPacket;

public class StreamWriter {
    private OutputStream os = null;

    public static final int STEP = 10240;
    
    
    public StreamWriter(OutputStream os) {
    	this.os = os;
    }
    
	public void close() {
		try {
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Output one byte more than the length of b
     * <p>
     * Fist byte is the length of b
     * @param b 
     * @throws Throwable
     */
    public void writeWithLen(byte[] b) throws Throwable{
    	if(b != null && b.length != 0){
    		os.write(b.length); //only one byte
            os.write(b);
    	} else {
    		os.write(0x00);
    	}
    }
    
    /**
     * Output only <code>len</code> bytes of the byte array
     * <p>
     * The first byte is the length of byte array.
     * @param b
     * @param off
     * @param len
     * @throws Throwable
     */
    public void writeWithLen(byte[] b, int off, int len) throws Throwable{
    	if(b != null && b.length != 0){
    		os.write(len);  //only one byte
            os.write(b, off, len);
    	} else {
    		os.write(0x00);
    	}
    }
    
    
    /**
     * Output an integer, big-endian
     * @param num
     * @throws Throwable
     */
    
    public void writeInt(int num) throws Throwable{
		os.write((byte)((num >> 24) & 0xFF));
		os.write((byte)((num >> 16) & 0xFF));
		os.write((byte)((num >> 8) & 0xFF));
		os.write((byte)(num & 0xFF));
    }
    
    /**
     * Output byte array
     * @param buf
     * @throws IOException
     */
    public void writeBytes(byte[] buf) throws IOException {
    	os.write(buf, 0, buf.length);
	}
    
    public void writePacket(MonetPacket packet) throws Throwable {
		lightWritePacket(packet);
		os.flush();
	}
    
    /**
     * Assemble and write a Monet protocol packet without flushing
     * @param packet
     * @throws Throwable
     */
    public void lightWritePacket(MonetPacket packet) throws Throwable {
    	if(packet == null){
    		writeInt(0);
    	} else {
    		writeInt(packet.length());
    		writeInt(packet.msgType);
			writeInt(packet.msgID);
			writeInt(packet.msgRsvd);
			if(packet.payload != null) {
				int position = 0;
				int size = 0;
				int rm = packet.payload.length;				
				while(rm > 0) {
					if(rm > STEP){
						size = STEP;
						rm -= size;					}
					else {
						size = rm;
						rm = 0;
					}
					os.write(packet.payload, position, size);
					position += size;
				}
			}
			if(packet.file != null){
				FileInputStream fos = new FileInputStream(packet.file);
				try {
				int rm = (int)Util.getFileLength(packet.file, 0);
				byte[] netf = new byte[STEP];
				int size = 0;
				while(rm > 0) {
					if(rm > STEP){
						size = STEP;
						rm -= size;					}
					else {
						size = rm;
						rm = 0;
					}
					int got = 0;
					while(got < size) {
						int n = fos.read(netf, got, size - got);
						if(n < 0) {
							throw new IOException("Unexpected end of file");
						}
						got += n;
					}
					os.write(netf, 0, size);
				}
				} finally {
					fos.close();
				}
				if(!packet.KeepData)
				{
					packet.file = null;
				}
			}
    	}
    }
}
