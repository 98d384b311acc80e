/*
 * Runs IM work as Messages keyed by MessageType codes, dispatched in handleMessage: incoming
 * packets, file-transfer chunks, queued tasks, periodic beats, history saves, peer updates and
 * relogin. The static senders post onto the single instance, which i() must create first. The
 * no-argument Handler constructor binds it to the calling thread's looper, so IMThread calls i()
 * inside its prepared loop and every case runs there. Any Throwable is logged and the loop goes on
 * with the next message.
 */
package fentario.android.framework;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.MessageRetryProxy;
import fentario.android.agent.ChatRmAgent;
import fentario.android.agent.FeedsAgent;
import fentario.android.agent.FileTransferAgent;
import fentario.android.agent.GroupChatAgent;
import fentario.android.agent.IMAgent;
import fentario.android.agent.MoChatAgent;
import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.config.ConfigProxy;
import fentario.android.contact.BatchUploadTask;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.transfer.TransferProxy;
import fentario.android.transfer.TransferTask;

public class IMHandler extends Handler {
	private static final String LOG_TAG = "[IM Handler]";

	private static IMHandler ins = null;

	private IMHandler() {
		super();
	}

	public static synchronized IMHandler i() {
		if (ins == null)
			ins = new IMHandler();
		return ins;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {

			case MessageType.RECV_IM_PACKET:
				MonetPacket pkt = (MonetPacket) msg.obj;
				// Checks run in order, so the first matching service id wins and a packet matching
				// none is dropped.
				if (ConfigProxy.chatRoomSvcId == pkt.msgType) {
					ChatRmAgent.processPacket(pkt);
				} else if (ConfigProxy.noteSvcId == pkt.msgType) {
					FeedsAgent.processPacket(pkt);
				} else if (ConfigProxy.fileTransferSvcId == pkt.msgType) {
					FileTransferAgent.processPacket(pkt);
				} else if (ConfigProxy.imSvcId == pkt.msgType) {
					IMAgent.processPacket(pkt);
				} else if (ConfigProxy.privateChatSvcId == pkt.msgType) {
					MoChatAgent.processPacket(pkt);
				} else if(ConfigProxy.isChatroomSvc(pkt.msgType)){
					ChatRmAgent.processPacket(pkt);
				} else if (ConfigProxy.groupChatSvcId == pkt.msgType) {
					GroupChatAgent.processPacket(pkt);
				} else if (pkt.msgType >= ConfigProxy.min_sessionSvcId
						&& pkt.msgType <= ConfigProxy.max_sessionSvcId) {
					// Any id in the inclusive session range also goes to group chat.
					GroupChatAgent.processPacket(pkt);
				}
				break;
				
			case MessageType.FILET_TRANSFER:
				int tp = msg.arg1;
				int msgId = msg.arg2;
				BytesReader brd = (BytesReader) msg.obj;
				TransferProxy.i().processPacket(tp, msgId, brd);
				// The reader is closed once the transfer proxy returns.
				brd.close();
				break;
				
			case MessageType.START_TRANSFER_TASK:
				TransferTask tk = (TransferTask) msg.obj;
				tk.start();
				break;
		
			case MessageType.RUN_TASK:
				if (msg.obj instanceof BaseTask) {
					BaseTask task = (BaseTask) msg.obj;

					// The message stops referencing the task before it runs, and clear() follows
					// perform() on this same thread.
					msg.obj = null;
					task.perform();
					task.clear();
				}
				break;

			case MessageType.UPLOAD_CONTACT_BEAT:
				BatchUploadTask.check();
				break;

			case MessageType.MOCHAT_RETRY_BEAT:
				MessageRetryProxy.checkQueue();
				break;

			case MessageType.SAVE_CHAT_HIS:
				PrincipalGroupAdapter.SaveDirtyChatHistory();
				// Drops queued save messages. With arg1 0 the retry queue is saved too, and a
				// runnable re-sends an arg1-0 message after 60000 ms, so saving repeats every
				// minute. A non-zero arg1 saves history once without rescheduling.
				removeMessages(MessageType.SAVE_CHAT_HIS);
				if(msg.arg1==0){
					MessageRetryProxy.save();
					postDelayed(new Runnable() {
						@Override
						public void run() {
							sendEmptyMessage(MessageType.SAVE_CHAT_HIS);
						}
					}, 60000);
				}
				break;

			case MessageType.LOAD_CHAT_CACHE:
				PrincipalGroupAdapter.LoadFromCache();
				break;

			case MessageType.UPDATE_MONET_PEERS:
				// A single peer and a whole map share this code, and obj's runtime type picks the
				// call.
				if (msg.obj instanceof MonetPeer) {
					PrincipalGroupAdapter.I().AddOrUpdateContact(
							(MonetPeer) msg.obj);
				} else if (msg.obj instanceof HashMap) {					
					PrincipalGroupAdapter.I().OnFetchMyFriends(
							(HashMap<Integer, MonetPeer>) msg.obj);
				}
				break;
				
			case MessageType.DO_RELOGIN:
				CMDWrapper.logout(4097);
				// Logout and login are one second apart.
				Thread.sleep(1000);
				CMDWrapper.login(32768);
				break;

			}
			
			// Each handled message is followed by a 100 ms sleep, pacing this thread.
			Thread.sleep(100);
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "Error in IM handler loop", e);
		}
	}

	public static final void sendPacket(MonetPacket pkt) {
		// Uses ins directly, so i() must have run first or this throws NullPointerException.
		Message msg = ins.obtainMessage(MessageType.RECV_IM_PACKET);
		msg.obj = pkt;
		msg.sendToTarget();
	}

	public static final void AddOrUpdateMonetPeer(MonetPeer p) {
		Message msg = ins.obtainMessage(MessageType.UPDATE_MONET_PEERS);
		msg.obj = p;
		msg.sendToTarget();
	}

	public static final void OnFetchMyFriends(HashMap<Integer, MonetPeer> peers) {
		Message msg = ins.obtainMessage(MessageType.UPDATE_MONET_PEERS);
		msg.obj = peers;
		msg.sendToTarget();
	}
}
