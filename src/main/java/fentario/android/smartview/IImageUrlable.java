/*
 * Contract for an item with a main and a secondary image located by URL. It covers readiness
 * checks, URL getters, setters for decoded bitmaps and an image size as shorts. It also supports a
 * bulk exchange through string-keyed maps, where main images map to ImageCacheItem and the
 * secondary output maps to short arrays.
 */
package fentario.android.smartview;

import android.graphics.Bitmap;

import java.util.HashMap;

import fentario.android.cache.ImageCacheItem;

public interface IImageUrlable {
	
	public boolean IsReady();
	
	public boolean IsMainImageReady();
	
	public boolean IsSecondaryImageReady();
	
	public String GetMainImageURL();
	
	public String GetSecondaryImageURL();
	
	public void GetImageURLs(boolean checkReadyOrNeedLoading, HashMap<String, ImageCacheItem> out_main_images, HashMap<String, short[]> out_secondary_images);
	
	public void SetMainImageObject(Bitmap MainImage);
	
	public void SetSecondaryImageObject(Bitmap SecondaryImage);
	
	public short[] GetImageSize();
	
	public void SetImagesWith_URL_Imagebytes_HashTable(HashMap<String, ImageCacheItem> main_images, HashMap<String, ImageCacheItem> secondary_images);

}
