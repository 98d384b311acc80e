/*
 * Accepts only files whose name ends in .imc, the suffix IMCache.toCacheName appends.
 */
package fentario.android.IM.data;

import java.io.File;
import java.io.FileFilter;

public class IMCacheFilter implements FileFilter {
	public static final String POSTFIX = ".imc";
	@Override
	public boolean accept(File pathname) {
		return pathname.getName().endsWith(POSTFIX);
	}
}
