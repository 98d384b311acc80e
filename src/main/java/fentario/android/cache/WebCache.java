/*
 * Names cache files by hashing the key, with any fragment after '#' dropped and the current user
 * appended. Each user therefore gets separate entries, and URLs differing only by fragment share
 * one. cleanCache removes stale .mzt files, but only once their count reaches the configured
 * limit.
 */
package fentario.android.cache;

import java.io.File;

import fentario.android.StaticReg;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;

public class WebCache extends LocalStorage
{

	private static final String LOG_TAG = "[WebCache]";

	protected String toCacheName(String key)
	{
		int pos = key.indexOf('#');
		if ( pos > -1 )
		{
			// For example, "page#top" and "page#end" both become "page" before hashing.
			key = key.substring(0, pos);
		}
		key = key + ConfigProxy.getUser();
		key = Util.toPlainMD5(key) + ".mzt";
		return key;
	}

	public static void cleanCache() throws InterruptedException
	{
		File dataRoot = null;
		dataRoot = StaticReg.appCtx.getFilesDir();
		if ( dataRoot.isDirectory() )
		{
			File[] files = dataRoot.listFiles(new CacheFilter());

			// Below the limit nothing is deleted, however old the files are.
			if ( files.length >= ConfigProxy.maxCacheNum )
			{
				int i = 0;

				long curTime = Util.getCurtime();
				for (File s : files)
				{
					// A file is deleted when the time since its last write or read exceeds
					// cacheTimeout. The 10 ms sleep per file spaces the work out and can throw
					// InterruptedException.
					if ( ConfigProxy.cacheTimeout < curTime - s.lastModified() )
					{
						LocalStorage.delCacheX(s.getName());
						i++;
					}
					Thread.sleep(10);
				}

				MoLog.i(LOG_TAG, "Clear " + i + " cache files.");
			}
		}
	}

}
