/*
 * Supplies the grid of sticker images from StickerPrefetcher's URL list, followed by one "more"
 * action cell. Each cell carries a WeakImageViewSetter whose fUrl records the entry the cell is
 * bound to. Cached bytes are decoded by DecodeTask on BGHandler. Uncached URLs show a waiting
 * image and are requested through CMDWrapper. The results come back through SetImages, which
 * caches them and decodes only for cells still bound to that URL.
 */
package fentario.android.IM;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import fentario.android.IM.data.IMCache;
import fentario.android.IM.msg.AImageMessage;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.agent.StickerPrefetcher;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.BGHandler;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.framework.WeakImageViewSetter;
import fentario.android.log.MoLog;
import fentario.android.sys.SystemProxy;

public class StickerAdapter  extends BaseAdapter implements ImageRequest.IImageRequestHandler {
	
	/**
	 * Zero means the size is not yet computed; GetDefStickerSize fills it lazily.
	 */
	private static short gDefaultStickerSize = 0;
	private int fImgWidth = 0; 
	private int fImgHeight = 0;
	/**
	 * Maps each requested URL to the cell waiting for it; getView and SetImages touch it only
	 * under its own lock.
	 */
	private HashMap<String, WeakImageViewSetter> fReqSetters = new HashMap<String, WeakImageViewSetter>();
	private ArrayList<String[]> fUrls  = StickerPrefetcher.GetInst().GetUrls();
	public StickerAdapter(int w, int h)
	{
		// Appended after the prefetched URLs, so the "more" button is the last cell; index 0 of
		// each entry is read as the URL or action.
		fUrls.add( new String[]{"mochat:SendSticker", null});
		fImgWidth = w;
		fImgHeight = h;
	}
	
	public String[] GetUrlAction(int position)
	{
		return fUrls.get(position);
	}
	
	public int getCount() {
		return fUrls.size();
	}

	public Object getItem(int position) {
		return fUrls.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view;
		WeakImageViewSetter setter;
		String _url;
		// The setter is kept as the view's tag, so a recycled view brings its binding with it.
		if (convertView == null) {
            view = new ImageView(MainActivity.i());
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            setter = new WeakImageViewSetter(view);
            view.setTag(setter);
            view.setLayoutParams(new AbsListView.LayoutParams(fImgWidth, fImgHeight));
        } else {
            view = (ImageView) convertView;
            setter = (WeakImageViewSetter)view.getTag();
        }
		_url = fUrls.get(position)[0];
		// Work is done only when the cell is being bound to a different entry; otherwise it keeps
		// its current image.
		if( setter.fUrl != _url )
		{
			setter.fUrl = _url;
		if( _url == "mochat:SendSticker" )// the "more" action item, not an image URL
		{
			view.setImageResource( R.drawable.bt_more);
			return view;
		}
		// A cache hit is decoded on the background handler; a miss shows the waiting image and
		// fetches the URL.
		byte[] data = IMCache.gInstance.readCacheB( _url );
		if( data != null )
		{
			BGHandler.i().post( new DecodeTask( setter, data ) );
		}
		else
		{
    		view.setImageBitmap( AImageMessage.GetDefWaitingImage());
    		ImageRequest req = new ImageRequest( this );
    		req.PageUrl = "";
    		req.RequestInfos = new HashMap<String, short[]>( 1 );
    		req.RequestInfos.put( _url, new short[]{GetDefStickerSize(), 0} );

    		synchronized( fReqSetters )
    		{
    			// A later request for the same URL replaces this entry, so only the last cell to
    			// ask is updated.
    			fReqSetters.put( _url, setter );
    		}
    		CMDWrapper.fetchImgs1by1(req, 0);
		}
		}
		return view;
	}
	
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages)
	{
		Set<Map.Entry<String, ImageCacheItem>>	_all = htUrlImages.entrySet();
		for( Map.Entry<String, ImageCacheItem> _e : _all  )
		{
			String _url = _e.getKey();
			ImageCacheItem _item =  _e.getValue();
			// Entries without data are skipped and left uncached.
			if( _item == null || _item.fData == null )
				continue;
			IMCache.gInstance.writeCache(_url, _item.fData, 0, _item.fData.length);
			synchronized( fReqSetters )
			{
				WeakImageViewSetter _req = fReqSetters.get( _e.getKey());
				// If the cell was rebound to another URL meanwhile, the image is still cached but
				// not decoded for it.
				if( _req != null && _req.fUrl == _url ) //still valid
					BGHandler.i().post( new DecodeTask( _req, _item.fData ) );
			}
		}
		// The caller's map is emptied once all entries are handled.
		htUrlImages.clear();
	}
	
	public static short GetDefStickerSize()
	{
		// Computed once as 35% of the shorter screen side: on a 1080x1920 screen, 1080*0.35 gives
		// 378.
		if( gDefaultStickerSize == 0 )
			gDefaultStickerSize = (short)( Math.min(SystemProxy.getDeviceH(), SystemProxy.getDeviceW() )*0.35f );
		return gDefaultStickerSize;
	}
	
	class DecodeTask implements Runnable
	{
		WeakImageViewSetter fSetter = null;
		String fUrl = null;
		byte fData[] = null;
		
		public DecodeTask( WeakImageViewSetter setter, byte[] data )
		{
			fSetter = setter;
			// The URL is captured now, so the result carries the URL the cell had when the decode
			// was queued, even if fUrl changes before run.
			fUrl = fSetter.fUrl;
			fData = data;
		}
		
		public void run() {
			Bitmap bmp;
			try {
				bmp = Util.resize( fData, GetDefStickerSize() );
			}
			catch( Throwable ex )
			{
				MoLog.e( "DecodeTask@StickerAdapter", "decode bitmap error", ex );
				bmp = AImageMessage.GetDefFailedImage();
			}
			fSetter.Post( new Object[]{ fUrl, bmp } );
		}
		
	}
}
