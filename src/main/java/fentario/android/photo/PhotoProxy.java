/*
 * Tracks photo uploads in a static map keyed by message id. startTask stores an entry and sends it
 * through upload. prcResponse later matches a server reply by that id and marks the entry as done
 * or failed. getUploadingPhotos and getRemaining report the entries still pending. Status 0 means
 * pending, 1 success and 2 failure. Entries are updated in place rather than removed, and every
 * map access locks on the map.
 */
package fentario.android.photo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.MoViewRoot;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;
import fentario.android.smartview.SmartView;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoProxy {
    static final boolean DEBUG = false;
    
    private static HashMap<String, PhotoMeta> list = new HashMap<String, PhotoMeta>();

    static final String URL = "mophoto2:JSONAPI/CreatePhoto?title=%s&albumId=%s";

    private PhotoProxy() {

    }

    public final static void startTask(String albumId, String title,
            String imgPath, boolean IsPreviewEnabled) {
        PhotoMeta m = new PhotoMeta(albumId, title, imgPath, IsPreviewEnabled);
        
        synchronized(list) {
            // The entry is stored before the packet is sent, so a reply that comes back quickly
            // still finds it by the msgId carried in the packet.
            list.put(m.msgId, m);
        }
        
        upload(m);
    }

    public final static String getUploadingPhotos() {
        Set<String> keys = null;
        
        // Keys are copied under the lock and each entry is then fetched under a fresh lock, so the
        // map is not held while the result array is built.
        synchronized(list) { keys = new HashSet<String>(list.keySet()); }
        
        MoArray array = new MoArray();
        
        for (String k : keys) {
            PhotoMeta m = null;
            synchronized(list) { m = list.get(k); }
            // Only pending entries (status 0) are listed; finished ones stay in the map but are
            // skipped here.
            if (m != null && m.status == 0) {
                MoArray tmp = new MoArray();
                tmp.setKeyValue("albumId", m.albumId);
                tmp.setKeyValue("title", m.title);
                tmp.setKeyValue("progress", m.getProgress());
                array.setKeyValue(null, tmp);
            }
        }
        
        // If serialization throws ArrayDTMismatch, the empty JSON array is returned instead.
        String rs = "[]";
        
        try {
            rs = array.toStr();
        } catch (ArrayDTMismatch mismatch2) {}
        
        return rs;
    }

    /**
     * Counts pending entries the same way; prcResponse hands this count to the current page after
     * each reply.
     */
    private final static int getRemaining() {
        int rs = 0;
        Set<String> keys = null;
        
        synchronized(list) { keys = new HashSet<String>(list.keySet()); }
        
        for (String k : keys) {
            PhotoMeta m = null;
            synchronized(list) { m = list.get(k); }
            if (m != null && m.status == 0) {
                rs++;
            }
        }
        return rs;
    }

    public final static boolean prcResponse(String msgId, String data) {
        PhotoMeta m = null;
        
        synchronized(list) { m = list.get(msgId); }
        
        // False means the id belongs to no upload tracked here, so the caller can route the reply
        // elsewhere.
        if (m == null) {
            return false;
        }
        
        // A null body, a ret other than 1, or a reply missing ret, photoId or msg all set status
        // 2; in the missing-field case error keeps its previous value.
        if (data==null) { m.status = 2; }
        else try {
            MoLog.i("[Upload Image]", "processed an reply, msg Id - " + msgId);
            JSONObject res = new JSONObject(data);
            int rt = res.getInt("ret");
            if (rt == 1) {
                m.status = 1;
                m.photoId = res.getString("photoId");
            } else {
                m.status = 2;
                m.error = res.getString("msg");
            }
        } catch (JSONException je) {
            m.status = 2;
        }

        // The current page, if any, is told the result, with an empty error string on success and
        // the number of uploads still pending.
        SmartView sv = MoViewRoot.i().getCurSVPage();

        if (sv != null) {
            sv.onPhotoUploaded(m.photoId, m.albumId, (m.status==1 ? "" : m.error), getRemaining());
        }
        return true;
    }

    private final static void upload(PhotoMeta m) {
        // The single-argument URLEncoder.encode uses the platform default charset.
        String url = String.format(URL, URLEncoder.encode(m.title), URLEncoder.encode(m.albumId));
        byte zipType = 0;

        MonetPacket pkt = null;

        // files above 64 KB are resized before upload
        long fLen = Util.getFileLength(m.fileName, 0);
        // For example, a 100000-byte file sets zipType 2 and is passed to resizeFileBySize2 with
        // 480 and 65536, while a 65536-byte file stays at 0 and is posted from disk as is.
        if (65536L < fLen) {
            zipType = 2;
        }

        switch(zipType) {
            case 0:
                pkt = BrowserPacket.genPostImagePacket(m.msgId, url, m.fileName);
                break;
            case 1:
              {
                  byte[] data = Util.resizeFile(m.fileName, 480);
                  pkt = BrowserPacket.genPostImagePacket(m.msgId, url, data);
                  break;
              }
            case 2:
              {
                  byte[] data = Util.resizeFileBySize2(m.fileName,  m.fHasHeader,
                                                       480, 65536,
                                                       ConfigProxy.imgFetchQuality);
                  pkt = BrowserPacket.genPostImagePacket(m.msgId, url, data);
                  break;
              }
            default:
                break;
        }

        if (pkt != null) {
            NetworkProxy.i().sendPacket(pkt);
        }
    }
}
