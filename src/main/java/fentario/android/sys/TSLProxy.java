/*
 * Translates UI phrases through a key=value table loaded from the raw resource chosen by
 * ConfigProxy.lang. Language 0 leaves every phrase untouched and loads nothing. The table is
 * loaded lazily by trans, or reloaded by switchLang, which also saves the new choice. A phrase
 * missing from the table is returned unchanged and written to the private file tsl.cfg as a
 * phrase=phrase line. trans, load and switchLang synchronize on the class and share the map.
 */
package fentario.android.sys;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;

public final class TSLProxy {
	
	private static final String tslFile = "tsl.cfg";
	/**
	 * Null until the first load; a reload clears and refills it rather than replacing it.
	 */
	private static HashMap<String, String> vecTSL = null;
	
	/***********************************************************
	 * Public APIs
	 ***********************************************************/
	/**
	 * Translate a phrase into the current language
	 */
	public static final synchronized String trans(String org) {
		String rs = org;
		
		// With language 0 the input comes back as is and the table is never loaded.
		if( ConfigProxy.lang != 0 ) {
			if( vecTSL == null )
				load();
		
			rs = get(org);
		}

		return rs;
	}
	
	/**
	 * append
	 * <p> for none phrase
	 */
	public static final void append(String str) {
		try {
            // MODE_APPEND keeps earlier lines, and the same missing phrase is appended again on
            // every miss.
            FileOutputStream fos = StaticReg.appCtx.openFileOutput(tslFile, Context.MODE_APPEND);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			
            osw.write(str+"="+str+"\n");
			osw.flush();
			osw.close();
			fos.flush();
            fos.close();
		}
		catch(Exception e) {
			MoLog.e("[Translate Proxy]", "append phrase error", e);
		}
	}
	
	/**
	 * load
	 */
	public static final synchronized void load() {
		// Clearing drops the previous language's entries before the new file is read.
		if( vecTSL == null )
			vecTSL = new HashMap<String, String>();
		else
			vecTSL.clear();
		
		if( ConfigProxy.lang != 0 ) 
		{
			// read phrases from the raw resources
			try {
				BufferedReader ois = null;
				DataInputStream fis = null;
				
				// Any other language value leaves fis null, so the map stays empty and every
				// phrase misses.
				switch( ConfigProxy.lang ) {
				case 1:	//Simplified Chinese
					fis = new DataInputStream(StaticReg.appCtx.getResources().openRawResource(R.raw.chs));
					break;
				case 2:	//Arabic
					fis = new DataInputStream(StaticReg.appCtx.getResources().openRawResource(R.raw.ar));
					break;
				case 3:	//Indonesian
					fis = new DataInputStream(StaticReg.appCtx.getResources().openRawResource(R.raw.id));
					break;
				case 4:	//Russian
					fis = new DataInputStream(StaticReg.appCtx.getResources().openRawResource(R.raw.ru));
					break;
				case 5:	//Japanese
					fis = new DataInputStream(StaticReg.appCtx.getResources().openRawResource(R.raw.jp));
					break;
				case 6:	//Vietnamese
					fis = new DataInputStream(StaticReg.appCtx.getResources().openRawResource(R.raw.vi));
					break;
				case 7:	//Thai
					fis = new DataInputStream(StaticReg.appCtx.getResources().openRawResource(R.raw.th));
					break;
				default:
					break;
				}
				
				if( fis != null ) {
					try {
					ois = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
					for(;;) {
						String line = ois.readLine();
						if( line == null )
							break;
						if( !line.startsWith("#") )
						{
							// The limit of 2 splits only at the first '=', so "a=b=c" maps "a" to
							// "b=c". Lines without '=' are skipped, and a later duplicate key
							// overwrites an earlier one.
							String []tags = line.split("=",2);
							
							if( tags.length>=2 )
								vecTSL.put(tags[0],tags[1]);
						}
					}
					}
					finally {
						fis.close();
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/***********************************************************
	 * Private functions
	 ***********************************************************/
	/**
	 * Look up a phrase; unknown phrases are returned as they are
	 */
	private static final String get(String k) {
		String rs = vecTSL.get(k);
		
		if( rs == null ) {	
			rs = k;
			
			// record the missing phrase
			append(k);
		}
		
		return rs;
	}
	
	/***********************************************************
	 * Control
	 ***********************************************************/
	/**
	 * switchLang
	 * 
	 */
	public static final synchronized boolean switchLang(byte lan) {
		boolean rs = false;
			
		// Choosing the current language again returns false and neither saves nor reloads.
		if( ConfigProxy.lang != lan ) {
			ConfigProxy.lang = lan;
			ConfigProxy.save();
			
			// reload translator
			load();
			
			rs = true;
		}
		
		return rs;
	}
}
