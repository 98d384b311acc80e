package fentario.android.sys;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.log.MoLog;

public class PhraseProxy {

	/**
	 * Stays null if the resource has no non-comment lines. In that case hasPhrase() is false and
	 * init() tries to load again.
	 */
	private static String phrase[] = null;

	/**
	 * Synchronized so that concurrent callers load the resource only once.
	 */
	public static final synchronized void init()
	{
		if (phrase == null) {
			load();
		}
	}

	private static final void load()
	{
		DataInputStream is = new DataInputStream( //
				StaticReg.appCtx.getResources().openRawResource(R.raw.cph));

		ArrayList<String> tmp = new ArrayList<String>();
		try {
			String str;
			// The phrase resource is read as UTF-8, one phrase per line.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			while ((str = br.readLine()) != null) {
				// Lines starting with '#' are comments
				if (!str.startsWith("#"))
					tmp.add(str);
			}

			int cnt = tmp.size();
			if (cnt > 0) {
				phrase = new String[cnt];
				tmp.toArray(phrase);
				tmp.clear();
			}
		} catch (Exception e) {
			MoLog.e("[Phrase Proxy]", "Error in loading resource", e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	public static String[] getPhrases()
	{
		// Returns the shared array, or null if nothing has loaded.
		return phrase;
	}

	public static final boolean hasPhrase()
	{
		return (phrase != null);
	}

}
