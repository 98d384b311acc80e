/*
 * Decodes group chat packets and routes each one, by an action byte, to a handler that parses the
 * rest of the payload. processPacket reads a header of message id, action byte and compression
 * flag, inflates the body when flagged, and then calls one handler on a shared BytesReader. Each
 * handler consumes fields in strict wire order, so every read must match the sender's layout or
 * later fields come out wrong. Results go to PrincipalGroupAdapter or to the GroupChat object for
 * the topic. Only the send-message handler sets the return value: the session id of a chat that
 * received a text, nudge or image message.
 */
package fentario.android.agent;

import java.io.IOException;
import java.util.ArrayList;

import fentario.android.IM.ChatSession;
import fentario.android.IM.GroupChat;
import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.GroupChatImgMessage;
import fentario.android.IM.msg.GroupChatTextMessage;
import fentario.android.IM.msg.MessageRetryProxy;
import fentario.android.IM.msg.MoChatImageMessage;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.GroupChatPayload;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.TSLProxy;

public class GroupChatAgent{
	private static final String LOG_TAG = "[GROUP_CHAT]";
	
	 //actions
	public static final byte ACT_CREATE_SESSION = 40;
	public static final byte ACT_GET_ALLSESSIONS = 41;
	public static final byte ACT_INVITE_USERS = 42;
	public static final byte ACT_GET_SESSIONUSERS = 43;
	public static final byte ACT_LEAVE_SESSION = 44;
	public static final byte ACT_ON_SESSIONUSER_UPDATED = 45;
	public static final byte ACT_SEND_GROUPMESSAGE = 46;
	public static final byte ACT_ACK_GROUPMESSAGE = 47;
	public static final byte ACT_ON_MYSELF_INVITED = 48;

	//ACK 消息类别
	public static final byte ACK_TYPE_MSG = 0;         //是一般文本消息
	
	//Text subtag
	public static final byte TXT_TAG_RAWSTRING = 0;
	public static final byte TXT_TAG_TIMESTAMP = 1;
	public static final byte TXT_TAG_TEXT_COLOR = 2;
	public static final byte TXT_TAG_FLAGS = 3;
	
	//IMG subtag
	public static final byte IMG_TAG_RAW_BYTES = 0;
	public static final byte IMG_TAG_TIMESTAMP = 1;
	
	//NUDGE subtag
	public static final byte NUDGE_TAG_NUDGE = 0;
	public static final byte NUDGE_TAG_TIMESTAMP = 1;
	
	//TYPING subtag
	public static final byte TYPING_TAG_ISTYPING = 0;
	public static final byte TYPING_TAG_TIMESTAMP = 1;		
		
	//packet subtag		
	public static final byte MSG_NORMAL_TXT = 0;
    public static final byte MSG_TYPING = 4;
    public static final byte MSG_NUDGE = 5;
    public static final byte MSG_IMAGES_BYTES =2;
		
    private GroupChatAgent() {}
	
	public static final String processPacket(MonetPacket packet){
		String senderNChatSid = null;

		BytesReader brd = null;
		// A packet is accepted only when its msgType equals groupChatSvcId or lies in the
		// inclusive range min_sessionSvcId to max_sessionSvcId; any other packet, or a null
		// packet, returns null without being read.
		if(packet!=null && (packet.msgType== ConfigProxy.groupChatSvcId || (packet.msgType >= ConfigProxy.min_sessionSvcId && packet.msgType <= ConfigProxy.max_sessionSvcId ))){
			if(packet.payload == null){
				MoLog.e(LOG_TAG, "null payload");
			}else {
				try{
					brd = new BytesReader(packet.payload);
					
					java.lang.String msgId = brd.readVarchar();
					int action = brd.readByte();
					
					int gzip = brd.readByte();
					// When the flag is positive, everything after the flag byte, from the reader's
					// position to the end of the payload, is inflated and the old reader is
					// replaced, so handlers always see an uncompressed body.
					if (gzip > 0) {
						int pos = brd.position();
						byte[] clone = Util.ungzip(packet.payload, pos, packet.payload.length - pos);
						brd.close();
						brd = new BytesReader(clone);
					}
					packet.payload=null;
					// Actions 42 (invite users) and 44 (leave session) have no case here, so such
					// packets are read up to the action and then dropped.
					switch(action){
					case ACT_CREATE_SESSION:
						handleCreateSession(msgId, brd);						 
						break;
					case ACT_GET_ALLSESSIONS:
						handleGetAllSessions(msgId, brd);
											
						break;		
					case ACT_GET_SESSIONUSERS:					
						// The packet's msgType is passed on as the session service id, so the
						// adapter knows which service the user list came from.
						handleGetSessionUsers(msgId, packet.msgType, brd);
						break;
					case ACT_ON_SESSIONUSER_UPDATED:						 
						handleOnSessionUserUpdated(brd);
						
						break;
					case ACT_SEND_GROUPMESSAGE:						
						senderNChatSid = handleSendGroupMessage(packet.msgType, msgId, brd);
						break;
						
					case ACT_ACK_GROUPMESSAGE:
						handleAckGroupMessage(msgId, brd);						 
						break;
					case ACT_ON_MYSELF_INVITED:						
						handleOnMyseldInvited(brd, packet.msgType);						
						break;						
				    }	
				} catch(ParseException e){
					MoLog.e(LOG_TAG, "Parse error", e);
				} catch(IOException e) {
					MoLog.e(LOG_TAG, "IOException", e);
				} catch(Throwable e) {
					e.printStackTrace();
				} finally {
					// brd may be the inflated reader at this point; finish runs whether or not
					// parsing succeeded.
					if(brd != null){
						brd.finish();
					}
				}
			}
		}
		
		return senderNChatSid;
	}

	/**
	 * Reads sender id, topic id, message id and content type, then decodes the body for that type.
	 * It returns the chat's session id for text, nudge and image messages, and null for typing
	 * notices, other content types and unknown topics.
	 */
	private static String handleSendGroupMessage(
			int sId,
			String msgId, 
			BytesReader brd) throws ParseException{		
		
				  String sChatId = null;
				 
				  int				senderId= brd.readInt();
				  long          	topicId = brd.readLong();						
					String        	messageId = brd.readVarchar();
					int            	content_type = brd.readByte();
					
					boolean needACK = true;
					boolean needAppend = true;
					long lTime = Util.getCurtime();
					GroupChat thisTopic = PrincipalGroupAdapter.I().getGroupChatBy(topicId);
                    //unknown session: acknowledge and leave it
                    if(thisTopic == null){
                        // Before the session list is synchronized, a message for an unknown topic
                        // is neither acknowledged nor left.
                        if(PrincipalGroupAdapter.gGSessionSynchronized == true){
                            MonetPacket retMp = GroupChatPayload.genACKGroupMessage(topicId, sId, messageId, ACK_TYPE_MSG);    //发送 ACK 包
                            NetworkProxy.i().sendPacket(retMp);        
                            GroupChat.LeaveSession(topicId, sId);
                        }//end if synchronized
                    }else{
					switch(content_type){
						case MSG_NORMAL_TXT:
						{
							// The message starts with empty text and colour 0xff000000 at local
							// receipt time, and the sub-tags below override these.
							GroupChatTextMessage _msg = new GroupChatTextMessage(topicId, sId, senderId, messageId, lTime, "", 0xff000000);							
							// Each sub-tag entry is a tag byte followed by its data. Unknown tags
							// are skipped by reading a short-length block, which keeps the stream
							// aligned. A timestamp skips a short, then reads seconds; 1000L forces
							// long arithmetic, so 3,000,000 seconds becomes 3,000,000,000 ms
							// instead of overflowing int.
							int total = brd.readByte();
							for(int i=0;i<total;i++){
								byte sub_tag = (byte)brd.readByte();
								if (sub_tag == TXT_TAG_RAWSTRING) {
									_msg.setText(brd.readShortString());
								} else if (TXT_TAG_TEXT_COLOR == sub_tag) {
									byte[] _colorData = brd.readShortByte();									
									_msg.setTextColor(Util.toColor(_colorData));
								}else if(TXT_TAG_TIMESTAMP == sub_tag){									
									brd.readShort();
									_msg.setTime(brd.readInt() * 1000L);
								}else{
									brd.readShortByte();	
								}
							}
							thisTopic.addMsg(_msg, ChatSession.CHECK_REDUNDANCY, lTime);							
							//mark this message as read if i am looking at the chat
							if(thisTopic.isActive()) _msg.SetIsRead();

							sChatId = thisTopic.getSId(); 
							break;
						}					
						case MSG_NUDGE: {
							// A nudge always shows a fixed translated text, and its raw string
							// sub-tag is read only to be discarded.
							GroupChatTextMessage _msg = new GroupChatTextMessage(topicId, sId, senderId, messageId, lTime, TSLProxy.trans("PING!!!"), 0xff000000);							
							int total = brd.readByte();
							for(int i=0;i<total;i++){
								byte sub_tag = (byte)brd.readByte();
								if (sub_tag == TXT_TAG_RAWSTRING) {
									brd.readShortByte();
								} else if(TXT_TAG_TIMESTAMP == sub_tag){									
									brd.readShort();
									_msg.setTime(brd.readInt() * 1000L);
								}else{
									brd.readShortByte();	
								}
							}
							thisTopic.addMsg(_msg, ChatSession.CHECK_REDUNDANCY, lTime);							
							//mark this message as read if i am looking at the chat
							if(thisTopic.isActive()) _msg.SetIsRead();

							NoteProxy.showAlertOnly(NoteProxy.NORMAL_NOTE);
							sChatId = thisTopic.getSId();
							break;
						}
						case MSG_IMAGES_BYTES:
						{
							GroupChatImgMessage _msg = new GroupChatImgMessage(topicId, sId, senderId, messageId, lTime, MoChatImageMessage.GetDefWaitingImage());
							int total = brd.readByte();
							for(int i=0;i<total;i++){
								byte sub_tag = (byte)brd.readByte();
								if (sub_tag == IMG_TAG_RAW_BYTES) {
									byte[] data = brd.readShortByte();
									// Image bytes are cached under the message's getMsgId written
									// as a decimal string, then queued for decoding; until then
									// the default waiting image is shown.
									IMCache.gInstance.writeCache(Long.toString(_msg.getMsgId()), data, 0,data.length);
									_msg.SetDataTobeDecoded(data);
								} else if(IMG_TAG_TIMESTAMP == sub_tag){									
									brd.readShort();
									_msg.setTime(brd.readInt() * 1000L);
								}else{
									brd.readShortByte();	
								}
							}							
							thisTopic.addMsg(_msg, ChatSession.CHECK_REDUNDANCY, lTime);							
							//mark this message as read if i am looking at the chat
							if(thisTopic.isActive()) _msg.SetIsRead();
							sChatId = thisTopic.getSId();
							break;
						}

						case MSG_TYPING:
						{
							// Typing notices leave their sub-fields unread and cause no ack and no
							// history change.
							needACK = false;
							needAppend = false;
							break;
						}						
				}			
				//send an ack for the received group message
				if(needACK){
					MonetPacket retMp = GroupChatPayload.genACKGroupMessage(topicId, sId, messageId, ACK_TYPE_MSG);
					NetworkProxy.i().sendPacket(retMp);			
				}
				if(needAppend){
					thisTopic.SetHisDirty();
				}
			}//end if has chat object			
				return sChatId;
	}
	
	/**
	 * Only the message id is kept; the int, long and trailing byte are read just to stay in wire
	 * order.
	 */
	private static void handleAckGroupMessage(String msgId,	BytesReader brd) throws ParseException{		
		brd.readInt();
		brd.readLong();
		String      messageid = brd.readVarchar();
		brd.readByte();		
		
		try {
			// A message id that is not a decimal long skips the TCP response notice, but the id is
			// still removed from the retry proxy.
			TCPHandler.OnResponse(Long.parseLong(messageid));
		} catch (NumberFormatException e) {			 
		}
		MessageRetryProxy.unregMsg(messageid);
	}
	
	/**
	 * The request's msgId is forwarded so the adapter can match this reply to the create request
	 * it sent.
	 */
	private static void handleCreateSession(String msgId,  BytesReader brd) throws ParseException{
	byte 		isOK = (byte)brd.readByte();
							String      	failDesc = brd.readVarchar();						
							brd.readInt();
							long        	topicId = brd.readLong();
							int         	type = brd.readInt();
							PrincipalGroupAdapter.I().OnCreateGroupSession(msgId, isOK, failDesc, topicId, type);
	}
	
	private static void handleGetAllSessions(String msgId, BytesReader brd) throws ParseException{
		
							// The server limits are stored before the callback so that it sees the
							// new values. Then each of the count entries is a long topic id
							// followed by an int type, filling the two arrays in step; a count of
							// zero gives empty arrays.
							int maxSessionCount = brd.readShort();
							int maxMemberCount = brd.readShort();
							int 	toltalsessions = brd.readShort();
							long [] topicId = new long[toltalsessions];
							int [] type = new int[toltalsessions];
							for(int x = 0; x < toltalsessions; x++){
								topicId[x] = brd.readLong();
								type[x] = brd.readInt();
							}
							
							
							PrincipalGroupAdapter.gMaxGroupSessionsCount = maxSessionCount;
							PrincipalGroupAdapter.gMaxGoupMembersCount = maxMemberCount;
							PrincipalGroupAdapter.I().OnGetAllGroupChatSessions(topicId, type);
	}
	
	private static void handleGetSessionUsers(String msgId, int sId,  BytesReader brd) throws ParseException{		
	  	// The leading int is skipped; each peer is parsed by MonetPeer.fromByte, which consumes
	  	// that peer's bytes from the same reader.
	  	brd.readInt();
		long topicId = brd.readLong();
		
		int users = brd.readShort();
		ArrayList<MonetPeer>  peers = new ArrayList<MonetPeer>();	
		for(int i = 0; i < users; i++){
			MonetPeer peer = MonetPeer.fromByte(brd);
			peers.add(peer);
		}
		PrincipalGroupAdapter.I().OnGetSessionUsers(topicId, sId, peers);
	}
	
	/**
	 * Same layout as a user update, but the service id is passed on as well, with the inviter's
	 * id.
	 */
	private static void handleOnMyseldInvited(BytesReader brd, int sId) throws ParseException{
		int  senderId = brd.readInt();
		long  topicId = brd.readLong();
		ArrayList<MonetPeer>  peers = new ArrayList<MonetPeer>();
	  	int users = brd.readShort();
	  	
	  	for(int i = 0; i < users; i++){
	  		MonetPeer p = MonetPeer.fromByte(brd);
	  		peers.add(p);
	  	}

		PrincipalGroupAdapter.I().OnMySelfInvaitedIntoGroup(senderId, topicId, sId, peers);
	}
	
	private static void handleOnSessionUserUpdated(BytesReader brd) throws ParseException{				
		
		  	int  senderId = brd.readInt();
			long  topicId = brd.readLong();
		  	int users = brd.readShort();
		  	ArrayList<MonetPeer>  peers = new ArrayList<MonetPeer>();
		  	
		  	for(int i = 0; i < users; i++){
		  		MonetPeer p = MonetPeer.fromByte(brd);
		  		peers.add(p);
		  	}
		  	
			PrincipalGroupAdapter.I().OnGroupSessionUserUpdated(senderId, topicId, peers );	
	}
}
