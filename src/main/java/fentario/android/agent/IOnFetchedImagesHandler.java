/*
 * Callback type for delivering a map of fetched cached images tied to a message id and marker.
 */
package fentario.android.agent;

import java.util.HashMap;

import fentario.android.cache.ImageCacheItem;

public interface IOnFetchedImagesHandler
{
	public boolean OnFetchedImages(long msgId, String idMarker, HashMap<String, ImageCacheItem> mapImages);
}
