/*
 * Local storage whose file names combine the key with the current user, and which treats a cached
 * file as stale after one day.
 */
package fentario.android.IM.data;

import java.io.File;

import fentario.android.StaticReg;
import fentario.android.cache.LocalStorage;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;

public class IMCache extends LocalStorage {

	public static final IMCache gInstance = new IMCache();
	
	public String toCacheName(String key){
		return Util.toPlainMD5(key+ConfigProxy.getUser())+".imc";
	}
	
	/**
	 * One day in milliseconds is 86,400,000, which fits in an int.
	 */
	private static final long AVATAR_TIMEOUT = 1 * 24 * 3600 * 1000;
	public boolean IsObsolete(String key){
		File f = null;
		File dataRoot = StaticReg.appCtx.getFilesDir();
		f = new File(dataRoot.getAbsolutePath() + File.separator + toCacheName(key));
		// A missing file counts as obsolete.
		if(!f.exists()){
			return true;
		}
		long time = Util.getCurtime() - f.lastModified();
		return time > AVATAR_TIMEOUT;
	}
}
