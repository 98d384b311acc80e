/*
 * Keeps the address-book friend list in step with the server. init applies the per-user cached
 * reply, then fetchData sends a GetFriends request whose fresh id is recorded in ids. prcReply
 * accepts only replies to those ids and drops invitation-report acknowledgements. On a failed
 * reply it schedules retries through delayed UPDATE_ADDRESS_BOOK_FRIEND messages on BGHandler. On
 * success with a changed hash it rebuilds AddrBookPrincipal objects, hands them to
 * PrincipalGroupAdapter and saves the reply as cache. All state is static: ids is guarded by its
 * own lock, fetchData(int) by the class lock.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.StaticReg;
import fentario.android.command.BGHandler;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.Language;
import fentario.android.framework.MessageType;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.BrowserPacket;
import fentario.android.sys.MessageId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddrBookFriendProxy
{
	public static final String LOG_TAG = "[AddressBookFriend Proxy]";
	public static final String CACHE_TEMPLATE = "address_contacts_%s.act";
	/**
	 * Bit in the flag argument of fetchData(int) marking a call as a retry; such a call increments
	 * retried_num and sends isretry=1.
	 */
	public static final int RETRY_FLAG = 0x00000001;


	//request id -> whether the request is an invitation report
	private static HashMap<String,Boolean> ids = new HashMap<String,Boolean>();
	
	/**
	 * Templates from the latest reply or cache; optString leaves them empty when the key is
	 * absent.
	 */
	private static String gTemplate = "";
	private static String noNameTemplate = "";

	/**
	 * Delay in seconds for the next scheduled fetch; registerCallback stores every delay it uses
	 * here, so offline rechecks and later retries reuse the last retry_interval from the server.
	 */
	private static int fLastDelay = 180;
	/**
	 * retry_num is the retry budget granted by the last failed reply; retried_num counts retries
	 * sent against it.
	 */
	private static int retry_num = 0;
	private static int retried_num = 0;
	/**
	 * Hash of the list currently applied; it is sent with each request and compared with the
	 * reply's hash to skip rebuilding an unchanged list, so clearing it forces a rebuild.
	 */
	private static String hash = "";
	
	/**
	 * A fresh, non-retry fetch resets both counters so an earlier retry budget does not carry
	 * over.
	 */
	public static final void fetchData()
	{
		retry_num = 0;
		retried_num = 0;
		fetchData(0);
	}

	public static String GetTemplate() {
		return gTemplate;
	}


	public static String GetNoNameTemplate() {
		return noNameTemplate;
	}
	/**
	 * Clamps the delay to at least 60 seconds before storing and scheduling it; for example, a
	 * delay of 30 waits 60 s and leaves 60 in fLastDelay.
	 */
	private static void registerCallback(int delay)
	{
		if(delay < 60)
			delay = 60;
		
		fLastDelay = delay;
		Message msg = BGHandler.i().obtainMessage(MessageType.UPDATE_ADDRESS_BOOK_FRIEND);
		BGHandler.i().sendMessageDelayed(msg, (delay*1000));
	}
	
	public static final synchronized void fetchData(int flag)
	{
		// When offline, no request is sent; the fetch is rescheduled with the last delay instead.
		if(!TCPHandler.isOnline())
		{
			registerCallback(fLastDelay);
		}
		else
		{
			// Cancels any pending scheduled fetch so this request replaces it rather than stacking
			// a second one.
			BGHandler.i().removeMessages(MessageType.UPDATE_ADDRESS_BOOK_FRIEND);
			if(RETRY_FLAG == (flag&RETRY_FLAG))
			{
				retried_num++;
			}
			String id = MessageId.getNextSId();
			boolean isReport = false;
			synchronized(ids)
			{
				
				// The id is recorded before sending so that prcReply recognises the reply however
				// quickly it arrives.
				ids.put(id, isReport);
			}
			String url = String.format("momatrix:JASONAPI/GetFriends?lang=%s&caps=%d&domain=%s&isretry=%d&hash=%s", Language.getISOLanStr(ConfigProxy.lang), ConfigProxy.GetFlagGroup1(), ConfigProxy.domain, (RETRY_FLAG==(flag&RETRY_FLAG)?1:0), hash);
			MonetPacket pkt = BrowserPacket.genRawRequestPacket(id, url, null);
			NetworkProxy.i().sendPacket(pkt);
			// After a retry, another is scheduled only while budget remains; with retry_num 3,
			// retries 1 and 2 schedule one more and retry 3 does not.
			if(RETRY_FLAG == (flag&RETRY_FLAG))
			{
				if(retried_num < retry_num)
				{
					registerCallback(fLastDelay);
				}
			}
		}
	}
	
	//handle the reply of a request sent by this proxy
	public static final boolean prcReply(String id, String data)
	{
		// Returns false only for ids this class did not issue. Each matched id is removed, so a
		// duplicate reply also returns false.
		boolean matched= false;
		boolean isReport = false;
		synchronized(ids)
		{
			Boolean ir = null;
			if(ids.containsKey(id))
			{
				ir = ids.remove(id);
				matched = true;
			}
			if(ir != null)
				isReport = ir;
			if(!matched)
				return false;
		}
		// An empty body or a reply to an invitation report is consumed with no further work.
		if(Util.isEmpty(data))
			return true;
		if(isReport)
			return true;
		
		try 
		{
	        JSONObject jsonObj = new JSONObject(data);
	        // Templates are taken before ret is checked, so a failed reply still updates them.
	        gTemplate = jsonObj.optString("template");
	        noNameTemplate = jsonObj.optString("no_name_template");
	        int rt = jsonObj.getInt("ret");
	        // A nonzero ret is a failure, and retry decides what follows. 0 clears the budget and
	        // cancels scheduled fetches. A positive value sets a new budget and schedules the
	        // first retry after retry_interval seconds, with the 60 s minimum. A negative value
	        // leaves scheduling unchanged. A missing key throws JSONException, which is caught
	        // below.
	        if(rt != 0)
	        {
	            rt = jsonObj.getInt("retry");
	            if(rt == 0)
	            {
	            	retry_num = 0;
	            	BGHandler.i().removeMessages(MessageType.UPDATE_ADDRESS_BOOK_FRIEND);
	            }
	            else if(rt > 0)
	            {
	            	retried_num = 0;
	            	retry_num = rt;
	            	registerCallback(jsonObj.getInt("retry_interval"));
	            }
	            MoLog.e(LOG_TAG, "Returned data failed, ret : "+rt);
				return true;
	        }
	        
	        String curHash = jsonObj.optString("hash");
	        // An identical hash means the list is unchanged, so the rebuild and the cache write
	        // are skipped.
	        if(Util.stringEqual(hash, curHash))
	        	return true;
	        
	        ArrayList<AddrBookPrincipal> list = new ArrayList<AddrBookPrincipal>();
			// A missing name, mobile or flags in any entry throws and abandons the whole update,
			// leaving the previous list and hash in place.
			JSONArray friends = jsonObj.getJSONArray("friends");
			int cnt = friends.length();
			for(int i=0; i<cnt; i++)
			{
				JSONObject obj = friends.getJSONObject(i);
				AddrBookPrincipal p = new AddrBookPrincipal(obj.getString("name"), obj.getString("mobile"), obj.getInt("flags"));
				list.add(p);
			}
			PrincipalGroupAdapter.I().UpdateAddrBookFriends(list);
			// The hash advances only after the adapter has the new list; the raw reply is then
			// cached so the next init starts from it.
			hash = curHash;
			saveCache(data);
			return true;
	   	 } 
	   	 catch (JSONException e)
	   	 {
	   		MoLog.e(LOG_TAG, "Process data error", e);
	   		return true;
	   	 } 
	}

	//initialize
	public static void init()
	{
		// Loading the cache first shows a list before the network answers, and the cached hash
		// lets the server report no change.
		loadCache();
		fetchData();
	}

	private static void saveCache(String data)
	{
		// One cache file per user in app-private storage; each save overwrites it, and failures
		// are only logged.
		String fileName = String.format(CACHE_TEMPLATE, ConfigProxy.getUser());
		try
		{
			FileOutputStream fos = StaticReg.appCtx.openFileOutput(fileName, Context.MODE_PRIVATE);
			try
			{
				byte[] content = data.getBytes("UTF-8");
				fos.write(content);
				fos.flush();
			}
			finally
			{
				fos.close();
			}
		}
		catch (Exception e)
		{
			MoLog.e(LOG_TAG, "Save Cache Exception", e);
		}
	}

	private static void loadCache()
	{
		// Applies the cached JSON like a successful reply but without the ret and hash checks. A
		// missing file is the normal first-run case and is ignored silently.
		String fileName = String.format(CACHE_TEMPLATE, ConfigProxy.getUser());
		try
		{
			InputStream is = StaticReg.appCtx.openFileInput(fileName);
			int len = is.available();
			byte[] data = new byte[len];
			is.read(data, 0, len);
			is.close();
			String json = new String(data, "UTF-8");
	        JSONObject jsonObj = new JSONObject(json);
	        gTemplate = jsonObj.optString("template");
	        noNameTemplate = jsonObj.optString("no_name_template");
	        ArrayList<AddrBookPrincipal> list = new ArrayList<AddrBookPrincipal>();
			JSONArray friends = jsonObj.getJSONArray("friends");
			int cnt = friends.length();
			for(int i=0; i<cnt; i++)
			{
				JSONObject obj = friends.getJSONObject(i);
				AddrBookPrincipal p = new AddrBookPrincipal(obj.getString("name"), obj.getString("mobile"), obj.getInt("flags"));
				list.add(p);
			}
			PrincipalGroupAdapter.I().UpdateAddrBookFriends(list);
			hash = jsonObj.optString("hash");
		}
		catch(FileNotFoundException e)
		{			
		}
		catch (Exception e)
		{
	   		MoLog.e(LOG_TAG, "Process data error", e);
		}
	}
	
	public static void ReportSentInvitation(String num)
	{
		// URLEncoder.encode(String) encodes the number with the platform default charset.
		String url = String.format("http://interface.example/mark_invited.ashx?invitee=%s&monetid=%s&domain=%s", URLEncoder.encode(num), Integer.toString(PrincipalGroupAdapter.I().GetMine().getIntId()), ConfigProxy.domain);
		String id = MessageId.getNextSId();
		boolean isReport = true;
		synchronized(ids)
		{
			// Stored with true so that prcReply discards this request's reply.
			ids.put(id, isReport);
		}
		MonetPacket pkt = BrowserPacket.genRawRequestPacket(id, url, null);
		NetworkProxy.i().sendPacket(pkt);
	}

	public static void RequestRefreshMappingList() {
		// With the hash cleared, the next successful reply rebuilds the list even if nothing
		// changed.
		hash = "";
		fetchData();
	}

}
