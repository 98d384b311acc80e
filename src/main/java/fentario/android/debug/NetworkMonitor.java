/*
 * Records how long network requests take and keeps the results in an app-private file. reg stores
 * a RequestItem under a message id. report later removes that item, stamps its receipt time and
 * appends it as one flushed line. makeStats reads the whole file back into a NetworkData. init
 * creates the pending list and writer lazily and clear drops them, so the next reg or report
 * reopens the file in append mode.
 */
package fentario.android.debug;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import fentario.android.StaticReg;

public class NetworkMonitor {
	public final static String NETWORK_FILE = "fentario.net";
	
	protected static ArrayList<RequestItem> monitor = null;
	protected static OutputStreamWriter osw = null;
	
	/**
	 * Removes and returns the first pending item with this id, or null. Returning straight after
	 * remove keeps the iterator from being used on the changed list.
	 */
	protected static RequestItem popItem(long msgId) {
		synchronized(monitor) {
			RequestItem item = null;
			Iterator<RequestItem> i = monitor.iterator();
			while(i.hasNext()) {
				item = i.next();
				if (item.msgId == msgId) {
					monitor.remove(item);
					return item;
				}
			}
		}
		return null;
	}
	
	protected static final void write(RequestItem item) {
		if (osw != null) {
			try {
				osw.write(item.toText());
				osw.write("\n");
				osw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static synchronized void init() {
		if (monitor == null) {
			monitor = new ArrayList<RequestItem>();
			try {
				// If the file cannot be opened, the writer stays null and write() records nothing.
				FileOutputStream fos = StaticReg.appCtx.openFileOutput(NETWORK_FILE, Context.MODE_APPEND);
				osw = new OutputStreamWriter(fos, "UTF-8");
				
			} catch (FileNotFoundException e) {
				osw = null;
			} catch (UnsupportedEncodingException e) {
				osw = null;
			}
		}
	}
	
	public static synchronized final void clear() {
		if (monitor != null) monitor.clear();
		monitor = null;
		
		if (osw != null) {
			try {
				osw.close();
			} catch (IOException e) {
			}
		}
		osw = null;
	}
	
	public static synchronized final void reg(long msgId, String url) {
		init();
		synchronized(monitor) {
			monitor.add(new RequestItem(msgId, url));
		}
	}
	
	public static synchronized final void report(long msgId) {
		init();
		RequestItem item = popItem(msgId);
		if (item != null) {
			item.received();
			write(item);
			item.clear();
		}
	}
	
	public static final NetworkData makeStats() {
		NetworkData data = new NetworkData();
		InputStream fstream = null;
		try{
		      fstream = StaticReg.appCtx.openFileInput(NETWORK_FILE);
		      DataInputStream in = new DataInputStream(fstream);
		 
		      BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		 
		    String strLine;
		 
		    while ((strLine = br.readLine()) != null)   {
		        // A limit of 3 keeps a URL that contains spaces in one piece. A line written for a
		        // null URL, like "5 9 ", still splits into three parts, the last one empty.
		        String[] tmp = strLine.split(" ", 3);
		        if (tmp.length < 3) continue;
		        
		        long st = Long.parseLong(tmp[0]);
		        long rc = Long.parseLong(tmp[1]);
		        data.report(st, rc, tmp[2]);
		    }

		}catch (Exception e){
		  e.printStackTrace();
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
				}
			}
		}
		
		return data;
	}
	
	public static final void delData() {
		clear();
		
		StaticReg.appCtx.deleteFile(NETWORK_FILE);
	}
}
