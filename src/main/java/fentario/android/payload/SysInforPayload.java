/*
 * Builds outgoing packets for the system-information service. Each static method creates a
 * MonetPacket with msgType set to ConfigProxy.sysInforSvcId and fills its payload through a
 * BytesWriter. Every payload begins with a session id written as a var-char, then one command byte
 * from the constants below, then fields for that command. Most builders log an IOException and
 * still return the packet without assigning its payload. The upload helper returns a null payload
 * on failure, and genUploadSysLogEx returns a null packet.
 */
package fentario.android.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import fentario.android.common.BytesWriter;
import fentario.android.common.StringUtils;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.sys.MessageId;
import fentario.android.sys.MetaData;
import fentario.android.sys.UserAgent;

public class SysInforPayload {
    private final static String    LOG_TAG                         = "[SysInfor Payload]";  

    /**
     * Command bytes, written right after the session id to select the operation the service
     * performs.
     */
    public final static byte       UPLOAD_FILE                     = 7;
    public final static byte       UPLOAD_LOG                      = 9;
    public final static byte       REPORT_USERAGENT                = 11;
    public final static byte       REPORT_APP_FOREGROUND           = 13;
    public final static byte       ON_RELOGIN_REQUEST              = 0x0e;
    public final static byte       REPORT_SECURITY_TOKEN           = 17;
    public final static byte       ON_TRIGGER_CLIENT_ACTION        = 18;
    public final static byte       UPLOAD_SYS_LOG_EX               = 19;
    public final static byte       CHECK_AVAILABLE_UPDATE          = 20;
    

    /**********************************************************************
     * packet utils methods
     **********************************************************************/

    public final static MonetPacket genReportForegroundStatusPacket(byte tp,
            boolean fForeground) {
        // Payload layout is: a fresh session id, REPORT_APP_FOREGROUND, the caller's tp byte, then
        // a status byte.
        MonetPacket packet = new MonetPacket();
        String sid = MessageId.getNextSId();

        packet.msgType = ConfigProxy.sysInforSvcId;

        // report foreground status
        BytesWriter bwr = new BytesWriter();
        bwr.reset();
        try {
            bwr.writeVarChar(sid);
            bwr.write(REPORT_APP_FOREGROUND);
            bwr.writeByte(tp);
            // The status is inverted on the wire: true (foreground) is written as 0 and false as
            // 1.
            bwr.writeByte((byte) (fForeground ? 0 : 1));

            packet.payload = bwr.toByteArray();
            bwr.close();
        } catch (IOException e) {
            MoLog.e(LOG_TAG, "generate report foreground status packet", e);
        }
        return packet;
    }

    public static MonetPacket genUploadPacket(String sid,
            String suffix, byte[] bs) {
        MonetPacket packet = new MonetPacket();
        // A null sid is replaced with a fresh one, so callers can either pass a known id or let
        // one be generated.
        if (sid == null) { sid = MessageId.getNextSId();  }

        // upload the file
        packet.msgType = ConfigProxy.sysInforSvcId;
        // The payload may be null if writing failed; the packet is returned either way.
        packet.payload = genUploadPaylod(sid, suffix, bs);
        return packet;
    }

    /**
     * Layout is: sid, UPLOAD_FILE, the suffix as a var-char, a 4-byte length of bs, then the raw
     * bytes. bs must not be null, because the NullPointerException from bs.length is not an
     * IOException and escapes the handler.
     */
    private static byte[] genUploadPaylod(String sid, String suffix,
            byte[] bs) {
        BytesWriter bwr = new BytesWriter();
        bwr.reset();
        try {
            bwr.writeVarChar(sid);
            bwr.write(UPLOAD_FILE);
            bwr.writeVarChar(suffix);
            bwr.writeInt(bs.length);
            bwr.write(bs);
        } catch (IOException e) {
            MoLog.e(LOG_TAG, "generate upload packet", e);
            return null;
        }
        return bwr.toByteArray();
    }
    
    
    /**
     * Payload is the session id, REPORT_USERAGENT, then data as a short string; a write failure
     * leaves the payload unassigned.
     */
    public static MonetPacket genReportUserAgent(String data) {
        MonetPacket packet = new MonetPacket();
        packet.msgType = ConfigProxy.sysInforSvcId;

        // report user agent
        BytesWriter bwr = new BytesWriter();
        bwr.reset();
        try {
            bwr.writeVarChar(MessageId.getNextSId());
            bwr.write(REPORT_USERAGENT);
            bwr.writeShortString(data);
            packet.payload = bwr.toByteArray();
            bwr.close();
        } catch (IOException e) {
            MoLog.e(LOG_TAG, "generate report user agent packet", e);
        }
        return packet;
    }
    
    /**
     * Same layout as genReportUserAgent, but with the REPORT_SECURITY_TOKEN command byte.
     */
    public static MonetPacket genReportSecurityToken(String data) {
        MonetPacket packet = new MonetPacket();
        packet.msgType = ConfigProxy.sysInforSvcId;

        // report security token
        BytesWriter bwr = new BytesWriter();
        bwr.reset();
        try {
            bwr.writeVarChar(MessageId.getNextSId());
            bwr.write(REPORT_SECURITY_TOKEN);
            bwr.writeShortString(data);
            packet.payload = bwr.toByteArray();
            bwr.close();
        } catch (IOException e) {
            MoLog.e(LOG_TAG, "generate report security token packet", e);
        }
        return packet;
    }
    
    
    public static MonetPacket genCheckAvailableUpdate() {
        MonetPacket packet = new MonetPacket();
        packet.msgType = ConfigProxy.sysInforSvcId;

        // check for available update
        BytesWriter bwr = new BytesWriter();
        bwr.reset();
        // Catches any Exception, not only IOException, so a failure while reading configuration or
        // the version name is logged and leaves the payload unassigned.
        try {
            bwr.writeVarChar(MessageId.getNextSId());
            bwr.write(CHECK_AVAILABLE_UPDATE);
            bwr.writeByte((byte) 6);
            bwr.writeVarChar(ConfigProxy.usrSuffix);
            bwr.writeVarChar(MetaData.getVersionName());
            packet.payload = bwr.toByteArray();
            bwr.close();
        } catch (Exception ex) {
            MoLog.e(LOG_TAG, "generate check available update packet", ex);
        }
        return packet;
    }
    
    
    
    /**
     * Writes header fields (user agent, three category levels, summary), a compression flag, then
     * the log gzip-compressed with its compressed length in front; returns null on any failure.
     */
    public static MonetPacket genUploadSysLogEx(String category, String sub_category, 
                                          String sub_sub_category, String summary, String log) {
          MonetPacket packet = new MonetPacket();
          packet.msgType = ConfigProxy.sysInforSvcId;

          // upload system log
          BytesWriter bwr = new BytesWriter();
          bwr.reset();
          try {
              bwr.writeVarChar(MessageId.getNextSId());
              bwr.write(UPLOAD_SYS_LOG_EX);
              bwr.writeShortString(UserAgent.getUserAgent());
              bwr.writeVarChar(category);
              bwr.writeVarChar(sub_category);
              bwr.writeVarChar(sub_sub_category);
              bwr.writeShortString(summary);
              
              // The flag must come right before the length and body so the reader knows the body
              // is compressed.
              bwr.writeByte((byte)1); //1 for gzip
              
              GZIPOutputStream zipout = null;
              ByteArrayOutputStream stream = null;
              
              try { 
                stream = new ByteArrayOutputStream(); 
                zipout = new GZIPOutputStream(stream); 
                byte[] buf = StringUtils.toBytes(log);
                zipout.write(buf); 
                zipout.flush();
                // Closing the gzip stream before reading stream.size() writes the gzip trailer, so
                // the length and bytes cover the complete compressed data; nulling zipout stops
                // the finally block from closing it again.
                zipout.close();
                zipout = null;
                stream.flush();
                // The length prefix counts compressed bytes, not the characters of log.
                bwr.writeInt(stream.size());
                bwr.write(stream.toByteArray());
              } catch (Exception ex) {
                 // Rethrown so the outer handler logs it and nulls the packet; the finally block
                 // still runs first to close both streams.
                 throw ex;
              } finally { 
                 // Close errors are swallowed so they cannot replace the original exception or
                 // undo a successful result.
                 try {
                   if (null != zipout) { zipout.close(); }
                   }
                   catch(Exception ex)
                   {
                   }
                   try {
                   if (null != stream) { stream.close();}
                   }
                   catch(Exception ex)
                   {
                   }
              }
              packet.payload = bwr.toByteArray();
              bwr.close();
          } catch (Exception ex) {
              MoLog.e(LOG_TAG, "generate uploadSysLogEx packet", ex);
              // Unlike the other builders, failure yields a null packet, so callers must check for
              // null.
              packet = null;
          }
          return packet;
    }
}
