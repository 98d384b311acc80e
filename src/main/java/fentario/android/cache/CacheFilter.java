/*
 * Accepts only files whose name ends in .mzt, the suffix WebCache gives its cache files.
 */
package fentario.android.cache;

import java.io.File;
import java.io.FileFilter;

public class CacheFilter implements FileFilter
{
	public boolean accept(File pathname)
	{
		return pathname.getName().endsWith(".mzt");
	}
}
