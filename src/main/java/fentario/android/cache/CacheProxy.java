/*
 * Static facade over one WebCache instance for raw byte entries. It also has an image format of
 * its own: a big-endian 16-bit width, then a 16-bit height, then the image bytes. writeImageCache
 * and readImageCache must agree on that layout. Cache-wide cleanup and removal go to the WebCache
 * and LocalStorage statics.
 */
package fentario.android.cache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import fentario.android.StaticReg;
import fentario.android.common.Util;

public class CacheProxy
{

	private static final String LOG_TAG = "[Cache Proxy]";

	public static void writeCache(String key, byte dt[])
	{
		// dt must not be null. The whole array is written, replacing any earlier entry under the
		// same key.
		gCache.writeCache(key, dt, 0, dt.length);
	}

	public static void writeImageCache(String strUrl, ImageCacheItem item, boolean bResize)
	{
		String fName = gCache.toCacheName(strUrl);
		FileOutputStream fTemp = null;
		try
		{
			// This uses the same file name that WebCache derives for the URL, so readImageCache
			// can find the entry through readCacheF.
			fTemp = StaticReg.appCtx.openFileOutput(fName, 0);
			// Only an item without a decoded bitmap is measured, and only on request. Otherwise
			// the item's current width and height are written as they are.
			if ( item.fImage == null && bResize )
			{
				// set mWidth and mHeight here
				int[] size = new int[2];
				// If the bytes cannot be measured, the item's existing size, possibly 0x0, goes
				// into the header.
				if ( Util.getBitmapSize(item.fData, size) )
				{
					item.mWidth = (short) size[0];
					item.mHeight = (short) size[1];
				}
			}
			writeInt16(fTemp, item.mWidth);
			writeInt16(fTemp, item.mHeight);
			fTemp.write(item.fData);
			fTemp.flush();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if ( fTemp != null )
			{
				try
				{
					fTemp.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public static ImageCacheItem readImageCache(String strUrl)
	{
		ImageCacheItem rValue = null;
		FileInputStream fis = gCache.readCacheF(strUrl);
		if ( fis != null )
		{
			try
			{
				byte[] rs = null;
				short[] mSize = new short[2];
				byte[] ir = new byte[2];
				fis.read(ir, 0, 2);
				mSize[0] = Util.toShort(ir);
				fis.read(ir, 0, 2);
				mSize[1] = Util.toShort(ir);

				// After the four header bytes, available() is taken as the length of the remaining
				// image data.
				rs = new byte[fis.available()];
				fis.read(rs);
				// This constructor marks the item as stored, so the bytes are dropped once they
				// are decoded.
				rValue = new ImageCacheItem(rs, mSize);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if ( fis != null )
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		return rValue;
	}

	private static void writeInt16(FileOutputStream fTemp, short ss) throws IOException
	{
		byte[] dt = new byte[2];
		// High byte first, so 300 (0x012C) is written as 0x01 followed by 0x2C.
		dt[0] = (byte) (ss >> 8);
		dt[1] = (byte) (ss);
		fTemp.write(dt, 0, 2);
	}

	public static byte[] readCacheB(String key)
	{
		return gCache.readCacheB(key);
	}

	public static boolean hasCache(String key)
	{
		return gCache.hasCache(key);
	}

	public static void cleanCache() throws InterruptedException
	{
		WebCache.cleanCache();
	}

	public static void delCache(String key)
	{
		gCache.delCache(key);
	}

	public static void removeAll()
	{
		LocalStorage.removeAll();
	}

	public static String GetFileName(String key)
	{
		return gCache.toCacheName(key);
	}

	/**
	 * Initialized when the class loads, before any of the static methods above can use it.
	 */
	private static final WebCache gCache = new WebCache();

}
