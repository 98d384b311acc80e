/*
 * Holds encoded image bytes, a Bitmap decoded on demand, and a width and height. Items read from
 * storage (fStored) drop their bytes after decoding. Fresh items take the requested size once
 * decoding succeeds.
 */
package fentario.android.cache;

import android.graphics.Bitmap;

import fentario.android.common.UIUtil;

public class ImageCacheItem
{
	public boolean fStored = false;

	public byte[] fData = null;

	protected Bitmap fImage = null;

	public short mWidth = 0;

	public short mHeight = 0;

	public ImageCacheItem(byte[] data)
	{
		fData = data;
		fStored = false;
	}

	public ImageCacheItem(byte[] data, short[] size)
	{
		fData = data;
		mWidth = size[0];
		mHeight = size[1];
		fStored = true;
	}

	/**
	 * Decodes only once. A stored item loses fData, so a failed decode cannot be retried.
	 */
	private void getBitmap(short[] size)
	{
		{
			if ( fImage == null )
			{
				fImage = UIUtil.decode(fData);
				if ( fStored )
				{
					fData = null;
				}
				else
				{
					if ( fImage != null )
					{
						mWidth = size[0];
						mHeight = size[1];
					}
				}
			}
		}
	}

	public Bitmap GetImage(short[] size)
	{
		Bitmap rValue = null;
		// A size of 0x0 means none is known yet, so the item decodes straight away.
		if ( mWidth == 0 && mHeight == 0 )
		{
			getBitmap(size);
		}
		else
		{
			// A request larger than the known size returns null for stored items. For fresh items
			// it only records the new size without decoding. Example: stored 100x80 asked for
			// 200x80 gives null.
			if ( (mWidth != 0 && mWidth < size[0]) || (mHeight != 0 && mHeight < size[1]) )
			{
				if ( fStored )
				{
					return null;
				}
				mWidth = size[0];
				mHeight = size[1];
			}
			else
			{
				getBitmap(size);
			}
		}
		rValue = fImage;
		return rValue;
	}

	/**
	 * The bitmap is recycled, so no caller may keep using a Bitmap previously returned by
	 * GetImage.
	 */
	public void Clear()
	{
		this.fData = null; // byte array
		if ( this.fImage != null )
		{
			this.fImage.recycle();
			this.fImage = null;
		}
		this.mWidth = 0;
		this.mHeight = 0;
	}
}
