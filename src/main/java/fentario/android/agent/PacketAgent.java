/*
 * Routes each incoming packet by its service id (msgType). Web, system and system-information
 * packets are processed by their own agents. Note, file transfer, chat room, IM, private chat,
 * group chat and group-chat session packets go to IMHandler.sendPacket. Mail and unrecognised ids
 * are only logged. The branches are tested in order, so if two configured ids are equal, the
 * earlier branch wins.
 */
package fentario.android.agent;

import fentario.android.config.ConfigProxy;
import fentario.android.debug.DebugUtil;
import fentario.android.framework.IMHandler;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;

public class PacketAgent {

	private static final String LOG_TAG = "[Packet Agent]";
	
	// process packet according to the type(service id)
	public static void procPacket(MonetPacket pkt){
		// A null packet returns at once and skips the memory report at the end.
		if(pkt==null)
			return;

		if(ConfigProxy.webSvcId==pkt.msgType){
			MoLog.d(LOG_TAG, "Received a web service packet");
			BrowserAgent.processPacket(pkt);
		}
		else if(ConfigProxy.noteSvcId==pkt.msgType){ 
			IMHandler.sendPacket(pkt);	
		}	
		else if(ConfigProxy.fileTransferSvcId==pkt.msgType){
			IMHandler.sendPacket(pkt);	
		}		
		else if(ConfigProxy.chatRoomSvcId==pkt.msgType){
			IMHandler.sendPacket(pkt);	
		}		
		else if(ConfigProxy.imSvcId==pkt.msgType){
			MoLog.d(LOG_TAG, "Received an im packet");
			IMHandler.sendPacket(pkt);				
		}
		else if(ConfigProxy.privateChatSvcId==pkt.msgType){
			MoLog.d(LOG_TAG, "Received a private chat packet");
			IMHandler.sendPacket(pkt);				
		}	
		else if(ConfigProxy.systemSvcId==pkt.msgType){ 
			MoLog.d(LOG_TAG, "Received a system service packet");
			SystemAgent.processPacket(pkt);			
		}
		else if(ConfigProxy.sysInforSvcId==pkt.msgType){ 
			MoLog.d(LOG_TAG, "Received a system information packet");
			SysInforAgent.processPacket(pkt);				
		}
		else if(ConfigProxy.isChatroomSvc(pkt.msgType)){
			IMHandler.sendPacket(pkt);
		}
		else if(ConfigProxy.mailSvcId==pkt.msgType){ 
			MoLog.d(LOG_TAG, "Received an email packet");							
		}
		else if(ConfigProxy.groupChatSvcId==pkt.msgType){
			MoLog.d(LOG_TAG, "Received a group chat packet");
			IMHandler.sendPacket(pkt);				
		}
		else if(pkt.msgType>=ConfigProxy.min_sessionSvcId && pkt.msgType<=ConfigProxy.max_sessionSvcId){
			MoLog.d(LOG_TAG, "Received a group chat session packet");
			IMHandler.sendPacket(pkt);				
		}
		else{
			MoLog.d(LOG_TAG, "Unkown packet pattern");
		}

		// Memory is reported after every non-null packet, whichever branch ran.
		DebugUtil.showMemory();
	}
}
