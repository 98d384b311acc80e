/*
 * Decodes incoming packets and routes each one by a tag byte to open-URL, image, binary,
 * raw-response, IM, post-data or push handling. Every payload starts with a varchar message id,
 * parsed to a long where possible, followed by the tag. Three static registries tie responses to
 * earlier requests: image handlers and open-URL requests keyed by long id, and weakly held
 * raw-response handlers keyed by string id. Callers register before the reply arrives. Image
 * handlers and open-URL requests are removed on their first reply, while raw-response references
 * are cleared but stay in their map.
 */
package fentario.android.agent;

import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import fentario.android.IM.data.AddrBookFriendProxy;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.asyntask.DownloadContactTask;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.debug.NetworkMonitor;
import fentario.android.framework.IMHandler;
import fentario.android.framework.IPage;
import fentario.android.framework.MoViewRoot;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.photo.PhotoProxy;
import fentario.android.push.PushProxy;
import fentario.android.push.PushedItem;
import fentario.android.push.PushedItemEx;
import fentario.android.request.RequestProxy;
import fentario.android.script.MoProcess;
import fentario.android.smartview.ISVPage;
import fentario.android.smartview.SmartView;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.NoteProxy;

public class BrowserAgent {
	public static final String LOG_TAG = "[Browser Agent]";

	public static final int SUBMIT_RESPONSE = 1;

	// all keyed by message id
	private static final HashMap<Long, IOnFetchedImagesHandler> gOnFetchedImageHandlers = new HashMap<Long, IOnFetchedImagesHandler>();
	/**
	 * Each entry keeps the sent packet, for ResendRegisteredOpenUrlReqs, and the URL, which is
	 * passed to PageAgent when the reply arrives.
	 */
	private static final HashMap<Long, OpenUrlRequest> gOpenUrlRequests = new HashMap<Long, OpenUrlRequest>();

	/**
	 * Handlers are held through weak references, so a collected handler makes its reply get
	 * dropped.
	 */
	private static final HashMap<String, WeakReference<IOnGetRawResponseHandler>> gOnRawResponse = new HashMap<String, WeakReference<IOnGetRawResponseHandler>>();

	public static void processPacket(MonetPacket pkt) {
		try {
			BytesReader brd = new BytesReader(pkt.payload);
			// The payload is dropped from the packet once the reader wraps it.
			pkt.payload = null;
			String strMsgId = brd.readVarchar();
			long msgId;
			try {
				// A non-numeric id gives msgId 0 and skips NetworkMonitor. The string id is still
				// used for raw and post replies.
				msgId = Long.parseLong(strMsgId);
				NetworkMonitor.report(msgId);
			} catch (Exception e) {
				msgId = 0;
			}

			// Unknown tags are ignored.
			int tag = brd.readByte();
			switch (tag) {
			// open URL responses
			case 1:
				// Tags 1 and 2 differ only in the mode passed on, 0 or 1.
				prcOpenURL(msgId, brd, 0);
				break;
			case 2:
				prcOpenURL(msgId, brd, 1);
				break;
			// fetched images
			case 5:
				prcFetchOneImg(msgId, brd);
				break;
			case 9:
				prcFetchImgWithFormat(msgId, brd);
				break;
			case 10:
				prcFetchBinary(msgId, brd);
				break;
			// raw response
			case 11: {
				String page = brd.readShortString();
				String data = brd.readString();
				brd.close();

				IOnGetRawResponseHandler handler = null;
				boolean h = false;
				// A found reference is cleared but not removed, so a second reply with the same id
				// finds an empty reference and is dropped.
				synchronized (gOnRawResponse) {
					WeakReference<IOnGetRawResponseHandler> wr = gOnRawResponse
							.get(strMsgId);
					if (wr != null) {
						h = true;
						handler = wr.get();
						wr.clear();
					}
				}

				if (h) {
					if (handler != null)
						handler.OnGetRawResponse(strMsgId, data);
				} else {
					// With no registration, the reply is offered to RequestProxy, then
					// AddrBookFriendProxy. After that it goes to the current smart-view page, else
					// the home tab page, else the current page if it is an ISVPage.
					if (!RequestProxy.prcReply(strMsgId, data)
							&& !AddrBookFriendProxy.prcReply(strMsgId, data)) {
						ISVPage sv = MoViewRoot.i().getCurSVPage();
						if (sv == null) {
							IPage p = MoTabView
									.getTabPage("mohomepage:ShowHomeTabs");
							if (p == null)
								p = MoViewRoot.i().getCurPage();
							if (p != null && p instanceof ISVPage)
								sv = (ISVPage) p;
						}
						if (sv != null)
							sv.setRawRequestResponse((int) msgId, page, data);
					}
				}
				break;
			}
			// handed over to the IM handler
			case 12:
			case 13:
			case 14: {
				// The reader itself goes to IMHandler as message 23 without being closed here,
				// along with the tag and msgId cut to int.
				Message msg = IMHandler.i().obtainMessage(23);
				msg.arg1 = tag;
				msg.arg2 = (int) msgId;
				msg.obj = brd;
				msg.sendToTarget();
			}
				break;
			case 15:
				// Post replies are matched by the string id.
				prcPostData(strMsgId, brd, 0);
				break;
			case 50:
				prcOnPush(msgId, brd);
				break;
			case 52:
				prcOnPushEx(msgId, brd);
				break;
			default:
				break;
			}
		} catch (ParseException e) {
			MoLog.e(LOG_TAG, "processing browser message error ", e);
		} catch (IOException e) {
			MoLog.e(LOG_TAG, "close bytes reader error", e);
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "sysmtem error", e);
		}
	}

	public static void prcPostData(String msgId, BytesReader brd, int mode) {
		try {
			// The leading short string is skipped.
			brd.readShortString();
			String data = brd.readString();
			PhotoProxy.prcResponse(msgId, data);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Response for OpenUrl. When the content flag is 1 the content is
	 * gzip'ed, so decompression is needed.
	 * 
	 * @param msgId
	 * @param brd
	 * @param mode
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void prcOpenURL(long msgId, BytesReader brd, int mode)
			throws IOException, ParseException {
		String reqUrl = null;
		synchronized (gOpenUrlRequests) {
			// The request is removed on reply, so it will not be resent. If none is registered,
			// reqUrl stays null.
			OpenUrlRequest req = gOpenUrlRequests.remove(msgId);
			if (req != null) {
				reqUrl = req.fUrl;
				req.Clear();
			}
		}

		int tag = 0;
		byte[] data = null;

		// An empty body passes tag 0 and null data to PageAgent.
		if (brd.available() > 0) {
			tag = brd.readByte();
			data = brd.readBytes(brd.available());
		}
		
		brd.close();

		// Tag 1 marks a gzip body.
		if (tag == 1)
			data = Util.ungzip(data, 0, data.length);

		PageAgent.procOpenUrl(msgId, data, mode, reqUrl);

	}

	private static void prcFetchOneImg(long msgId, BytesReader brd)
			throws ParseException {
		String pageUrl = brd.readShortString();
		String imgUrl = Util.normalizeURL(brd.readShortString(), pageUrl);
		// Bytes are read only when 0 <= length <= available. Length 500 with 300 bytes left caches
		// nothing.
		int tag = brd.readInt();// data length
		byte[] data = null;
		if (tag >= 0 && tag <= brd.available())
			data = brd.readBytes(tag);
		try {
			brd.close();
		} catch (IOException e) {
		}
		if (data == null)
			return;
		ImageCacheItem item = new ImageCacheItem(data);
		CacheProxy.writeImageCache(imgUrl, item, true);
		item.Clear();
	}

	private static void prcFetchImgWithFormat(long msgId, BytesReader brd)
			throws ParseException {
		String pageUrl = brd.readShortString();
		// Negative counts are clamped to 0 for the map capacity, and the loop then runs zero
		// times.
		int imgCnt = brd.readShort();
		int tag = brd.readByte();
		assert tag == 1; // Image bundles are all compressed
		// The rest of the reader is one gzip block. If it does not decompress, brd1 stays null and
		// the handler still gets an empty map.
		byte[] data = brd.readBytes(brd.available());
		try {
			brd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BytesReader brd1 = null;
		if (data != null) {
			data = Util.ungzip(data, 0, data.length);
			if (data != null)
				brd1 = new BytesReader(data);
		}

		int i = 0;
		HashMap<String, ImageCacheItem> htUrlImages = new HashMap<String, ImageCacheItem>(
				Math.max(imgCnt, 0));
		while (brd1 != null && i++ < imgCnt) {
			String imgUrl = brd1.readShortString();
			// left counts the width and height shorts (4 bytes) plus the image, so left=1004 means
			// 1000 image bytes. The first inconsistent entry stops the loop, and earlier entries
			// are kept.
			int left = brd1.readInt();
			brd1.readShort();// width
			brd1.readShort();// height
			if (left < 4 || left - 4 > brd1.available())
				break;
			data = brd1.readBytes(left - 4);
			htUrlImages.put(imgUrl, new ImageCacheItem(data));
		}

		// invoke the handler registered to handle the response
		boolean handled = false;
		try {
			IOnFetchedImagesHandler h;
			synchronized (gOnFetchedImageHandlers) {
				// The handler is taken out once and may remove entries from the map. A false
				// return or a missing handler is only logged.
				h = gOnFetchedImageHandlers.remove(msgId);
			}

			if (h != null) {
				if (h.OnFetchedImages(msgId, pageUrl, htUrlImages)) {
					handled = true;
				}
			}
			if (!handled) {
				MoLog.i(LOG_TAG, "irhnf");
			}
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "prcFetchImgWithFormat", e);
		}

		// Entries still in the map are cached unless already stored. Each one then loses its bytes
		// and is marked stored.
		for (Map.Entry<String, ImageCacheItem> e : htUrlImages.entrySet()) {
			String imgUrl = e.getKey();
			ImageCacheItem item = e.getValue();
			if (item.fData != null && !item.fStored) {
				CacheProxy.writeImageCache(imgUrl, item, true);
			}
			// dispose data, will lazy load later
			item.fData = null;
			item.fStored = true;
		}
		if (brd1 != null) {
			try {
				brd1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void prcFetchBinary(long msgId, BytesReader brd)
			throws ParseException {

		// The two leading short strings are skipped.
		brd.readShortString();
		brd.readShortString(); // unused

		// The task is looked up by msgId cut to int. Only a contacts content type with a
		// DOWNLOAD_CONTACT_TASK gets the open reader and runs in the background. Other content
		// types are ignored without logging.
		BaseTask tsk = AsynTaskProxy.i().popTask((int) msgId);
		if (tsk == null)
			MoLog.e(LOG_TAG, "Fetched Binary, cannot find matched task");
		else {
			String contentType = brd.readVarchar();
			if (contentType.startsWith("application/mocontacts")) {

				if (tsk.getType() == BaseTask.DOWNLOAD_CONTACT_TASK) {
					DownloadContactTask dt = (DownloadContactTask) tsk;
					dt.setSrc(brd);
					CMDWrapper.runBackgroundTask(dt, 0);
				} else
					MoLog
							.e(LOG_TAG,
									"Fetched Binary, the found task is not for downloading contacts");
			}
		}
	}

	private static void prcOnPush(long msgId, BytesReader brd)
			throws ParseException {
		String port = brd.readVarchar();
		MoLog.i("BrowserAgent", "OnPush : " + port);
		SmartView sv = MoViewRoot.i().getCurSVPage();
		// If the current smart view listens on the port, the script block is parsed and run.
		// Otherwise the block is skipped, and the message, page URL and optional forced byte and
		// icon are read.
		if (sv != null && sv.IsListening(port)) {
			byte data[] = brd.readIntByte();
			MoProcess prc = new MoProcess(sv.getSVPage());
			prc.parse(data);
			sv.runPushVM(prc.getPid(), 0, null);
		} else {
			int len = brd.readInt();
			brd.skip(len);// skip the unused block
			String msg = brd.readShortString();
			String pageUrl = brd.readShortString();
			String forceIcon = null;
			boolean forced = false;
			if (brd.available() > 0) {
				forced = brd.readByte() > 0;
			}
			if (brd.available() > 0) {
				forceIcon = brd.readShortString();
			}
			// A forced item is added even when PushProxy is not listening on the port. Otherwise
			// the push is stopped.
			if (PushProxy.i().onListen(port) || forced) {
				PushedItem i = new PushedItem(pageUrl,
						forceIcon, port, msg);
				PushProxy.i().addItem(i);
			} else
				PushProxy.i().stopPush(port);
		}
		try {
			brd.close();
		} catch (IOException e) {
		}
	}

	private static void prcOnPushEx(long msgId, BytesReader brd)
			throws ParseException {
		// The push goes first to a listening current smart view, then to a listening home tab or
		// current MoTabView. With either, flags 3 also raise a note. Without either, bit 1 always
		// raises a note, bit 2 raises one only if PushProxy listens, and otherwise stopPushEx is
		// called.
		PushedItemEx itemEx = PushedItemEx.Parse(brd);
		if (itemEx == null)
			MoLog.e("BrowserAgent", "OnPushEx parseException");
		else {
			MoLog.i("BrowserAgent", "OnPushEx : " + itemEx.GetPort());
			String port = itemEx.GetPort();
			SmartView sv = MoViewRoot.i().getCurSVPage();
			if (sv != null && sv.IsListening(port)) {
				sv.OnPushEx(port, itemEx.PushParameters);
				if (itemEx.PushFlags == 3) {
					NoteProxy.prcPushNote(267269374, 0,
							port, itemEx.msg, itemEx.openUrl);
				}
			} else {
				IPage p = MoTabView
						.getTabPage("mohomepage:ShowHomeTabs");
				if (p == null)
					p = MoViewRoot.i().getCurPage();
				if (p != null && p instanceof MoTabView
						&& ((MoTabView) p).IsListening(port)) {
					((MoTabView) p).OnPushEx(port, itemEx.PushParameters);
					if (itemEx.PushFlags == 3) {
						NoteProxy.prcPushNote(267269374,
								0, port, itemEx.msg, itemEx.openUrl);
					}
				} else if (1 == (itemEx.PushFlags & 1))
					NoteProxy.prcPushNote(267269374, 0, port,
							itemEx.msg, itemEx.openUrl);
				else if (2 == (itemEx.PushFlags & 2)
						&& PushProxy.i().onListen(port))
					NoteProxy.prcPushNote(267269374, 0, port,
							itemEx.msg, itemEx.openUrl);
				else
					PushProxy.i().stopPushEx(port);
			}
		}
	}

	public static void RegisterOnFetchedImageHandler(Long msgId,
			IOnFetchedImagesHandler h) {
		synchronized (gOnFetchedImageHandlers) {
			// A second registration for the same id replaces the earlier handler.
			gOnFetchedImageHandlers.put(msgId, h);
		}
	}

	public static void RegOpenUrlReq(Long msgId, MonetPacket pkt, String url) {
		synchronized (gOpenUrlRequests) {
			gOpenUrlRequests.put(msgId, new OpenUrlRequest(pkt, url));
		}
	}

	public static void ClearRegisteredHandler() {
		// Image handlers are not cleared here.
		synchronized (gOpenUrlRequests) {
			gOpenUrlRequests.clear();
		}
		synchronized (gOnRawResponse) {
			gOnRawResponse.clear();
		}
		PageAgent.ClearRegisteredOnOpenUrlHandlers();
	}

	/**
	 * All pending packets are resent while the lock is held, and their entries stay for the
	 * eventual reply.
	 */
	protected static void ResendRegisteredOpenUrlReqs() {
		synchronized (gOpenUrlRequests) {
			Set<Map.Entry<Long, OpenUrlRequest>> ents = gOpenUrlRequests.entrySet();
			for (Map.Entry<Long, OpenUrlRequest> e : ents) {
				NetworkProxy.i().sendPacket(e.getValue().fPacket);
			}
		}
	}

	public static void RegisterGetResponse(String msgId,
			IOnGetRawResponseHandler h) {
		synchronized (gOnRawResponse) {
			WeakReference<IOnGetRawResponseHandler> r = new WeakReference<IOnGetRawResponseHandler>(
					h);
			// Re-registering an id clears the earlier reference, so the previous handler is never
			// called for it.
			WeakReference<IOnGetRawResponseHandler> exist = gOnRawResponse.put(
					msgId, r);
			if (exist != null)
				exist.clear();
		}
	}

}
