/*
 * Keeps a process-wide queue of outgoing items still awaiting acknowledgment, retries them on a
 * timer, and persists them per user. regRetryMsg enqueues an item and, when the queue was empty,
 * starts a 3 s handler tick (message 49); each tick runs checkQueue, which re-arms itself only
 * while the queue is non-empty. unregMsg removes an acknowledged item and tells the matching proxy
 * it was sent. A dirty flag lets save skip unchanged queues, and load re-registers saved items
 * once and then deletes the file.
 */
package fentario.android.IM.msg;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.IMHandler;
import fentario.android.log.MoLog;
import fentario.android.net.TCPHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MessageRetryProxy {
    public static final boolean DEBUG = false;
    public static final short TIMEOUT_MILLISECS = 10 * 1000; // 10s
    public static final short RETRY_INTERVALS = 3000; // 3s
    /**
     * Time of the last pass that resent anything. A new resend pass needs at least sendInterval
     * since then.
     */
    private static long lastTry = Util.getCurtime();
    private static int sendInterval = 30 * 1000; // 30s
    
    /**
     * The list keeps registration order for resending and saving, and the map finds items by
     * getMessageString. Both change only while holding the listMsg lock.
     */
    private static LinkedList<IResend> listMsg = new LinkedList<IResend>();
    private static HashMap<String, IResend> mapMsg = new HashMap<String, IResend>();

    /**
     * Set by any queue change or by reset, and cleared by save.
     */
    private static boolean gIsDirty = false;
    
    /**
     * The name includes the current user, so each account keeps its own saved queue.
     */
    private static final String getFileName() {
        return String.format("mochat_%s.try", ConfigProxy.getUser());
    }
    
    public static final void regRetryMsg(IResend msg) {
        synchronized (listMsg) {
            // Only the empty-to-non-empty transition arms the timer. While items remain,
            // checkQueue keeps re-arming it, so arming here on every add would stack extra ticks.
            final boolean isFirst = (0 == listMsg.size());
            listMsg.add(msg);
            // A second item with the same key replaces the map entry, but both copies stay in the
            // list.
            mapMsg.put(msg.getMessageString(), msg);
            
            gIsDirty = true;
            
            if (isFirst) {
                IMHandler.i().sendEmptyMessageDelayed(49, RETRY_INTERVALS);
            }
        }
    }
    
    /**
     * Linear scan by key that takes no lock itself, so callers must hold listMsg.
     */
    private static final IResend findMessageById(String fileId) {
    	Iterator<IResend> it = listMsg.iterator();
    	while (it.hasNext()) {
    		IResend im = it.next();
    		if (Util.stringEqual(fileId, im.getMessageString())) {
    			return im;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Unknown ids change nothing. The success notification runs after the lock is released, so the
     * other proxies and the UI refresh never run while listMsg is held. For the two message kinds
     * handled, the id must be a decimal long that matches the local message id.
     */
    public static final void unregMsg(String messageId) {
    	IResend ir = null;
    	synchronized (listMsg) {
    		ir = mapMsg.get(messageId);
    		if (ir != null) {
                mapMsg.remove(messageId);
                listMsg.remove(ir);
        
                gIsDirty = true;
    		}
    	}
    	
    	if (ir != null) {
        	if (ir instanceof IMoChatMessage) {
        		MoChatMessageProxy.updateDeliverStatus(Long.parseLong(messageId), 
        				IMoChatMessage.OUTGOING_SENT);
        	} else if (ir instanceof IGroupMessage) {
        		GroupMessageProxy.UpdateMsg(Long.parseLong(messageId), IGroupMessage.ST_SENT);
        	}
    	}
    }
    
    /**
     * Forces the next save to rewrite the file even if the queue has not changed.
     */
    public static final void reset() {
        gIsDirty = true;
    }

    /**
     * Runs on each handler tick. An item is resent only when its own 10 s window has passed and,
     * in addition, 30 s have elapsed since lastTry while TCP is online. For example, with lastTry
     * at 0, ticks before 30 s only mark timeouts; a tick at 31 s resends every item idle for over
     * 10 s and sets lastTry to 31 s.
     */
    public static final void checkQueue() {
        try {
            boolean toSend = false;
            
            if (sendInterval <= Util.getCurtime()-lastTry && 
            		TCPHandler.isOnline()) {
                toSend = true;
            }
    
            long diff = Util.getCurtime() - lastTry;
    
            synchronized (listMsg) {
                if(listMsg.size() > 0) {
                    int count = 0;
                    boolean retried = false;
                    boolean isTimeout = false;
                    Iterator<IResend> it = listMsg.iterator();
                    while(it.hasNext()) {
                        IResend m = it.next();
                        try {
                        // A timed-out private message is shown as sending when this pass will
                        // resend it, and as timed out otherwise. The session is not marked dirty
                        // here; a single chat refresh follows the loop.
                        if (m.isTimeout()) {
                        	if (m instanceof IMoChatMessage) {
                        		final IMoChatMessage imcm = (IMoChatMessage)m;
                        		imcm.setDeliverStatus(toSend ? 
                        				IMoChatMessage.OUTGOING_SENDING : 
                        				IMoChatMessage.OUTGOING_TIMEOUT, false);
                        		isTimeout = true;
                        	}
                        }
                        
                        if (m.needResend() && toSend) {
                            count++;
                            retried = true;
                            m.resend();
                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
    
                    //update last try.
                    if (toSend && retried) {
                        lastTry = Util.getCurtime();
                    }
                    // Removing pending ticks first keeps at most one queued. Nothing is re-armed
                    // when the queue is empty, which ends the chain until the next regRetryMsg.
                    IMHandler.i().removeMessages(49);
                    IMHandler.i().sendEmptyMessageDelayed(49, RETRY_INTERVALS);
                    if (isTimeout) {
                    	CMDWrapper.updateChat(64);
                    }
    
                    if (0 < count) {
                    	MoLog.i("[Retry Proxy]", "Resend " + count + " messages.");
                    }
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }
    
    /**
     * Requires StaticReg.appCtx to be set, because load opens the file through it.
     */
    public static final void init() {
        load();
    }

    /**
     * The dirty check and the snapshot happen under the lock, but the file write happens outside
     * it. Each item writes its own JSON object through appendToJSON, and MODE_PRIVATE replaces any
     * previous file content.
     */
    public static final void save() {
        synchronized (listMsg) {
            if (!gIsDirty) {
                return;
            }
        }
        
        final String fileName = getFileName();
        FileOutputStream fos = null;
        try {
            final JSONStringer root = new JSONStringer();
            root.array();
            synchronized (listMsg) {
                // Cleared whether or not the write succeeds, so a failed write is not attempted
                // again until the queue changes.
                gIsDirty = false;
                final Iterator<IResend> iter = listMsg.iterator();
                while (iter.hasNext()) {
                    iter.next().appendToJSON(root);
                }
            }
            root.endArray();
            
            fos = StaticReg.appCtx.openFileOutput(fileName, Context.MODE_PRIVATE);
            String resp = root.toString();
            byte[] bResp = resp.getBytes("UTF-8");
            fos.write(bResp);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable t) {
                }
            }
        }
    }
    
    /**
     * A missing file is silently ignored. The file is deleted only after every entry has been
     * parsed and registered, so a partly unreadable file stays for the next start. Each loaded
     * entry goes through regRetryMsg, which marks the queue dirty and arms the timer.
     */
    private static final void load() {
        final String fileName = getFileName();
        InputStream is = null;
        boolean isReadDone = false;
        try {
            is = StaticReg.appCtx.openFileInput(fileName);
            int byteLen = is.available();
            byte[] bRet = new byte[byteLen];
            is.read(bRet, 0, byteLen);
            final String resp = new String(bRet, "UTF-8");
            is.close();
            is = null;

            // Parse JSON string
            final JSONArray root = new JSONArray(resp);
            final int length = root.length();
            for (int i=0; i<length; i++) {
                final JSONObject obj = root.getJSONObject(i);
                regRetryMsg(ReadReport.parseJSON(obj));
            }
            isReadDone = true;
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
        
        if (isReadDone) {
            StaticReg.appCtx.deleteFile(fileName);
        }
    }
}
