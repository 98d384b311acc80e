/*
 * Builds request packets for a web service. Each public builder fills in a missing session id from
 * MessageId, sets ConfigProxy.webSvcId as the message type and hands the fields to a private
 * encoder. The encoders serialize into one shared static BytesWriter under its lock: they reset
 * it, write the sid, a one-byte command code and the command's fields, then take the bytes with
 * toByteArray before releasing the lock. An IOException while encoding yields a null payload
 * rather than an exception. For file-backed uploads the payload ends with the content length read
 * from the file, and the path is placed in the packet's file field.
 */
package fentario.android.payload;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import fentario.android.common.BytesWriter;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.contact.MoContact;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.sys.MessageId;
import fentario.android.sys.SystemProxy;

/**
 * All members are static, so every caller on every thread uses the same encoders and the one
 * shared bwr buffer.
 */
public final class BrowserPacket {
    private static final String LOG_TAG = "[Browser Payload]";

    /**
     * Image format codes form a separate value space from the command codes. A chosen format is
     * written as the imgFormat byte of FETCH_IMG_WITH_FORMAT requests.
     */
    public static final byte ORIGIN_FORMAT = 0x0;
    public static final byte JPEG_ONLY = 0x2;

    /**
     * Command codes, each written by an encoder immediately after the sid.
     */
    public static final byte OPEN_URL = 0x1;
    public static final byte SUBMIT = 0x2;

    /**@deprecated*/
    public static final byte FETCH_IMG_KEEP_FORMAT = 0x8;
    public static final byte FETCH_IMG_WITH_FORMAT = 0x9;
    /**
     * FETCH_BINARY shares 0xa with GZIPPED_ORIGIN_FORMAT, and SEND_RAW_REQUEST shares 0xb with
     * GZIPPED_JPEG_ONLY. Each pair stays distinct because command codes and format codes are
     * written at different positions in the payload.
     */
    public static final byte FETCH_BINARY          = 0xa;
    public static final byte GZIPPED_ORIGIN_FORMAT = 0xa;
    public static final byte GZIPPED_JPEG_ONLY     = 0xb;
    public static final byte SEND_RAW_REQUEST      = 0xb;

    public static final byte UPLOAD_FILE           = 0xc;
    public static final byte QUERY_UPLOAD_FILE     = 0xd;
    public static final byte DOWNLOAD_FILE         = 0xe;
    public static final byte POST_DATA             = 0xf;

    public static final byte FETCH_IMGS   = 0x4;
    public static final byte FETCH_ONE_IMG   = 0x5;
    public static final byte CANCEL       = 0x3;
    /**@deprecated*/
    public static final byte GET_BOOKMARK  = 0x6;
    public static final byte GET_SEARCH_ENGIN = 0x7;

    /**
     * Push command codes; genOnPush writes ON_PUSH and genOnPushEx writes ON_PUSH_EX.
     */
    public static final byte ON_PUSH      = 0x32;
    public static final byte ON_PUSH_EX      = 0x34;
    public static final byte ON_NOTIFICATION = 0x33;

    /**
     * Format byte sent by both the batch and the single image fetch builders. It is static and
     * mutable, so a change applies to every later fetch on all threads. Its default is the gzipped
     * original format.
     */
    public static byte IMG_FETCH_TYPE = GZIPPED_ORIGIN_FORMAT;

    /**
     * Shared scratch buffer for every encoder. Each use must hold its monitor, call reset first to
     * drop the previous payload's bytes, and call toByteArray before leaving the lock. Otherwise
     * concurrent encoders would interleave or clear each other's bytes.
     */
    private static BytesWriter bwr = new BytesWriter();

    /**
     * Builds an open-URL request. The reload, postData and isFakeClient values reach the wire only
     * through the TLV options built by OpenURLOption, not as fixed fields.
     */
    public static MonetPacket genOpenUrlPacket(String sid, String href,
        boolean reload, byte[] postData, boolean isFakeClient){
        MonetPacket mp = new MonetPacket();
        // A null sid means the caller starts a new exchange, so a fresh id is drawn from
        // MessageId. The same pattern recurs in every public builder.
        if(sid == null){
            sid = MessageId.getNextSId();
        }
        mp.msgType = ConfigProxy.webSvcId;
        OptionFields options = OpenURLOption.getOption(null, reload, postData, isFakeClient);
        mp.payload = genOpenURLPayload(sid, href, options);
        return mp;
    }

    /**
     * Requests many images in one packet. The map keys are written as the image links and each
     * value supplies a size pair. genFetchImgWithFormat encodes them together with the screen
     * width, the configured quality and IMG_FETCH_TYPE.
     */
    public static MonetPacket genBatchFetchImgs(String sid, String refer,
        HashMap<String, short[]> container) {
        MonetPacket mp = new MonetPacket();
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genFetchImgWithFormat(sid,
                SystemProxy.getScreenW(),
                ConfigProxy.imgFetchQuality,
                IMG_FETCH_TYPE,
                refer,
                container);
        return mp;
    }

    // Generates a packet for a single image fetch
    public static MonetPacket genSingleFetchImgs(String sid, String refer,
        String imgUrl, short[] size) {
        // Encodes the same FETCH_IMG_WITH_FORMAT layout as the batch builder, but with a count of
        // one. The size array must therefore hold at least two entries.
        MonetPacket mp = new MonetPacket();
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genFetchImgsWithFormat1by1(
            sid,
            SystemProxy.getScreenW(),
            ConfigProxy.imgFetchQuality,
            IMG_FETCH_TYPE,
            refer,
            imgUrl,
            size);
        return mp;
    }

    /**
     * Uses the FETCH_ONE_IMG command, which carries no format byte and no size. It sends 0 as the
     * screen width, where the other image builders send SystemProxy.getScreenW().
     */
    public static MonetPacket genFetchOneImg(String sid, String refer, String url){
        MonetPacket mp = new MonetPacket();
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genFetchOneImage(sid, 0, ConfigProxy.imgFetchQuality, refer, url);
        return mp;
    }

    /**
     * Submits in-memory image bytes with SUBMIT. genPostImagePacket differs only in using
     * POST_DATA as the command.
     */
    public static MonetPacket genSubmitImagePacket(String sid,
        String href,    byte[] imgdata) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        OptionFields options = SubmitOption.getOption(null);
        mp.payload = genSubmitImage(SUBMIT, sid, href, options, imgdata);
        return mp;
    }

    public static MonetPacket genPostImagePacket(String sid, String href,    byte[] imgdata){
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        OptionFields options = SubmitOption.getOption(null);
        mp.payload = genSubmitImage(POST_DATA, sid, href, options, imgdata);
        return mp;
    }

    /**
     * File-backed image submit. The payload stops after the length field taken from the file, and
     * the path is placed in mp.file alongside it.
     */
    public static MonetPacket genSubmitImagePacket(String sid,
        String href, String filePath) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.file = filePath;
        OptionFields options = SubmitOption.getOption(null);
        mp.payload = genSubmitImage(SUBMIT, sid, href, options, filePath);
        return mp;
    }

    /**
     * Generic form submit. The method is written verbatim as a varchar, and the field pairs follow
     * the options.
     */
    public static MonetPacket genSubmitPacket(
        String sid,
        String href,
        String method,
        MoPairValues pairVals) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        OptionFields options = SubmitOption.getOption(null);
        mp.payload = genSubmitPayload(sid, href, method, options, pairVals);
        return mp;
    }

    /**
     * The sid given here becomes the target inside the payload, not the payload's own leading id;
     * see genCancelPayload.
     */
    public static MonetPacket genCancelPacket(String sid) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genCancelPayload(sid);
        return mp;
    }

    /**
     * Asks for a binary resource at href, sending referUrl in the referrer field.
     */
    public static MonetPacket genFetchBinaryPacket(String sid, String referUrl, String href) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genFetchBinary(sid, referUrl, href);
        return mp;
    }

    /**
     * rawRequest is written with writeIntString rather than writeShortString, the only such field
     * in this class.
     */
    public static MonetPacket genRawRequestPacket(String sid,
        String refer,
        String rawRequest) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genRawRequest(sid, refer, rawRequest);
        return mp;
    }

    /**
     * Sends one chunk of an upload. The caller supplies the total filelength, the chunk's offset
     * and its data. The fid is sent with each chunk and also by genQueryUploadPacket.
     */
    public static MonetPacket genUploadFilePacket(String sid, String uploadSvrUrl, String fid,
        String path, int filelength, int offset, byte[] data) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genUploadFile(sid, uploadSvrUrl, fid, path, filelength, offset, data);
        return mp;
    }

    /**
     * Serializes the given contacts into the payload itself; genUploadContact shows the record
     * layout.
     */
    public static MonetPacket genUploadContactPacket(String sid, String href,
            LinkedList<MoContact> cts) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        OptionFields options = SubmitOption.getOption(null);
        mp.payload = genUploadContact(sid, href, options, cts);
        return mp;
    }

    /**
     * Same as the list form of genUploadContactPacket, except that the command is POST_DATA
     * instead of SUBMIT.
     */
    public static MonetPacket genPostContactPacket(String sid, String href,
            LinkedList<MoContact> cts) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        OptionFields options = SubmitOption.getOption(null);
        mp.payload = genPostContact(sid, href, options, cts);
        return mp;
    }

    /**
     * Handles contacts already stored in the file named by fileKey. Only the file's length is
     * encoded, and the key goes into mp.file.
     */
    public static MonetPacket genUploadContactPacket(String sid, String href,
            String fileKey) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        OptionFields options = SubmitOption.getOption(null);
        mp.file = fileKey;
        mp.payload = genUploadContact(sid, href, options, fileKey);
        return mp;
    }

    /**
     * Sends only the upload server URL and the fid, with no offset or data.
     */
    public static MonetPacket genQueryUploadPacket(String sid, String uploadSvrUrl, String fid) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genQueryUpload(sid, uploadSvrUrl, fid);
        return mp;

    }

    /**
     * offset and length select a byte range of fileUrl, and both are sent as ints.
     */
    public static MonetPacket genDownloadFilePacket(String sid,
        String fileUrl, int offset, int length) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genDownloadFile(sid, fileUrl, offset, length);
        return mp;
    }

    /**
     * Byte-array audio upload. It passes null options to the encoder, whereas the file variant
     * below builds SubmitOption defaults. The type becomes "audio/" + type; for example, type
     * "amr" puts "mobinary:audio/amr" on the wire.
     */
    public static MonetPacket genUploadAudio(String sid, String url, String type, byte[] data){
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload =  genUploadAudio(sid, url, null, type, data);
        return mp;
    }

    /**
     * File variant. Like the other file-backed uploads, the payload carries the header and the
     * length, and the path goes in mp.file.
     */
    public static MonetPacket genUploadAudio(String sid, String url, String type, String file){
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        OptionFields options = SubmitOption.getOption(null);
        mp.file = file;
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload =  genUploadBinary(sid, url, options, "audio/" + type, file);
        return mp;
    }

    /**
     * genStopPush and genStopPushEx differ only in the command byte, ON_PUSH versus ON_PUSH_EX.
     * Both send response code 0x01 for portName.
     */
    public static MonetPacket genStopPush(String sid, String portName) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genOnPush(sid, portName, (byte) 0x01);
        return mp;
    }

    public static MonetPacket genStopPushEx(String sid, String portName){
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.payload = genOnPushEx(sid, portName, (byte) 0x01);
        return mp;
    }

    /**
     * Layout: sid, OPEN_URL, href, TLV options. This is the only encoder that logs its IOException
     * before returning null.
     */
    private static byte[] genOpenURLPayload(
        final String sid,
        final String href,
        final OptionFields options) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(OPEN_URL);
                bwr.writeShortString(href);
                bwr.writeTLVOptions(options);
            } catch (IOException e) {
                MoLog.e(LOG_TAG, "Error while generating browser openurl payload", e);
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * The payload starts with a newly drawn id for the cancel message itself, then CANCEL, then
     * the caller's sid as the request being cancelled. A cancel built with a null sid therefore
     * draws two ids: one in genCancelPacket and one here.
     */
    private static byte[] genCancelPayload(final String sid) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(MessageId.getNextSId());
                bwr.write(CANCEL);
                bwr.writeVarChar(sid);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Layout: sid, SUBMIT, href, method, TLV options, then the pairs via writePairValues.
     */
    private static byte[] genSubmitPayload(final String sid, final String href,
        final String method, final OptionFields options,
        final MoPairValues pairVals) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(SUBMIT);
                bwr.writeShortString(href);
                bwr.writeVarChar(method);
                bwr.writeTLVOptions(options);
                bwr.writePairValues(pairVals);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * The command depends on the link count. Zero returns null after only the sid has been
     * written, one uses FETCH_ONE_IMG, and more than one uses FETCH_IMGS. No count is encoded; the
     * links simply follow refer. For example, three links give sid, FETCH_IMGS, width, quality,
     * refer, link1, link2, link3.
     */
    private static byte[] genFetchImage(final String sid,
        final int screenWidth, final int quality,
        final String refer, final Vector<String> imgLink) {
        synchronized (bwr) {
            bwr.reset();
            int count = imgLink.size();
            try {
                bwr.writeVarChar(sid);
                if (count == 0) {
                    return null;
                } else if (count > 1) {
                    bwr.write(FETCH_IMGS);
                } else {
                    bwr.write(FETCH_ONE_IMG);
                }
                bwr.writeShort(screenWidth);
                bwr.write(quality);
                bwr.writeShortString(refer);
                for (int i = 0; i < count; i++) {
                    bwr.writeShortString(imgLink.get(i));
                }
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    private static byte[] genFetchOneImage(final String sid,
        final int screenWidth, final int quality,
        final String refer, final String imgLink) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(FETCH_ONE_IMG);
                bwr.writeShort(screenWidth);
                bwr.write(quality);
                bwr.writeShortString(refer);
                bwr.writeShortString(imgLink);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Layout: sid, GET_SEARCH_ENGIN, then the version as an int.
     */
    private static byte[] genGetSearchEngine(final String sid, final int version){
        synchronized(bwr){
            bwr.reset();
            try{
                bwr.writeVarChar(sid);
                bwr.write(GET_SEARCH_ENGIN);
                bwr.writeInt(version);
            }catch(IOException e){
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Writes all links first and all sizes after, not interleaved. With entries a→{10,20} and
     * b→{30,40} iterated in that order, the tail is count 2, a, b, 10, 20, 30, 40. HashMap order
     * is unspecified, so the single pass that writes the keys also records the values in res. This
     * keeps the i-th size aligned with the i-th link.
     */
    private static byte[] genFetchImgWithFormat(final String sid,
        final int screenWidth, final int quality, final byte imgFormat,
        final String refer, final HashMap<String, short[]> imgList ) {
        synchronized (bwr) {
            bwr.reset();
            int count = imgList.size();
            try {
                bwr.writeVarChar(sid);
                bwr.write(FETCH_IMG_WITH_FORMAT);
                bwr.writeShort(screenWidth);
                bwr.writeByte(quality);
                bwr.writeShortString(refer);
                bwr.writeByte(imgFormat);
                // The count comes from imgList.size() and is written before the loops. An empty
                // map yields count 0 with no links or sizes after it.
                bwr.writeShort(count);
                Set<Map.Entry<String, short[]>> es = imgList.entrySet();
                int i = 0;
                // Each map value must have at least two elements, and only indexes 0 and 1 are
                // sent. A shorter array throws ArrayIndexOutOfBoundsException, which the
                // IOException handler does not catch.
                short res[][] = new short[count][2];

                for (Map.Entry<String, short[]> entry: es) {
                    bwr.writeShortString(entry.getKey());
                    res[i++] = entry.getValue();
                }

                for (i = 0; i < count; i++) {
                    bwr.writeShort(res[i][0]);
                    bwr.writeShort(res[i][1]);
                }
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Produces the same bytes genFetchImgWithFormat would for a one-entry map, without building
     * that map.
     */
    private static byte[] genFetchImgsWithFormat1by1(
                                        final String sid,
                                        final int screenWidth,
                                        final int quality,
                                        final byte imgFormat,
                                        final String refer,
                                        final String imgLink,
                                        final short[] size){
        synchronized(bwr){
            bwr.reset();
            try{
                bwr.writeVarChar(sid);
                bwr.write(FETCH_IMG_WITH_FORMAT);
                bwr.writeShort(screenWidth);
                bwr.writeByte(quality);
                bwr.writeShortString(refer);
                bwr.writeByte(imgFormat);
                // A packet contains ONLY 1 image
                bwr.writeShort((short)1);
                bwr.writeShortString(imgLink);
                bwr.writeShort(size[0]);
                bwr.writeShort(size[1]);
            }catch(IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Layout: sid, FETCH_BINARY, refer, binaryUrl.
     */
    private static byte[] genFetchBinary(final String sid, final String refer, final String binaryUrl) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(FETCH_BINARY);
                bwr.writeShortString(refer);
                bwr.writeShortString(binaryUrl);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * cmd selects SUBMIT or POST_DATA. The rest is a fixed form post: method "post", the options,
     * the field name "mosnapshot:", then the byte count as an int followed by the bytes
     * themselves.
     */
    private static byte[] genSubmitImage(final int cmd, final String sid,
        final String href, final OptionFields options,
        final byte[] imgdata) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(cmd);
                bwr.writeShortString(href);
                bwr.writeVarChar("post");
                bwr.writeTLVOptions(options);
                bwr.writeShortString("mosnapshot:");
                bwr.writeInt(imgdata.length);
                bwr.write(imgdata);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Writes the same header as the byte-array version but stops after the length. That length is
     * what Util.getFileLength reports for filePath, narrowed to int, so file lengths must fit in
     * an int to be meaningful.
     */
    private static byte[] genSubmitImage(final int cmd, final String sid,
        final String href, final OptionFields options,
        final String filePath) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(cmd);
                bwr.writeShortString(href);
                bwr.writeVarChar("post");
                bwr.writeTLVOptions(options);
                bwr.writeShortString("mosnapshot:");
                int contentLength = (int)Util.getFileLength(filePath, 0);
                bwr.writeInt(contentLength);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Contacts are first encoded into a separate BytesWriter, because bwr needs their total byte
     * length before the records. The inner layout is a short count, then writeContactId followed
     * by writeField for each contact. An empty list still sends a count of zero behind a length
     * field.
     */
    private static byte[] genUploadContact(final String sid,
    		final String href,
    		final OptionFields options,
    		final LinkedList<MoContact> uploadCts) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(SUBMIT);
                bwr.writeShortString(href);
                bwr.writeVarChar("post");
                bwr.writeTLVOptions(options);
                bwr.writeShortString("mobinary:application/mocontacts");
                BytesWriter writer = new BytesWriter();
                writer.writeShort(uploadCts.size());
                Iterator<MoContact> iter = uploadCts.iterator();
                while (iter.hasNext()) {
                	MoContact contact = iter.next();
                	contact.writeContactId(writer);
                	contact.writeField(writer);
                }
                byte[] moContactArray = writer.toByteArray();
                writer.close();
                bwr.writeInt(moContactArray.length);
                bwr.write(moContactArray);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Identical to the list version of genUploadContact, except that the command byte is
     * POST_DATA.
     */
    private static byte[] genPostContact(final String sid,
    		final String href,
    		final OptionFields options,
    		final LinkedList<MoContact> uploadCts) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(POST_DATA);
                bwr.writeShortString(href);
                bwr.writeVarChar("post");
                bwr.writeTLVOptions(options);
                bwr.writeShortString("mobinary:application/mocontacts");
                BytesWriter writer = new BytesWriter();
                writer.writeShort(uploadCts.size());
                Iterator<MoContact> iter = uploadCts.iterator();
                while (iter.hasNext()) {
                	MoContact contact = iter.next();
                	contact.writeContactId(writer);
                	contact.writeField(writer);
                }
                byte[] moContactArray = writer.toByteArray();
                writer.close();
                bwr.writeInt(moContactArray.length);
                bwr.write(moContactArray);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * File-backed counterpart of the byte-array genPostImagePacket. It uses the POST_DATA command,
     * encodes only the length, and puts the path in mp.file.
     */
    public static MonetPacket genPostImagePacket(String sid,
        String href, String filePath) {
        if (sid == null) {
            sid = MessageId.getNextSId();
        }
        MonetPacket mp = new MonetPacket();
        mp.msgType = ConfigProxy.webSvcId;
        mp.file = filePath;
        OptionFields options = SubmitOption.getOption(null);
        mp.payload = genSubmitImage(POST_DATA, sid, href, options, filePath);
        return mp;
    }

    /**
     * Builds the header for contacts held in contactFile. The fields match the list version up to
     * the type string, followed only by the file's length as an int.
     */
    private static byte[] genUploadContact(final String sid,
    		final String href,
    		final OptionFields options,
    		final String contactFile) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(SUBMIT);
                bwr.writeShortString(href);
                bwr.writeVarChar("post");
                bwr.writeTLVOptions(options);
                bwr.writeShortString("mobinary:application/mocontacts");
                int contentLength = (int)Util.getFileLength(contactFile, 0);
                bwr.writeInt(contentLength);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Adds the "audio/" prefix exactly once. The public byte-array builder passes a bare type, so
     * the result is "audio/<type>".
     */
    private static byte[] genUploadAudio(final String sid,
        final String href,
        final OptionFields options,
        final String type,
        final byte[] data){
            return genUploadBinary(sid, href, options, "audio/"+type, data);
    }

    /**
     * Layout: sid, SUBMIT, href, "post", options, "mobinary:" + type, int length, then the data.
     */
    private static byte[] genUploadBinary(final String sid,
            final String href,
            final OptionFields options,
            final String type,
            final byte[] data){
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(SUBMIT);
                bwr.writeShortString(href);
                bwr.writeVarChar("post");
                bwr.writeTLVOptions(options);
                bwr.writeShortString("mobinary:" + type);
                bwr.writeInt(data.length);
                bwr.write(data);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * File variant that stops after the int length from Util.getFileLength; the caller has already
     * applied any type prefix.
     */
    private static byte[] genUploadBinary(final String sid,
            final String href,
            final OptionFields options,
            final String type,
            final String file) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(SUBMIT);
                bwr.writeShortString(href);
                bwr.writeVarChar("post");
                bwr.writeTLVOptions(options);
                bwr.writeShortString("mobinary:" + type);
                int len = (int)Util.getFileLength(file, 0);
                bwr.writeInt(len);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Layout: sid, SEND_RAW_REQUEST, refer, then rawRequest via writeIntString.
     */
    private static byte[] genRawRequest(final String sid,
        final String refer, final String rawRequest) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(SEND_RAW_REQUEST);
                bwr.writeShortString(refer);
                bwr.writeIntString(rawRequest);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Example: sending bytes 4096–8191 of a 10000-byte file writes filelength 10000, offset 4096,
     * length 4096, then those 4096 bytes. The length is taken from data.length, so it always
     * matches the bytes that follow.
     */
    private static byte[] genUploadFile(final String sid,
            final String uploadSvrUrl,
            final String fid,
            final String filepath,
            final int filelength,
            final int offset,
            final byte[] data) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(UPLOAD_FILE);
                bwr.writeShortString(uploadSvrUrl);
                bwr.writeVarChar(fid);
                bwr.writeShortString(filepath);
                bwr.writeInt(filelength);
                bwr.writeInt(offset);
                bwr.writeInt(data.length);
                bwr.write(data);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Layout: sid, QUERY_UPLOAD_FILE, upload server URL, fid.
     */
    private static byte[] genQueryUpload(final String sid,
                                final String uploadSvrUrl,
                                final String fid) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(QUERY_UPLOAD_FILE);
                bwr.writeShortString(uploadSvrUrl);
                bwr.writeVarChar(fid);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Layout: sid, DOWNLOAD_FILE, fileUrl, offset, size.
     */
    private static byte[] genDownloadFile(final String sid,
                                final String fileUrl,
                                final int offset,
                                final int size) {
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(DOWNLOAD_FILE);
                bwr.writeShortString(fileUrl);
                bwr.writeInt(offset);
                bwr.writeInt(size);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Layout: sid, ON_PUSH, portName, then one responseCode byte.
     */
    private static byte[] genOnPush(final String sid, final String portName, final byte responseCode) {
    	synchronized (bwr) {
            bwr.reset();
            try {
            	bwr.writeVarChar(sid);
                bwr.write(ON_PUSH);
                bwr.writeVarChar(portName);
                bwr.writeByte(responseCode);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }

    /**
     * Same field order as genOnPush, under ON_PUSH_EX.
     */
    private static byte[] genOnPushEx(final String sid, String portName, final byte responseCode){
        synchronized (bwr) {
            bwr.reset();
            try {
                bwr.writeVarChar(sid);
                bwr.write(ON_PUSH_EX);
                bwr.writeVarChar(portName);
                bwr.writeByte(responseCode);
            } catch (IOException e) {
                return null;
            }
            return bwr.toByteArray();
        }
    }
}
