/*
 * Saves an image from a URL into the app's output folder. Start checks the image cache first. If
 * that yields no decodable bitmap, it asks CMDWrapper.fetchImgs to fetch the image with this
 * object as handler. The SetImages callback then saves the fetched item and writes it to the cache
 * under the same URL. Either outcome is shown to the user as a note.
 */
package fentario.android.photo;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import fentario.android.FentarioApp;
import fentario.android.asyntask.im.SaveImageTask;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.sys.SystemProxy;

public class PhotoSaver implements ImageRequest.IImageRequestHandler {

    private String fUrl = null;
    private short[] fSize = null;

    public PhotoSaver(String absUrl, int width, int height) {
        fUrl = absUrl;
        // Sizes are narrowed to short, so values above 32767 wrap; for example, 40000 becomes
        // -25536.
        fSize = new short[]{(short)width, (short)height};
    }

    public void Start() {
        ImageCacheItem _cache = CacheProxy.readImageCache(fUrl);
        if (!checkAndSave(_cache, null)) {
            ImageRequest _req = new ImageRequest(this, true);
            _req.PageUrl = "";
            _req.RequestInfos = new HashMap<String, short[]>();
            _req.RequestInfos.put(fUrl, fSize);
            CMDWrapper.fetchImgs(_req, 0);
        }
    }

    /**
     * The bitmap is decoded only to check that the data is a valid image; the raw bytes are what
     * get written. Returns false when nothing usable was found, and true once a save was
     * attempted, even if the write failed.
     */
    private boolean checkAndSave(ImageCacheItem _cache, String writeToCacheName) {
        if (_cache == null) {
            return false;
        }

        byte[] _data = _cache.fData;
        Bitmap _bmp = _cache.GetImage(fSize);
        if (_bmp == null) {
            return false;
        }

        if (writeToCacheName != null) {
            CacheProxy.writeImageCache(writeToCacheName, _cache, false);
            _cache.fStored = true;
        }
        // The byte reference was taken above, so the write below still has it after Clear().
        _cache.Clear();

        String fileName = String.format("IMG_%d.jpg", Util.getCurtime());
        String filePath = FentarioApp.outFolder + fileName;
        RandomAccessFile fos = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new RandomAccessFile(filePath, "rw");
            fos.seek(0);
            fos.write(_data);
            // This trims any longer content left in an existing file with the same name.
            fos.setLength(_data.length);
            fos.close();
            // Setting it to null stops the finally block from closing it a second time.
            fos = null;
            SystemProxy.updateOutputMedia();
            CMDWrapper.showNote(String.format(SaveImageTask.SUCCESS_TIP, fileName));
        } catch (Exception e) {
            CMDWrapper.showNote(SaveImageTask.FAIL_TIP);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ee) {
                }
            }
        }
        return true;
    }

    @Override
    public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {
        ImageCacheItem _cache = htUrlImages.remove(fUrl);
        if (!checkAndSave(_cache, fUrl)) {
            if (OptionFlag.IsDebugEnabled()) {
                MoLog.e("PhotoSaver", "invalid data");
            }
        }
    }
}
