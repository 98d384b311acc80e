/*
 * Prefetches queued page URLs into CacheProxy one request at a time through one shared instance.
 * Enqueue appends URLs and, when no request is outstanding, schedules run on BGHandler. run sends
 * the next uncached URL, and HandleOpenUrlResult caches each reply and, once none is outstanding,
 * schedules the next run after the short interval. fTobePrefetched and fReqUrls are each locked on
 * themselves, and run takes fReqUrls only inside fTobePrefetched.
 */
package fentario.android.agent;

import java.util.HashMap;
import java.util.LinkedList;

import fentario.android.cache.CacheProxy;
import fentario.android.command.BGHandler;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.BrowserPacket;
import fentario.android.sys.MessageId;

public class PrefetchAgent implements IOpenUrlHandler, Runnable {

	private static final String LOG_TAG = "[PfA]";

	private static final int PREFETCH_INTERVAL_F = 1000;
	/**
	 * Slow delay, ten times the fast one (10000 against 1000), used for new URLs and as a fallback
	 * while a reply is pending.
	 */
	private static final int PREFETCH_INTERVAL_S = PREFETCH_INTERVAL_F * 10;
	private static final PrefetchAgent gInstance = new PrefetchAgent();

	private LinkedList<String> fTobePrefetched = new LinkedList<String>();
	private HashMap<Long, String> fReqUrls = new HashMap<Long, String>(3);

	public static void Clear() {
		synchronized(gInstance.fTobePrefetched) {
			gInstance.fTobePrefetched.clear();
		}
		BGHandler.i().removeCallbacks(gInstance);
	}

	public static void Reset() {
		synchronized(gInstance.fReqUrls) {
			gInstance.fReqUrls.clear();
		}
	}

	public static void Enqueue(String[] urls) {
		synchronized(gInstance.fTobePrefetched) {
			for (int i = 0; i < urls.length; i++) {
				gInstance.fTobePrefetched.add(urls[i]);
			}
		}

		synchronized (gInstance.fReqUrls) {
			if (gInstance.fReqUrls.size() == 0) {
				BGHandler.i().postDelayed(gInstance, PREFETCH_INTERVAL_S);
			}
		}
	}

	private boolean checkPrefetchPage(String url) {
		// Returns true only when a request was sent. Null URLs, native: URLs, URLs still awaiting
		// a reply and cached URLs give false, and run drops them.
		if ((url != null) && !url.startsWith("native:")) {
			if (url.startsWith("moapp:")) {
				// Strips the six-character moapp: prefix, so moapp:home becomes home for the
				// waiting check, the request and the cache key.
				url = url.substring(6);
			}
			boolean _waiting;
			synchronized (fReqUrls) {
				_waiting = fReqUrls.containsValue(url);
			}

			if (url != null && !_waiting && !CacheProxy.hasCache(url)) {
				long msgId = MessageId.getNextLId();
				MonetPacket pkt = BrowserPacket.genOpenUrlPacket(String.valueOf(msgId), url, true, null, true);

				PageAgent.RegisterOnOpenUrlhandler(msgId, this);
				synchronized (fReqUrls) {
					fReqUrls.put(msgId, url);
				}

				NetworkProxy.i().sendPacket(pkt);
				if (OptionFlag.IsDebugEnabled()) {
					MoLog.i(LOG_TAG, "p: " + url);
				}
				return true;
			}
		}

		return false;
	}

	/*
	 * IOpenUrlHandler
	 */
	public boolean HandleOpenUrlResult(long msgId, byte[] data, int mode) {
		String url;
		boolean _allReturned;
		synchronized (fReqUrls) {
			url = fReqUrls.remove(msgId);
			_allReturned = (fReqUrls.size() == 0);
		}

		if (url != null) {
			CacheProxy.writeCache(url, data);
			if (OptionFlag.IsDebugEnabled()) {
				MoLog.i(LOG_TAG, "s: " + url);
			}
		}

		// Once every outstanding reply is in, a pending slow run is replaced by one after the fast
		// interval.
		if (_allReturned) {
			BGHandler.i().removeCallbacks(gInstance);
			BGHandler.i().postDelayed(gInstance, PREFETCH_INTERVAL_F);
		}
		return true;
	}

	/*
	 * Runnable
	 */
	public void run() {
		if (TCPHandler.isOnline()) {
			synchronized (fTobePrefetched) {
				while (fTobePrefetched.size() > 0 && !checkPrefetchPage(fTobePrefetched.removeFirst())) {
					// drop entries until one request has been sent
				}
			}
		}

		BGHandler.i().removeCallbacks(gInstance);
		synchronized (fTobePrefetched) {
			if (fTobePrefetched.size() > 0) {
				BGHandler.i().postDelayed(gInstance, PREFETCH_INTERVAL_S);
			}
		}
	}
}
