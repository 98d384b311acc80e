/*
 * Loads a remote sub-page into a frame item and keeps that page's items for image loading.
 * LoadFrame resolves the URL, shows any cached copy through SetRespose, then sends a server
 * request under a fresh request id. The matching response also goes to SetRespose, which parses an
 * SVPage, keeps its hash and posts a UI task. On the UI thread, handleUITask builds the page items
 * into fLinealSubItems, prepares the parent, runs the registered onload callback and the page's
 * main process, then loads images. The image methods walk those items, taking bitmaps from memory
 * first and then from the cache or a fetched-image map.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.script.MoArgument;
import fentario.android.script.MoProcess;
import fentario.android.script.ProcessMgr;
import fentario.android.smartview.DummySubItemsContainer;
import fentario.android.smartview.IImageUrlable;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;
import fentario.android.smartview.SVPage;
import fentario.android.sys.MessageId;

public class MoFrame extends SVItem implements IImageUrlable {
	/**
	 * -1 means no request is outstanding; each LoadFrame replaces it, and IsWaitingForResponse
	 * compares incoming ids against it.
	 */
	private int fWaitingResponseID = -1;
	
	private String fMoPageId;
	private String fTitle;
	
	private String fIconURL;
	private Bitmap fEmbededIcon;
	
	private String fFocusedIconURL;
	private Bitmap fEmbededFocusedIcon;
	
	protected MoFrameSet FrameSet;
	private MoFramePlaceHolderView fNativeView = null;
	/**
	 * Flat list of items built from the loaded frame page by root.LoadFrameItems; CloseFrame and
	 * Clear empty it, and both image methods walk it.
	 */
	private ArrayList<SVItem> fLinealSubItems = new ArrayList<SVItem>();
	
	/**
	 * -1 means no onload callback is registered; handleUITask only calls back when this is above
	 * -1.
	 */
	private int fOnloadedVMId = -1;
	private int fOnloadedFuncIP;

	public MoFrame() {
		fNativeView = new MoFramePlaceHolderView();
	}

	public void LoadFrame(boolean byPassCache) {
		// Frames with no real parent, either null or the dummy container, never load.
		if(fParent == null || fParent == DummySubItemsContainer.i) return;

		if (StringUtils.isEmpty(fURL)) return;
		
		SVPage root = this.getRootPage();
		if(root == null) {
			MoLog.d("MoFrame", "can not get root page in LoadFrame");
		} else {
			// The resolved absolute URL is stored back, so the cache lookup, the request and later
			// calls all use the absolute form.
			fURL = root.GetAbsoluteUrl(fURL);
		}
		
		// With no cached copy the bypass flag is forced on. Example: byPassCache false and no
		// cache sends flag 16; with a cache the cached page is shown at once and the request goes
		// out with flag 0 plus the last page hash.
		if (byPassCache || !CacheProxy.hasCache(fURL)) {
			byPassCache = true;
		} else {
			byte[] data = CacheProxy.readCacheB(fURL);
			SetRespose(data);
		}
		
		// A new id is taken before the request, so a response to any earlier request no longer
		// matches IsWaitingForResponse.
		fWaitingResponseID = (int)MessageId.getNextLId();
		// 16 asks the server to send the page even if it is cached
		CMDWrapper.requestFrame(fURL, fWaitingResponseID, (byPassCache ? 16 : 0), fLastPageHash);
	}
	
	public void CloseFrame() {
		try {
			// Only the item list is dropped; the pending request id and callback stay as they are.
			fLinealSubItems.clear();
		} catch (Throwable th) {
			MoLog.e("MoFrame", "CloseFrame", th);
		}
	}
	
	/**
	 * The callback runs in handleUITask once the frame's items are built, with this frame's html
	 * id as its one argument.
	 */
	public void RegOnFrameLoaded(int vmId, int funcIP) {
		fOnloadedVMId = vmId;
		fOnloadedFuncIP = funcIP;
	}
	
	public boolean IsWaitingForResponse(int reqId) {
		return (reqId == fWaitingResponseID);
	}
	
	/**
	 * Returns the parsed page's URL, or null when a type flag suppresses it or parsing throws; the
	 * page is applied through onFramePageLoaded in both the cache and the server paths.
	 */
	public String SetRespose(byte[] data) {
		String rValue = null;

		BytesReader reader = null;
		try {
			reader = new BytesReader(data);
			
			SVPage _page = new SVPage();
			SVPage _root = getRootPage();
			
			// The returned process id is carried to handleUITask, which runs that process when it
			// is above -1.
			int _mainVMPid = _page.FromStream(_root, reader, true);
			
			// pages flagged with 8 or 4 report no URL
			if ((8 != (_page.GetTypeFlags() & 8)) 
					&& (4 != (_page.GetTypeFlags() & 4))) {
				// Example: type flags 3 has neither bit 8 nor bit 4 set, so the URL is returned;
				// flags 12 returns null.
				rValue = _page.GetURL();
			}
			//Page Hash
	        byte[] _hash = _page.GetPageHash();
	        // A null hash clears the stored one, so the next LoadFrame sends no hash.
	        if(_hash == null) {
	        	fLastPageHash = null;
	        } else {
	        	// The array is cloned so the stored hash is this frame's own copy.
	        	fLastPageHash = _hash.clone();
	        }
			
			onFramePageLoaded(_page, _mainVMPid);
		} catch (Throwable th) {
			// A failure is only logged; the frame keeps its previous items and the caller gets
			// null.
			MoLog.e("MoFrame", "SetResponse", th);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Throwable th2) {}
		}
		return rValue;
	}
	
	/**
	 * Hash of the last applied page, sent with every request from LoadFrame.
	 */
	private byte[] fLastPageHash = null;
	private void onFramePageLoaded(SVPage page, int mainVMPid) {
		// The URL is taken from the parsed page even when the frame is detached, before the parent
		// check.
		fURL = page.GetURL();		
		if(fParent == null || fParent == DummySubItemsContainer.i) return;
		
		// Item building is deferred to the UI thread; handleUITask reads the array back as page at
		// index 0 and process id at index 1.
		new UITask(this, MSG_LOAD_FRAME_ITEMS).Post(new Object[] {page, mainVMPid});
	}
	
	@Override
	protected void DoLayout(MoLayoutAttrs layoutAttr) {
		//Do nothing at all;
	}
	
	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] value) {
		switch (tag) {
		case 1: fMoPageId = StringUtils.FromUTF8(value); break;
		case 2: fTitle = StringUtils.FromUTF8(value); break;
		case 3: fIconURL = StringUtils.FromUTF8(value); break;
		// An empty value keeps the previous embedded icon instead of decoding nothing.
		case 4: if(value.length > 0) fEmbededIcon = UIUtil.decode(value); break;
		case 5: fFocusedIconURL = StringUtils.FromUTF8(value); break;
		case 6: if(value.length > 0) fEmbededFocusedIcon = UIUtil.decode(value); break;
		default: MoLog.i("[SmartView MoFrame]", "unknown attribute, tag=" + tag);
		}
	}
	
	@Override
	public View getView() {
		return fNativeView;
	}
	
	@Override
	public short[] GetImageSize() {
		// The frame itself shows no image, so it reports a zero size.
		return (new short[]{0, 0});
	}

	@Override
	public void GetImageURLs(boolean fetchImagesFromServerRequested, HashMap<String, ImageCacheItem> imageObjectCache, HashMap<String, short[]> tobeFetcheds) {
		// The 0 by 0 size is used for secondary images and icons; the comments below call what it
		// returns the no-resize version.
		short[] oriSize = {0, 0};
		
		String url;
		short[] _size;
		Bitmap _bmp;
		ImageCacheItem _cache;
		
		SVPage _root = this.getRootPage();
		if(_root == null) return;
		
		for (int i = 0; i < fLinealSubItems.size(); ++i) {
			SVItem _svitem = fLinealSubItems.get(i);
			if (!(_svitem instanceof IImageUrlable)) continue;
			
			IImageUrlable item = (IImageUrlable)_svitem;
			
			url = _root.GetAbsoluteUrl(item.GetMainImageURL());
			_size = item.GetImageSize();
			// Lookup order for each image: the in-memory map, then CacheProxy's cache, which is
			// copied into the map on a hit, and otherwise the URL is queued for fetching only if
			// fetching was requested.
			if (!item.IsMainImageReady() && !StringUtils.isEmpty(url)) {
				_bmp = null;
				_cache = imageObjectCache.get(url);
				if (_cache != null) _bmp = _cache.GetImage(item.GetImageSize());
				if (_bmp != null) {
					item.SetMainImageObject(_bmp);
				} else {
					_cache = CacheProxy.readImageCache(url);
					if (_cache != null) _bmp = _cache.GetImage(_size);
					if (_bmp != null) {
						item.SetMainImageObject(_bmp);
						imageObjectCache.put(url, _cache);
					} else {
						if (fetchImagesFromServerRequested) tobeFetcheds.put(url, _size);
					}
				}
			}
			
			url = _root.GetAbsoluteUrl(item.GetSecondaryImageURL());
			_size = oriSize;
			if (!item.IsSecondaryImageReady() && !StringUtils.isEmpty(url)) {
				_bmp = null;
				_cache = imageObjectCache.get(url);
				if (_cache != null) _bmp = _cache.GetImage(_size);
				if (_bmp != null) {
					item.SetSecondaryImageObject(_bmp);
				} else {
					_cache = CacheProxy.readImageCache(url);
					if (_cache != null) _bmp = _cache.GetImage(_size);
					if (_bmp != null) {
						item.SetSecondaryImageObject(_bmp);
						imageObjectCache.put(url, _cache); //here we put no-resize version
					} else {
						if (fetchImagesFromServerRequested) tobeFetcheds.put(url, _size);
					}										
				}
			}
		}
		
		// Icons are queued only for frames in a frame set, only when fetching is requested, and
		// only while no embedded bitmap is present.
		if (FrameSet != null && fetchImagesFromServerRequested) {
			if(Util.IsEmpty(fEmbededIcon) && !StringUtils.isEmpty(fIconURL)) {
				url = _root.GetAbsoluteUrl(fIconURL);
				tobeFetcheds.put(url, oriSize);
			}
			
			if(Util.IsEmpty(fEmbededFocusedIcon) && !StringUtils.isEmpty(fFocusedIconURL)) {
				url = _root.GetAbsoluteUrl(fFocusedIconURL);
				tobeFetcheds.put(url, oriSize);
			}
		}
	}

	@Override
	public String GetMainImageURL() {
		return null;
	}

	@Override
	public String GetSecondaryImageURL() {
		return null;
	}

	@Override
	public boolean IsMainImageReady() {
		return false;
	}

	@Override
	public boolean IsSecondaryImageReady() {
		return false;
	}

	/**
	 * Resolves the same images as GetImageURLs, plus a MoBlock's right image and the frame icons,
	 * but the second source is the given htURLImages map instead of CacheProxy; hits from it are
	 * copied into imageObjectCache.
	 */
	@Override
	public void SetImagesWith_URL_Imagebytes_HashTable(
		HashMap<String, ImageCacheItem> htURLImages,
		HashMap<String, ImageCacheItem> imageObjectCache) {
		
		short[] oriSize = {0, 0};

		String url;
		short[] _size;
		int i;
		
		SVPage _root = getRootPage();
		if (_root == null) return;
		for (i = 0; i < fLinealSubItems.size(); ++i) {
			SVItem _svitem = fLinealSubItems.get(i);
			if (!(_svitem instanceof IImageUrlable)) continue;
			
			IImageUrlable item = (IImageUrlable)_svitem;
			Bitmap bmp = null;
			
			url = _root.GetAbsoluteUrl(item.GetMainImageURL());
			_size = item.GetImageSize();
			// Here only a null URL is skipped, where GetImageURLs also skips empty ones.
			if (!item.IsMainImageReady() && url != null) {
				ImageCacheItem _cache = imageObjectCache.get(url);
				if(_cache != null) bmp = _cache.GetImage(_size);
				if (bmp != null) {
					item.SetMainImageObject(bmp);
				} else {
					_cache = htURLImages.get(url);
					if(_cache != null) bmp = _cache.GetImage(_size);
					if (bmp != null) {
						item.SetMainImageObject(bmp);
						imageObjectCache.put(url, _cache);
					}
				}
			}

			url = _root.GetAbsoluteUrl(item.GetSecondaryImageURL());
			if (!item.IsSecondaryImageReady()  && url != null) {
				_size = oriSize;
				bmp = null;
				
				ImageCacheItem _cache = imageObjectCache.get(url);
				if(_cache != null) bmp = _cache.GetImage(_size);
				if (bmp != null) {
					item.SetSecondaryImageObject(bmp);
				} else {
					_cache = htURLImages.get(url);
					if(_cache != null) bmp = _cache.GetImage(_size);
					if (bmp != null) {
						item.SetSecondaryImageObject(bmp);
						imageObjectCache.put(url, _cache); //here we put no-resized-version
					}
				}
			}
			
			//special case for the right image of a MoBlock
			if (item instanceof MoBlock) {
				// The right image is looked up only while the block reports it is not ready, and
				// always at the 0 by 0 size.
				if (!((MoBlock)item).IsRightImageReady()) {
					MoBlock _blk = (MoBlock)item;

					url = _root.GetAbsoluteUrl(_blk.GetRightImageUrl());
					_size = oriSize;
					bmp = null;
					
					ImageCacheItem _cache = imageObjectCache.get(url);
					if(_cache != null) bmp = _cache.GetImage(_size);
					if (bmp != null) {
						_blk.SetRightImageObject(bmp);
					} else {

						_cache = htURLImages.get(url);
						if(_cache != null) bmp = _cache.GetImage(_size);
						if (bmp != null) {
							_blk.SetRightImageObject(bmp);
							imageObjectCache.put(url, _cache); //no-resized-version
						}
					}
				}
			}				
		}
		
		// Icons are filled only for frames in a frame set; SetStringByFieldName sets them to
		// UIC.EmptyBitmap when their URL changes.
		if (FrameSet != null) {
			
			if (Util.IsEmpty(fEmbededIcon)) {
				Bitmap bmp = null;
				_size = oriSize;
				url = _root.GetAbsoluteUrl(fIconURL);
				ImageCacheItem _cache = imageObjectCache.get(url);
				if(_cache != null) bmp = _cache.GetImage(_size);
				if (bmp != null) {
					fEmbededIcon = bmp;
				} else {
					_cache = htURLImages.get(url);
					if(_cache != null) bmp = _cache.GetImage(_size);
					if (bmp != null) {
						fEmbededIcon = bmp;
						imageObjectCache.put(url, _cache);
					}
				}
			}

			if (Util.IsEmpty(fEmbededFocusedIcon)) {
				Bitmap bmp = null;
				_size = oriSize;
				
				url = _root.GetAbsoluteUrl(fFocusedIconURL);
				ImageCacheItem _cache = imageObjectCache.get(url);
				if(_cache != null) bmp = _cache.GetImage(_size);
				if (bmp != null) {
					fEmbededFocusedIcon = bmp;
				} else {
					_cache = htURLImages.get(url);
					if(_cache != null) bmp = _cache.GetImage(_size);
					if (bmp != null) {
						this.fEmbededFocusedIcon = bmp;
						imageObjectCache.put(url, _cache);
					}
				}
			}
		}
	}

	@Override
	public void SetMainImageObject(Bitmap value) {
		//do nothing
	}

	@Override
	public void SetSecondaryImageObject(Bitmap value) {
		//do nothing
	}

	@Override
	public void SetNaitiveViewVisable(boolean v) {
		//do nothing
	}

	@Override
	public boolean IsReady() {
		return true;
	}
	
	@Override
	protected void Clear() {
		// Drops the loaded items and the frame set link; the URL, hash and callback remain.
		fLinealSubItems.clear();

		FrameSet = null;
	}

	@Override
	protected SVItem clone(String htmlId) {
		// The copy gets its own placeholder view and shares the bitmaps and frame set by
		// reference; URL, loaded items, callback and page hash are not copied.
		MoFrame rValue = new MoFrame();
		
		rValue.fMoPageId = this.fMoPageId;
		rValue.fTitle = this.fTitle;
		
		rValue.fIconURL = this.fIconURL;
		rValue.fEmbededIcon = this.fEmbededIcon;
		
		rValue.fFocusedIconURL = this.fFocusedIconURL;
		rValue.fEmbededFocusedIcon = this.fEmbededFocusedIcon;	
		
		rValue.FrameSet = this.FrameSet;

		return rValue;
	}
	
	@Override
	public String GetStringByFieldName(String fname) {
		String rValue;
		if (fname.equalsIgnoreCase("url")){
			rValue = fURL;
		} else if (fname.equalsIgnoreCase("icon")) {
			rValue = fIconURL;
		} else if (fname.equalsIgnoreCase("iconfocused")) {
			rValue = fFocusedIconURL;
		} else {
			rValue = super.GetStringByFieldName(fname);
		}
		
		return rValue;
	}

	@Override
	public void SetStringByFieldName(String fname, String newValue) {
		if (fname.equalsIgnoreCase("url")){
			SVPage root = this.getRootPage();
			if(root == null){
				MoLog.d("MoFrame", "can not get root page in SetStringByFieldName:" + fname);
				fURL = newValue;
			} else {
				// The URL is resolved against the root page when there is one, and stored
				// unchanged otherwise.
				fURL = root.GetAbsoluteUrl(newValue);
			}
		} else if (fname.equalsIgnoreCase("icon")) {
			fIconURL = newValue;
			// The embedded icon is replaced so the image methods look the new URL up again.
			fEmbededIcon = UIC.EmptyBitmap;
		} else if (fname.equalsIgnoreCase("iconfocused")) {
			fFocusedIconURL = newValue;
			fEmbededFocusedIcon = UIC.EmptyBitmap;
		} else {
			super.SetStringByFieldName(fname, newValue);
		}
	}
	
	@Override
	public void handleUITask(int taskId, Object uiobj) {
		switch(taskId) {
		case MSG_LOAD_FRAME_ITEMS: {
			// Order: build items unless the frame is in a frame set, prepare the parent, call the
			// onload callback asynchronously, run the page's main process, then load images.
			if(uiobj != null && uiobj instanceof Object[]) {
				Object[] _args = (Object[])uiobj;
				SVPage _page = (SVPage)_args[0];
				int _mainVMPid = (Integer)_args[1];
				
				SVPage root = this.getRootPage();
				// A frame belonging to a frame set gets no items, so its image methods only handle
				// icons.
				if (this.FrameSet == null) {
					if(root == null) {
						MoLog.d("MoFrame", "can not get root page in handleUITask:" + taskId);
					} else {
						root.LoadFrameItems(this, _page, this.fLinealSubItems);
					}
				}
				fParent.prepare();
				if(fOnloadedVMId > -1) {
					LinkedList<MoArgument> params = new LinkedList<MoArgument>();
					params.add(new MoArgument((byte) 1, fHtml_id));
					ProcessMgr.asyncCall(fOnloadedVMId, fOnloadedFuncIP, params);
				}
				
				if(_mainVMPid > -1) {
					MoProcess prc = ProcessMgr.getProcessById(_mainVMPid);
					if(prc != null) prc.run();
				}

				if(root != null) root.LoadFrameImages(_page);
			}			
		}break;
		default: super.handleUITask(taskId, uiobj);
		}
	}

	@Override
	protected int GetIndexRank() {
    	// The rank is kept on the placeholder view, not on the frame.
    	return fNativeView.fIndexRank;
    }
    
    @Override
	protected void SetIndexRank(int rank) {
    	fNativeView.fIndexRank = rank;
    }
}
