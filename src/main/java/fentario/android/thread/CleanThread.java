/*
 * Runs once at minimum priority. After ten seconds it dumps the app's error-level logcat lines to
 * log.tmp in the app files directory. It keeps only the lines after the last one equal to
 * ConfigProxy.gLastLineLog, stores them in SystemProxy and starts an upload when TCPHandler
 * reports online. Three minutes later it cleans the cache and the contact temp files, whether or
 * not the log step worked.
 */
package fentario.android.thread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.cache.CacheProxy;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.contact.ContactProxy;
import fentario.android.log.MoLog;
import fentario.android.net.TCPHandler;
import fentario.android.sys.SystemProxy;

public class CleanThread extends Thread{

	@Override
	public void run(){
		setPriority(MIN_PRIORITY);
		try 
		{
			// An interrupt only ends this wait early; the log step still runs.
			CleanThread.sleep(10000);
		} 
		catch (InterruptedException e) 
		{// ignore
			e.printStackTrace();
		}
		{
			boolean _ok = true;
			String path = StaticReg.appCtx.getFilesDir().getAbsolutePath()
					+ File.separator + "log.tmp";
			ArrayList<String> cmds = new ArrayList<String>();
			cmds.add("logcat");
			cmds.add("-v");
			cmds.add("time");
			// "-d" dumps the current buffer and exits instead of following it. "-f" writes to
			// path. "-s" with this filter keeps only the fentario.android tag at error level.
			cmds.add("-d");
			cmds.add("-f");
			cmds.add(path);
			cmds.add("-s");
			cmds.add("fentario.android:E");
			try 
			{
				// logcat is started and this thread waits for it to exit.
				Runtime.getRuntime().exec(
						cmds.toArray(new String[cmds.size()])).waitFor();
			} 
			catch (Exception e) 
			{// ignore
				// If logcat cannot be started or the wait is interrupted, reading is skipped but
				// the later cleanup still happens.
				_ok = false;
				e.printStackTrace();
			}
			if (_ok)
			{
				String lastLine = null;
				FileInputStream fis = null;
				StringBuilder sb = null;
				try
				{
					fis = new FileInputStream(path);
					// An empty dump lands in the "log not found" branch, while a missing file
					// throws in the constructor and is only printed below.
					if (fis.available() > 0)
					{
						InputStreamReader reader = new InputStreamReader(fis);
						BufferedReader br = new BufferedReader(reader);
						String newLine;
						newLine = br.readLine();
						sb = new StringBuilder();
						// keep only the lines logged after the last uploaded line
						while (newLine != null && newLine.length() > 0)
						{
							// Each line equal to the stored marker throws away everything
							// collected so far, so only the text after the marker's last
							// occurrence survives; reading also stops at the first empty line.
							// Example: lines A, B, C with marker B give "C\n" and lastLine C, but
							// if C were the marker lastLine ends as null and nothing is uploaded.
							if (newLine.equals(ConfigProxy.gLastLineLog))
							{
								lastLine = null;
								sb.setLength(0);
							}
							else
							{
								lastLine = newLine;
								sb.append(newLine).append('\n');
							}
							newLine = br.readLine();
						}
						if (lastLine != null)
						{
							if(OptionFlag.IsDebugEnabled())
								MoLog.i("ULogLast", lastLine);
							
							SystemProxy.gLastLineLog = lastLine;
							SystemProxy.gLogTobeUploaded = sb.toString();
							if (TCPHandler.isOnline())
							{
								SystemProxy.CheckUploadSysLogEx();
							}
						}
						else
						{
							if(OptionFlag.IsDebugEnabled())
								MoLog.i("ULogT", "no new log");
						}
						br.close();
					}
					else
					{
						if(OptionFlag.IsDebugEnabled())
							MoLog.i("ULogT", "log not found");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (fis != null)
							fis.close();
					}
					catch (IOException e)
					{// ignore
						e.printStackTrace();
					}
				}
			}
		}
		try {
			// If this sleep is interrupted, the cache and temp-file cleanup are skipped.
			Thread.sleep(3 * 60 * 1000);
			CacheProxy.cleanCache();
			ContactProxy.delTempFile();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
}
