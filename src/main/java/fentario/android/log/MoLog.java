/*
 * Writes info and warning messages through one java.util.logging logger, which is built on first
 * use and sends records to a rotating set of files in the app's files directory. copyLog copies
 * those rotated files to an output folder on request. The e and i methods share one StringBuffer,
 * under its lock, to build each message as "who - text". The d methods drop their input.
 * StaticReg.appCtx must be set before the first log call or copy, because getFullLogFile reads it.
 */
package fentario.android.log;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import fentario.android.FentarioApp;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;

public class MoLog {
	private static final String FILE_NAME = "fentario.log";
	private static final int MAX_SIZE = 500 * 1024;
	private static final int MAX_SEG = 10;

	public static final String LOG_NAME = "fentario.android";

	private static String LOG_FILE = null;

	private static Logger log = null;

	private static StringBuffer buf = new StringBuffer();
	
	/**
	 * Builds the absolute path once and caches it, so later changes to the files directory are not
	 * picked up.
	 */
	public static final String getFullLogFile(){
		if (LOG_FILE == null){
			LOG_FILE = StaticReg.appCtx.getFilesDir().getAbsolutePath() + "/" + FILE_NAME;
		}
		return LOG_FILE;
	}
	
	public static final String getLogFile(){
		return FILE_NAME;
	}

	// debug output is disabled
	public static final void d(String who, String s, Throwable e) {
	}

	public static final void d(String who, String s) {
	}

	/**
	 * Logged at WARNING level; for example, who "Net" and s "timeout" give the message "Net -
	 * timeout". The buffer is emptied after each call so the next message starts clean.
	 */
	public static final void e(String who, String s, Throwable e) {
		synchronized (buf) {
			buf.append(who).append(" - ").append(s);

			getLogger().log(Level.WARNING, buf.toString(), e);
			buf.delete(0, buf.length());
		}
	}

	public static final void e(String who, String s) {
		synchronized (buf) {
			buf.append(who).append(" - ").append(s);

			getLogger().log(Level.WARNING, buf.toString());
			buf.delete(0, buf.length());
		}
	}

	public static final void i(String who, String s, Throwable e) {
		synchronized (buf) {
			buf.append(who).append(" - ").append(s);

			getLogger().log(Level.INFO, buf.toString(), e);
			buf.delete(0, buf.length());
		}
	}

	public static final void i(String who, String s) {
		synchronized (buf) {
			buf.append(who).append(" - ").append(s);

			getLogger().log(Level.INFO, buf.toString());
			buf.delete(0, buf.length());
		}
	}

	/**
	 * Synchronized on the class so only one caller creates the handler. Because log is set before
	 * the handler is added, an IOException leaves a logger with no file handler, and no later call
	 * retries.
	 */
	private static final synchronized Logger getLogger() {
		if (log == null) {
			log = Logger.getLogger(LOG_NAME);
			log.setLevel(Level.INFO);
			try {
			    	// With a count above one and no %g in the pattern, FileHandler adds a dot and
			    	// a generation number, so the files are fentario.log.0 to fentario.log.9, each
			    	// up to 512000 bytes before rotating.
			    	FileHandler fh = new FileHandler(getFullLogFile(), MAX_SIZE, MAX_SEG);
			    	fh.setFormatter(new SimpleFormatter());
			    	fh.setLevel(Level.INFO);
			    	log.addHandler(fh);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		return log;
	}

	/**
	 * Copies each segment main.i to store.i for i from MAX_SEG - 1 down to 1, then main.0 to store.
	 * parent is joined with rel directly, so outFolder must end with a separator.
	 */
	public final static void copyLog(){
		File ifile = null, ofile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int seg_count = 0;
		String parent = FentarioApp.outFolder;
		String rel = String.format("fentario_%s.log", Util.toSlashHMS(System.currentTimeMillis()));
		String store = parent + rel;
		String main = getFullLogFile();
		try {
			// Segments 9 down to 1 are each copied to store with the same suffix. seg_count counts
			// only these, so with .0, .1 and .2 present the note reports 2.
			for (int i = MAX_SEG - 1; i > 0; i--){
				String src = String.format("%s.%d", main, i);
				ifile = new File(src);
				if (ifile.exists()){
					fis = new FileInputStream(ifile);
					ofile = new File(String.format("%s.%d", store, i));
					ofile.createNewFile();
					fos = new FileOutputStream(ofile);
					int len;
					byte buf[] = new byte[4096];
					seg_count++;
					while ((len = fis.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fis.close();
					fos.flush();
					fos.close();
				}else{
					Log.i("MOLOG", String.format("Cannot find %s", src));
				}
			}
			ifile = new File(main + ".0");
			if (ifile.exists()) {
				CMDWrapper.showNote(String.format("Find the main log, %d in total", seg_count));
				fis = new FileInputStream(ifile);
				ofile = new File(store);
				ofile.createNewFile();
				fos = new FileOutputStream(ofile);
				int len;
				byte buf[] = new byte[4096];
				while ((len = fis.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				fis.close();
				fos.flush();
				fos.close();
			}else{
				Log.i("MOLOG", String.format("Cannot find %s", main));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (fis != null){
				try {
					fis.close();
				}catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (fos != null){
				try {
		    		fos.close();
		    	}catch (IOException ioe) {
		    		ioe.printStackTrace();
		    	}
			}
		}
	}
}
