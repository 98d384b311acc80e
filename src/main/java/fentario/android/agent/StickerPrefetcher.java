/*
 * Keeps the list of sticker image URLs with their actions and fetches missing sticker images into
 * IMCache. Load fills the list from the cached server reply, then requests a fresh list whose
 * reply reaches OnGetRawResponse. handleListData parses either source, replaces the list and
 * queues a fetch for each uncached image. Fetched bytes arrive at SetImages and are written to
 * IMCache.
 */
package fentario.android.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import fentario.android.IM.StickerAdapter;
import fentario.android.IM.data.IMCache;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.sys.MessageId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPrefetcher implements ImageRequest.IImageRequestHandler, IOnGetRawResponseHandler {

	private static StickerPrefetcher gInstance = null;

	public static StickerPrefetcher GetInst() {
		if (gInstance == null)
			gInstance = new StickerPrefetcher();
		return gInstance;
	}

	private StickerPrefetcher() {}

	/* data list: img, action */
	private ArrayList<String[]> fUrls = new ArrayList<String[]>();

	/**
	 * A non-empty list ends Load at once, so no refresh follows a successful load; an empty list
	 * lets each call retry.
	 */
	public void Load() {
		synchronized (fUrls) {
			if (fUrls.size() > 0)
				return;
		}

		// load from cache
		byte[] data = IMCache.gInstance.readCacheB("mochat:GetLocalStickerList");
		if (data != null) {
			handleListData(StringUtils.FromUTF8(data));
		}

		// request the current list from the server
		String msgId = MessageId.getNextSId();
		MonetPacket pkt = BrowserPacket.genRawRequestPacket(msgId, "mochat:GetLocalStickerList", "");

		BrowserAgent.RegisterGetResponse(msgId, this);
		NetworkProxy.i().sendPacket(pkt);
	}

	public ArrayList<String[]> GetUrls() {
		synchronized(fUrls) {
			// Shallow copy: the caller gets its own list but shares the String[] pairs.
			return (ArrayList<String[]>)fUrls.clone();
		}
	}

	public void OnGetRawResponse(String msgId, String resBody) {
		// Only a reply that parses as a JSON array replaces the cached copy, so a bad reply keeps
		// the old one.
		if (handleListData(resBody)) {
			byte[] data = StringUtils.toBytes(resBody);
			IMCache.gInstance.writeCache("mochat:GetLocalStickerList", data, 0, data.length);
		}
	}

	private boolean handleListData(String str) {
		boolean rValue = false;
		JSONArray jArr;
		try {
			jArr = new JSONArray(str);
			int cnt = jArr.length();
			ArrayList<String[]> _strArr = new ArrayList<String[]>(cnt);
			for (int i = 0; i < cnt; i++) {
				JSONObject jObj = jArr.optJSONObject(i);
				if (jObj != null) {
					String _url = jObj.optString("image", null);
					String _action = jObj.optString("action", null);
					// Entries need a non-empty image and action; others are skipped.
					if ((_url != null) && (_url.length() != 0) &&
							(_action != null) && (_action.length() != 0)) {
						_strArr.add(new String[] { _url, _action });
						if (!IMCache.gInstance.hasCache(_url)) {
							ImageRequest req = new ImageRequest(this);
							req.PageUrl = "";
							req.RequestInfos = new HashMap<String, short[]>(1);
							req.RequestInfos.put(_url, new short[] { StickerAdapter.GetDefStickerSize(), 0 });
							CMDWrapper.fetchImgs1by1(req, 0);
						}
					}
				}
			}

			// The list is swapped in one locked step, so GetUrls never sees it half built; a parse
			// failure leaves it unchanged.
			synchronized (fUrls) {
				fUrls.clear();
				fUrls.addAll(_strArr);
			}
			rValue = true;

			if (OptionFlag.IsDebugEnabled()) {
				// cnt counts every array element, so three entries with one lacking an action log
				// 3 while two are kept.
				MoLog.i("Sticker", "got " + cnt);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return rValue;
	}

	/*
	 * IImageRequestHandler
	 */
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {
		Set<Map.Entry<String, ImageCacheItem>> _all = htUrlImages.entrySet();
		for (Map.Entry<String, ImageCacheItem> _e : _all) {
			String _url = _e.getKey();
			ImageCacheItem _item = _e.getValue();

			// Items without data (failed fetches) are skipped.
			if ((_item == null) || (_item.fData == null))
				continue;
			IMCache.gInstance.writeCache(_url, _item.fData, 0, _item.fData.length);
			if (OptionFlag.IsDebugEnabled()) {
				MoLog.i("Sticker", "cached: " + _url);
			}
		}

		// Empties the caller's result map once its images are cached.
		htUrlImages.clear();
	}
}
