package fentario.android.request;

import android.os.Message;

import java.util.ArrayList;

import fentario.android.IM.data.PrincipalGroupAdapter;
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
import fentario.android.script.ScriptDB;
import fentario.android.sys.MessageId;
import fentario.android.sys.TSLProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the request related operations, including data prasing, updating etc.
 *
 */
public class RequestProxy {

    /**
     * json data keys
     */
    public static final String REQ_ID_KEY = "req.id";
    public static final String RETURN_KEY = "ret";
    public static final String INTERVAL_KEY = "interval";
    public static final String OMITTED_KEY = "omitted";
    public static final String COUNT_KEY = "count";
    public static final String DISPLAY_KEY = "display";
    public static final String MONET_ID_KEY = "monetid";
    public static final String HASH_KEY = "hash";
    public static final String KEY_KEY = "key";
    public static final String DATA_KEY = "reqs";
    public static final String TYPE_KEY = "type";
    public static final String TAGS_KEY = "tags";

    /**
     * log tag.
     */
    private static String LOG_TAG = "[Request Proxy]";
    /**
     * the "Requests" display of pending request
     */
    private static String display = TSLProxy.trans("Requests");
    /**
     * get the requests format string
     */
    private static String reqURL = "req:getReqs?domain=%s&lan=%s&hash=%s";
    /**
     * webview url of pending request list
     */
    public static String ViewRequestsURL = "req:viewRequests";
    /**
     * the cached request list monet id
     */
    private static int monetId = 0;
    /**
     * the number of pending request
     */
    private static int count = 0;
    /**
     * the req id of pending request list
     */
    private static int reqId = Util.getCurtimeSeconds();
    
    /**
     * call-back interval, in seconds
     */
    private static int interval = 10 * 60;
    
    /**
     * the hash for pending request list
     */
    private static String hash = "";
    /**
     * the request id for checking registration 
     */
    private static ArrayList<String> regIds = new ArrayList<String>();
    
    /**
     * request call-back interval, will change according to the next-check returned data
     * @return
     */
    public static final int getInterval(){
        return interval;
    } 
    
    /**
     * the "Requests" display of pending request
     * @return
     */
    public static final String getDisplay(){
        return display;
    }
    /**
     * the request list monet id, for list UI updation checking
     * @return
     */
    public static final int getMonetId(){
        return monetId;
    }
    /**
     * update request count and send a notify message to UI to update
     * @param cnt
     */
    public static final void updateCount(int cnt){
    	// The increase flag must be computed before count is overwritten, or it would always be
    	// false.
    	boolean incre = cnt > count;
        count = cnt;     
        PrincipalGroupAdapter.I().OnRequestsChanged(count, incre);
    }
    /**
     * get The number of current request
     * @return
     */
    public static final int getCount(){
        return count;
    }
    
    /**
     * Register the call-back
     * @param interval
     */
    private static void registerCallBack(int interval){
    	// The delay is at least 60 seconds: an interval of 10 becomes 60 and is posted as 60000
    	// ms.
    	if (interval < 60){
    		interval = 60;
    	}
        BGHandler.i().removeMessages(MessageType.UPDATE_REQUEST);
        // Removing first leaves at most one pending update message in the queue.
        Message msg = BGHandler.i().obtainMessage(MessageType.UPDATE_REQUEST);
        BGHandler.i().sendMessageDelayed(msg, interval * 1000);
    }
    /**
     * sending a request update message to network for update, when receive the call-back
     */
    public static final void update(){
        // While offline nothing is sent, but the timer is re-armed so polling resumes later.
        if (!TCPHandler.isOnline()){
            registerCallBack(interval);
            return;
        }
        // The pending timer is dropped here; the next one is armed when the reply is processed.
        BGHandler.i().removeMessages(MessageType.UPDATE_REQUEST);
        // hash is empty until a reply with omitted == 0 has been processed.
        String url = String.format(reqURL, ConfigProxy.domain, Language.getISOLanStr(ConfigProxy.lang), hash);
        
        String id = MessageId.getNextSId();
        // regIds is shared with prcReply and clear, which lock the same list.
        synchronized(regIds){
            regIds.add(id);
        }
        MonetPacket pkt = BrowserPacket.genRawRequestPacket(id, url, null);
        NetworkProxy.i().sendPacket(pkt);
    }
    
    /**
     * process the request list data and save it in local for future processment
     * @param data
     */
    private static void prcData(String data){
        if (Util.isEmpty(data)){
            MoLog.e(LOG_TAG, "Process data error: empty data");
            registerCallBack(interval);
            return;
        }
        try {
            JSONObject jRoot = new JSONObject(data);
            // A missing key throws JSONException and is only logged below.
            int rs = jRoot.getInt(RETURN_KEY);
            if (rs != 0){
                MoLog.e(LOG_TAG, "Returned request data error : "+data);
                registerCallBack(interval);
            }else{
                // reqId starts at the current time in seconds and grows by one on every successful
                // reply, omitted or not.
                reqId++;
                // The stored value is the server's, unclamped; registerCallBack raises it to 60
                // only for scheduling.
                interval = jRoot.getInt(INTERVAL_KEY);
                registerCallBack(interval);
                
                int omitted = jRoot.getInt(OMITTED_KEY);
                // When omitted is nonzero, only reqId and interval change and no UI notification
                // is sent.
                if (omitted == 0){
                    int cnt = jRoot.getInt(COUNT_KEY);
                    // This is compared with the old count before it is replaced, the same as in
                    // updateCount.
                    boolean active = cnt > count; 
                    count = cnt;
                    display = jRoot.getString(DISPLAY_KEY);
                    monetId = jRoot.getInt(MONET_ID_KEY);
                    hash = jRoot.getString(HASH_KEY);
                    String key = jRoot.getString(KEY_KEY);
                    
                    // save request id and data
                    ScriptDB.memSave(REQ_ID_KEY, Integer.toString(reqId));
                    // Data is stored under a server-supplied key, with derived keys; key "abc"
                    // also writes "abc_count" and "abc_alert".
                    ScriptDB.memSave(key, data);
                    ScriptDB.memSave(key+"_count", Integer.toString(count));
                    ScriptDB.memSave(key+"_alert", active ? "1" : "0");
                    
                    PrincipalGroupAdapter.I().OnRequestsChanged(count, active);
                }
            }
        } catch (JSONException e) {
            // If parsing fails, the next update is scheduled with the current interval.
            MoLog.e(LOG_TAG, "Process data error", e);
            registerCallBack(interval);
        }
    }
    
    /**
     * process requests call-back 
     * @param id
     * @param data
     * @return
     */
    public static boolean prcReply(String id, String data){
        // Returns true only for ids issued by update and not yet answered; each id is consumed
        // once.
        boolean found = false;
        synchronized(regIds){
            int cnt = regIds.size();
            for(int i=0;i<cnt;i++){
                if (Util.stringEqual(id, regIds.get(i))){
                    found = true;
                    // The break is needed because removing shifts later elements and cnt is no
                    // longer valid.
                    regIds.remove(i);
                    break;
                }
            }
        }
        if (found){
            // prcData runs outside the lock.
            prcData(data);
        }
        return found;
    }
    /**
     * clear all request list data and registration
     */
    public static final void clear(){
        // Only count and monetId are reset; hash, interval and display keep their values.
        synchronized(regIds){
            regIds.clear();
            count = 0;
            monetId = 0;
        }
        // clear request ID
        ScriptDB.memSave(REQ_ID_KEY, "0");
    }
}
