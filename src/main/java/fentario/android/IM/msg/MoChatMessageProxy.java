/*
 * Keeps one map, shared by the whole process, from message id to chat message so that a status
 * update that arrives by id can reach the message object. Outgoing messages add themselves through
 * regMessage, and updateDeliverStatus applies the status and drops the entry once it is 2.
 */
package fentario.android.IM.msg;

import java.util.HashMap;

import fentario.android.command.CMDWrapper;

public class MoChatMessageProxy
{
	/**
	 * Created on the first registration and set back to null by clearAll; every access goes
	 * through the class lock.
	 */
	private static HashMap<Long, IMoChatMessage> mapIdToMsg = null;
	
	public synchronized static void updateDeliverStatus(long msgId, byte status)
	{
		if(null != mapIdToMsg)
		{
			IMoChatMessage msg = mapIdToMsg.get(msgId);
			if(null != msg)
			{
				msg.setDeliverStatus(status, true);
				// Runs only when the id is found, so statuses for unknown ids change nothing.
				CMDWrapper.updateChat(64);
				
				if(2 == status)
				{
					mapIdToMsg.remove(Long.valueOf(msgId));
				}
			}
		}
	}
	
	public synchronized static void clearAll()
	{
		if(null != mapIdToMsg)
		{
			mapIdToMsg.clear();
		}
		mapIdToMsg = null;
	}
	
	synchronized static void regMessage(long id, IMoChatMessage msg)
	{
		if(null == mapIdToMsg)
		{
			mapIdToMsg = new HashMap<Long, IMoChatMessage>();
		}
		mapIdToMsg.put(id, msg);
	}
}
