/*
 * Stores cache entries as private files in the app's files directory. Subclasses map a key to a
 * file name through toCacheName. Writes overwrite, and reads refresh the file's modification time
 * so age-based cleanup sees it as recently used. I/O errors are printed rather than thrown,
 * leaving a null or absent result.
 */
package fentario.android.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import fentario.android.IM.data.IMCacheFilter;
import fentario.android.StaticReg;
import fentario.android.common.Util;

public abstract class LocalStorage
{
	protected abstract String toCacheName(String fileName);

	public void writeCache(String key, byte dt[], int offset, int len)
	{
		FileOutputStream fTemp = null;
		try
		{
			String fName = toCacheName(key);
			// Mode 0 opens the file privately and truncates any existing entry.
			fTemp = StaticReg.appCtx.openFileOutput(fName, 0);
			fTemp.write(dt, offset, len);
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
				catch (Throwable e)
				{
				}
			}
		}
	}

	public byte[] readCacheB(String key)
	{
		byte[] rs = null;
		FileInputStream fis = readCacheF(key);
		if ( fis != null )
		{
			try
			{
				// The whole file is read in one call, with available() taken as its size.
				rs = new byte[fis.available()];
				fis.read(rs);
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
					catch (Throwable e)
					{
					}
				}
			}
		}
		return rs;
	}

	public boolean hasCache(String key)
	{
		boolean rValue = false;

		File dataRoot = StaticReg.appCtx.getFilesDir();
		File file = null;
		try
		{
			// The path is built the same way openFileOutput places the file, so existence matches
			// what writeCache created.
			file = new File(dataRoot.getAbsolutePath() + File.separator + toCacheName(key));
			rValue = file.exists();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			rValue = false;
		}

		return rValue;
	}

	public FileInputStream readCacheF(String key)
	{
		String fname = toCacheName(key);
		FileInputStream fis = null;
		try
		{
			fis = StaticReg.appCtx.openFileInput(fname);

			// Touching the file marks the entry as used; WebCache.cleanCache compares this time
			// against its timeout.
			File file = StaticReg.appCtx.getFileStreamPath(fname);
			long curTime = Util.getCurtime();
			file.setLastModified(curTime);
		}
		catch (FileNotFoundException e)
		{
		}
		// Null when the file does not exist; otherwise the caller owns the stream and must close
		// it.
		return fis;
	}


	public void delCache(String key)
	{
		String fName = toCacheName(key);
		LocalStorage.delCacheX(fName);
	}

	protected static void delCacheX(String fName)
	{
		StaticReg.appCtx.deleteFile(fName);
	}

	/**
	 * Deletes every .mzt file and every file matched by IMCacheFilter, whatever subclass created
	 * them.
	 */
	public static void removeAll()
	{
		File dataRoot = StaticReg.appCtx.getFilesDir();
		if ( dataRoot.isDirectory() )
		{
			File[] files = dataRoot.listFiles(new CacheFilter());
			for (File s : files)
			{
				delCacheX(s.getName());
			}

			files = dataRoot.listFiles(new IMCacheFilter());
			for (File s : files)
			{
				delCacheX(s.getName());
			}

		}
	}
}
