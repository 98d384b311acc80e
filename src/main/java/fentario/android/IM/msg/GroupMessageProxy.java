/*
 * Static registry of outgoing group messages keyed by local message id, guarded by a lock on the
 * map. UpdateMsg pushes a status into a registered message and refreshes the chat; unknown ids are
 * ignored. An entry is dropped only on ST_SENT, so a timeout or failure can still be followed by a
 * success.
 */
package fentario.android.IM.msg;

import java.util.HashMap;

import fentario.android.command.CMDWrapper;

public class GroupMessageProxy {
    private static HashMap<Long, IGroupMessage> gMsgMap = new HashMap<Long, IGroupMessage>();
    
    private GroupMessageProxy() {
        
    }
    
    public static void RegMsg(IGroupMessage im) {
    	synchronized (gMsgMap) {
    		gMsgMap.put(im.getMsgId(), im);
		}
    }
    
    public static void UpdateMsg(long msgId, byte st) {
    	synchronized (gMsgMap) {
	    	IGroupMessage gm = gMsgMap.get(msgId);
	    	if (gm != null) {
	    		gm.SetStatus(st);
	    		CMDWrapper.updateChat(64);
	    		if (st == IGroupMessage.ST_SENT) {
	    			gMsgMap.remove(msgId);
	    		}
	    	}
    	}
    }
    
    public static void Clear() {
    	synchronized (gMsgMap) {
    		gMsgMap.clear();
    	}
    }
}
