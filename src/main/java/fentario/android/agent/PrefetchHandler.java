/*
 * Fetches one page or one batch of images on behalf of a script, stores the results in CacheProxy
 * and then calls the script back. FetchPage and FetchImages record the request id, vm id and
 * function, then start the request. The matching result method writes the cache and passes the
 * request id to ProcessMgr.syncCall. The fields hold a single request, so a new call overwrites
 * the previous one's.
 */
package fentario.android.agent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.script.MoArgument;
import fentario.android.script.ProcessMgr;
import fentario.android.sys.MessageId;

public class PrefetchHandler implements IOpenUrlHandler, ImageRequest.IImageRequestHandler {

	private int		fVMID = -1;
	private int		fFuncIP = -1;
	private String	fReqID = "";

	private String	fURL = "";

	private HashMap<String, short[]>	fTobeFetcheds = null;

	public void FetchPage(String reqId, String url, int vmid, int func) {
		fReqID = reqId;
		fURL = url;
		fVMID = vmid;
		fFuncIP = func;

		long msgId = MessageId.getNextLId();
		MonetPacket pkt = BrowserPacket.genOpenUrlPacket(String.valueOf(msgId), fURL, true, null, true);

		PageAgent.RegisterOnOpenUrlhandler(msgId, this);
		NetworkProxy.i().sendPacket(pkt);
	}

	public void FetchImages(String reqId, HashMap<String, short[]> tobeFetcheds, int vmid, int func) {
		fReqID = reqId;
		fVMID = vmid;
		fFuncIP = func;

		fTobeFetcheds = tobeFetcheds;

		ImageRequest req = new ImageRequest(this, true);
		req.PageUrl = "";
		req.RequestInfos = tobeFetcheds;
		CMDWrapper.fetchImgs(req, 0);
	}

	/*
	 * IOpenUrlHandler
	 */
	public boolean HandleOpenUrlResult(long msgId, byte[] data, int mode) {
		// The reply is cached under fURL; msgId is not used.
		CacheProxy.writeCache(fURL, data);

		if (fVMID != -1 && fFuncIP != -1) {
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			params.add(new MoArgument((byte) 1, fReqID));
			ProcessMgr.syncCall(fVMID, fFuncIP, params);
		}

		return true;
	}

	/*
	 * IImageRequestHandler
	 */
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {

		Set<Map.Entry<String, ImageCacheItem>> entries = htUrlImages.entrySet();

		for (Map.Entry<String, ImageCacheItem> e : entries) {
			ImageCacheItem item = e.getValue();
			if (item.fData != null) {
				// fTobeFetcheds maps each URL to {width, height}. A known size is stamped on the
				// item and written with false, and an unknown URL is written with true.
				short[] _size = fTobeFetcheds.get(e.getKey());
				if (_size != null) {
					item.mWidth = _size[0];
					item.mHeight = _size[1];

					CacheProxy.writeImageCache(e.getKey(), item, false);
				}
				else
					CacheProxy.writeImageCache(e.getKey(), item, true);
			}
			item.fData = null;
			item.fStored = true;
		}

		// This is the map given to FetchImages, also used as req.RequestInfos, so it ends empty;
		// SetImages needs FetchImages to have set it.
		fTobeFetcheds.clear();

		if (fVMID > -1 && fFuncIP > -1) {
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			params.add(new MoArgument((byte) 1, fReqID));
			ProcessMgr.syncCall(fVMID, fFuncIP, params);
		}
	}

}
