/*
 * Routes fetched images to a handler held through a weak reference, optionally kept alive by a
 * strong one. When MsgID is set, only the matching reply is accepted. The handler is used at most
 * once. If the handler is gone, requested sizes from RequestInfos are applied to undecoded items
 * instead, along with a placeholder bitmap.
 */
package fentario.android.cache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import fentario.android.agent.IOnFetchedImagesHandler;
import fentario.android.constant.UIC;

public class ImageRequest implements IOnFetchedImagesHandler
{
	public interface IImageRequestHandler
	{
		void SetImages(HashMap<String, ImageCacheItem> images);
	}

	public HashMap<String, short[]> RequestInfos = null;

	/**
	 * A value of -1 means no id filter, so a reply with any id is taken.
	 */
	public long MsgID = -1;

	public String PageUrl = "";

	private WeakReference<IImageRequestHandler> fHandler = null;

	/**
	 * Set only on request, this keeps the handler from being garbage-collected until Clear runs.
	 */
	private IImageRequestHandler fKeptHandler = null;

	private ImageRequest()
	{

	}

	public ImageRequest(IImageRequestHandler handler)
	{

		fHandler = new WeakReference<IImageRequestHandler>(handler);
	}

	public ImageRequest(IImageRequestHandler handler, boolean keepHandlerRef)
	{

		fHandler = new WeakReference<IImageRequestHandler>(handler);
		if ( keepHandlerRef )
		{
			fKeptHandler = handler;
		}
	}

	public boolean OnFetchedImages(long reqId, String pageUrl, HashMap<String, ImageCacheItem> htUrlImages)
	{
		boolean rValue = false;

		if ( MsgID != -1 && reqId != MsgID )
		{
			return rValue;
		}

		IImageRequestHandler handler = null;
		if ( fHandler != null )
		{
			handler = fHandler.get();
			// Dropping the reference makes any later call take the RequestInfos branch, even when
			// the handler still exists.
			fHandler = null;
		}
		if ( handler != null )
		{
			handler.SetImages(htUrlImages);
			this.Clear();

			// Returns true when the images were consumed, either by the handler or through the
			// size fallback.
			rValue = true;
		}
		else
		{
			if ( RequestInfos != null )
			{
				ImageCacheItem img;
				short[] size;
				Set<Map.Entry<String, ImageCacheItem>> ents = htUrlImages.entrySet();
				for (Map.Entry<String, ImageCacheItem> entry : ents)
				{
					size = RequestInfos.get(entry.getKey());
					if ( size != null )
					{
						img = entry.getValue();

						// Only items without a bitmap get the placeholder, so decoded images keep
						// their own bitmap and size.
						if ( img.fImage == null )
						{
							img.fImage = UIC.EmptyBitmap;
							img.mWidth = size[0];
							img.mHeight = size[1];
						}
					}
				}
				this.Clear();

				rValue = true;
			}
			else
			{
				this.Clear();
			}
		}

		return rValue;
	}

	/**
	 * MsgID and the weak reference are left untouched; only the strong handler, the size map and
	 * the page URL are reset.
	 */
	public void Clear()
	{
		if ( RequestInfos != null )
		{
			RequestInfos = null;
		}

		PageUrl = "";
		if ( fKeptHandler != null )
		{
			fKeptHandler = null;
		}
	}

	/**
	 * The clone shares the same weak reference and size map, while MsgID stays -1 and no strong
	 * handler is kept.
	 */
	public ImageRequest Clone()
	{
		ImageRequest rValue = new ImageRequest();
		rValue.PageUrl = this.PageUrl;
		rValue.fHandler = this.fHandler;
		rValue.RequestInfos = this.RequestInfos;
		return rValue;
	}
}
