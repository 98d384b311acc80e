/*
 * Decodes private-chat service packets from the network and turns them into chat session updates,
 * contact list changes, delivery status reports and on-screen notes. processPacket reads a short
 * header (message id, packet type, compression flag), replaces its reader with one over the
 * ungzipped body when the flag is set, then dispatches on packet type to a private static handler.
 * Every handler keeps reading from that same BytesReader, so the order of reads must match the
 * byte layout the server writes. Message handlers look up or create a PrivateChat through the
 * PrincipalGroupAdapter singleton, build message objects, add them to the session, mark history
 * dirty and report delivery status; several also send an acknowledgment packet through
 * NetworkProxy. State is kept in those singletons and in IMCache, MessageRetryProxy and
 * ConfigProxy, not in this class.
 */
package fentario.android.agent;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.IM.ChatSession;
import fentario.android.IM.PrivateChat;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.LinkItemPrincipal;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.AImageMessage;
import fentario.android.IM.msg.MessageRetryProxy;
import fentario.android.IM.msg.MoChatImageMessage;
import fentario.android.IM.msg.MoChatMessageProxy;
import fentario.android.IM.msg.MoChatNotificationMsg;
import fentario.android.IM.msg.MoChatStickerMsg;
import fentario.android.IM.msg.MoChatTextMessage;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ITLVParser;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.framework.IMHandler;
import fentario.android.local.dialog.MoProgress;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.TSLProxy;

public class MoChatAgent {

	/**
	 * Tag values for the tagged fields inside text and image bodies; parseNewTextMessage and
	 * parseNewImageMessage compare each tag they read against these.
	 */
	public static final byte MAIN_DATA = 0;
	public static final byte TIME_STAMP = 1;
	public static final byte TEXT_COLOR = 2;

	/**
	 * Tag for a one-byte bit set: bit 0x1 marks system text, and bits 0x10, 0x8 and 0x4 add 4, 2
	 * and 0x80 to the caller's add mode.
	 */
	public static final byte TEXT_AUXILIARY_FLAG = 3;
	/**
	 * Mode value for an image in the handleSendMessage switch; it has the same value as
	 * TEXT_COLOR, but the two are compared against different bytes.
	 */
	public static final int IMAGE_BYTES = 2;

	private static final int flag = 0x1;

	private static final String LOG_TAG = "[MoChat Agent]";
	public static final int USE_UPDATE_FIREND = 1;

	/**
	 * Mode byte values for the handleSendMessage switch; any other mode takes the default branch,
	 * which skips a block prefixed by a short length.
	 */
	public static final int NORMAL_TEXT = 0;
	public static final int USER_INFOR = 3;
	public static final int TYPING_STATUS = 4;
	public static final int NUDGE = 5;
	public static final int STATUS_REPORT = 6;
	public static final int NOTIFICATION = 7;

	public static final void processPacket(MonetPacket pkt) {

		if (null != pkt) {

			BytesReader brd = null;
			// Only packets whose msgType equals ConfigProxy.privateChatSvcId are decoded; null
			// packets and other services are ignored without logging.
			if (pkt.msgType == ConfigProxy.privateChatSvcId) {

				if (pkt.payload == null) {
					MoLog.e(LOG_TAG, "null payload");
				} else {
					try {
						brd = new BytesReader(pkt.payload);

						// Header layout: a varchar message id, one packet type byte and one
						// compression flag byte, followed by the body.
						String msgid = brd.readVarchar();
						byte packetType = (byte) brd.readByte();

						int zipped = brd.readByte();
						// When the flag is positive, everything from the current position to the
						// end is gunzipped and a new reader replaces the old one, so handlers see
						// only decompressed body bytes. For example, with a 100-byte payload and
						// the header ending at 12, bytes 12 to 99 (88 bytes) are ungzipped.
						if (zipped > 0) {

							int start = brd.position();
							byte[] ubb = Util.ungzip(pkt.payload, start, pkt.payload.length - start);
							brd.close();
							brd = new BytesReader(ubb);
						}

						// From here on the body is read only through brd, and the packet no longer
						// holds its payload.
						pkt.payload = null;
						// Packet types not listed fall through the default branch, but the reader
						// is still closed and then finished.
						switch (packetType) {
						case PrivateChatPayload.SEND_MESSAGE:
							handleSendMessage(msgid, brd, false);
							break;
						case PrivateChatPayload.ACK_MESSAGE:
							handleACKMessage(msgid, brd);
							break;
						case PrivateChatPayload.UPDATE_FRIENDS:
							handleUpdateFriend(msgid, brd);
							break;
						case PrivateChatPayload.REMOVE_FRIENDS:
							handleRemoveFriend(brd);
							break;
						case PrivateChatPayload.UPDATE_MYSELF:
							handleUpdateMyself(brd);
							break;
						case PrivateChatPayload.FRIEND_STATUS_CHANGED:
							handelFriendOnline(brd);
							break;
						case PrivateChatPayload.ADD_FRIEND_BY_PIN:
							handleAddFriendByPin(brd);
							break;
						case PrivateChatPayload.GET_LINK_ITEMS:
							handleGetLinkItems(brd);
							break;
						case PrivateChatPayload.SEND_MESSAGE_EX:
							handleSendMessageEx(brd);
							break;
						case PrivateChatPayload.UPDATE_MESSAGE_STATUS:
							handleUpdateMessageStatus(brd);
							break;
						// Offline messages use the SEND_MESSAGE handler; the true flag makes it
						// read an extra timestamp in seconds before the mode data.
						case PrivateChatPayload.ON_OFFLINE_MSG:
							handleSendMessage(msgid, brd, true);
							break;
						case PrivateChatPayload.GET_ALL_CHAT_SESSIONS:
							handleGetAllChatSessions(brd);
							break;
						case PrivateChatPayload.GET_CHAT_HISTORY:
							handleGetChatHistory(brd);
							break;
						case PrivateChatPayload.GET_PICTURE:
							handelGetPicture(brd);
							break;
						case PrivateChatPayload.GET_TAB_MENU:
							handleGetTabMenu(brd);
							break;
						default:
							break;
						}
						brd.close();

					} catch (ParseException e) {
						MoLog.e(LOG_TAG, "Parse error", e);
					} catch (IOException e) {
						MoLog.e(LOG_TAG, "IOException", e);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (brd != null) {
							brd.finish();
						}
					}
				}
			}
		}
	}

	/**
	 * Body layout: sender id (int), an int that is read and discarded, a varchar message id, a
	 * mode byte, then mode-specific data. An ACK with status 0 is sent at the end unless the mode
	 * is typing or the code returns early.
	 */
	private static final void handleSendMessageEx(BytesReader brd) throws ParseException {

		boolean sendAck = true;
		int senderId = brd.readInt();

		PrincipalGroupAdapter adpt = PrincipalGroupAdapter.I();
		PrivateChat pvtChat = adpt.getPvtChatById(senderId);
		MonetPeer mnPeer = adpt.GetMonetPeer(senderId);

		brd.readInt();
		String msgId = brd.readVarchar();
		byte mode = (byte) brd.readByte();

		// With no existing session, a typing notice or an unknown sender is dropped without an
		// ACK; otherwise a session is created between the sender and the local account.
		if (pvtChat == null) {

			if ((mode == (byte) 4) ||
			// stranger is typing, or mnPeer not known?
					(mnPeer == null)) {
				return;
			}

			MonetPeer me = adpt.GetMine();
			pvtChat = adpt.newPrivateChatSession(mnPeer, me);
		}
		// If the adapter has no record of the sender but a session exists, the session's recipient
		// peer is used as the sender.
		if (mnPeer == null)
			mnPeer = pvtChat.GetRecipientPeer();

		switch (mode) {
		case (byte) 0:
			prcNewTextMessage(msgId, brd, mnPeer, pvtChat);
			break;
		case (byte) 2:
			prcNewImageMessage(msgId, brd, mnPeer, pvtChat);
			break;
		// Typing records: tag 0 carries a short followed by a status byte that goes to
		// updateTyping, and any other tag is skipped by reading a short and an int. Typing notices
		// are never acknowledged.
		case (byte) 4:
			// Typing status
			sendAck = false;
			byte cnt = (byte) brd.readByte();
			for (int i = 0; i < cnt; i++) {
				int tag = brd.readByte();
				if (tag == 0) {
					brd.readShort();
					int typing = brd.readByte();
					pvtChat.updateTyping((byte) typing);
				} else {
					brd.readShort();
					brd.readInt();
				}
			}
			break;
		// Nudge records: tag 0 carries a short and a sender byte, and any value other than 1
		// returns at once with no message and no ACK. Tag 1 gives a time in seconds that is scaled
		// to milliseconds (120 becomes 120000); without it the current time is used.
		case (byte) 5:
			// Nudge
			byte nudgeCnt = (byte) brd.readByte();
			long time = Util.getCurtime();
			for (int i = 0; i < nudgeCnt; i++) {
				byte tag = (byte) brd.readByte();
				if (tag == 0) {
					brd.readShort();
					int s = brd.readByte();
					// skip other protocol
					if (s != 1) {
						return;
					}
				} else if (tag == 1) {
					brd.readShort();
					time = brd.readInt();
					time *= 1000;
				} else {
					brd.readShort();
					brd.readInt();
				}
			}

			// The nudge is shown as a fixed translated "PING!!!" text with its own color value and
			// is added with a redundancy check. Status 4 is reported only when the chat is active,
			// then an alert is shown.
			MoChatTextMessage msg = new MoChatTextMessage(mnPeer, null, TSLProxy.trans("PING!!!"), time, 0xFFFF0000);
			msg.setServerId(msgId);
			pvtChat.addMsg(msg, ChatSession.CHECK_REDUNDANCY, Util.getCurtime());
			if (pvtChat.isActive()) {
				msg.reportDeliverStatus((byte) 4);
			}

			NoteProxy.showAlertOnly(NoteProxy.NORMAL_NOTE);
			pvtChat.SetHisDirty();
			break;
		// Notification records: tag 0 holds a byte block with a short length, parsed on its own
		// reader by parseNotificationMsg. A failure there is logged only in debug mode and leaves
		// notification null, so nothing is added. Tag 1 is a time in seconds.
		case (byte) 7:
			// Notification
			AChatMessage notification = null;
			long t = 0;
			byte ncnt = (byte) brd.readByte();
			for (int j = 0; j < ncnt; j++) {
				int tag = brd.readByte();
				if (tag == 0) {
					BytesReader readerForUncompressedContent = null;
					try {
						byte[] contentBytes = brd.readShortByte();
						readerForUncompressedContent = new BytesReader(contentBytes);
						notification = parseNotificationMsg(msgId, readerForUncompressedContent, mnPeer, adpt.GetMine(),
								pvtChat.isActive());
					} catch (Exception ex) {
						if (OptionFlag.IsDebugEnabled())
							MoLog.e(LOG_TAG, "PNI", ex);
					} finally {
						if (readerForUncompressedContent != null) {
							readerForUncompressedContent.finish();
						}
					}
				} else if (tag == 1) {
					brd.readShort();
					t = brd.readInt();
					t *= 1000;
				} else {
					brd.readShort();
					brd.readInt();
				}
			}

			// A missing or zero timestamp falls back to the current time.
			if (t == 0) {
				t = Util.getCurtime();
			}

			if (notification != null) {
				notification.setTime(t);
				// The add mode is 0 for incoming and 6 for outgoing, ORed with 0x10, so an
				// outgoing notification is added with mode 0x16.
				pvtChat.addMsg(notification, (notification.isIncoming() ? 0 : 6) | 0x10, Util.getCurtime());
				pvtChat.SetHisDirty();
			}
			break;
		default:
			break;
		}

		if (sendAck) {
			MonetPacket pkt = PrivateChatPayload.genACKMessage(msgId, senderId, (byte) 0);
			NetworkProxy.i().sendPacket(pkt);
		}
	}

	/**
	 * Adds a pushed text from senderId to that peer's session, creating the session if there is
	 * none, and passes add mode 150. Unlike the packet handlers it sends no ACK and does not mark
	 * history dirty.
	 */
	public static final void HandlePushedMsg(int senderId, String msg) {

		PrincipalGroupAdapter adpt = PrincipalGroupAdapter.I();
		PrivateChat pvtChat = adpt.getPvtChatById(senderId);
		MonetPeer mnPeer = adpt.GetMonetPeer(senderId);

		if (pvtChat == null) {
			MonetPeer me = adpt.GetMine();
			pvtChat = adpt.newPrivateChatSession(mnPeer, me);
		}

		int[] mode = new int[1];
		mode[0] = 150;
		MoChatTextMessage textMsg = new MoChatTextMessage(mnPeer, null, msg, true);
		pvtChat.addMsg(textMsg, mode[0], Util.getCurtime());
	}

	/**
	 * Reads a peer id, a discarded int, a varchar id and a status byte. The id is parsed as a long
	 * for the delivery store and stays 0 if it is not numeric. The retry entry is removed for
	 * every status, but only statuses 1 and 2 update the delivery status and send back an ACK with
	 * the same status.
	 */
	private static final void handleUpdateMessageStatus(BytesReader brd) throws ParseException {
		int peerId = brd.readInt();
		brd.readInt();
		String msgId = brd.readVarchar();
		long intMsgId = 0;

		try {
			intMsgId = Long.parseLong(msgId);
		} catch (Throwable throwable) {
		}

		byte status = (byte) brd.readByte();

		MessageRetryProxy.unregMsg(msgId);
		switch (status) {
		case (byte) 1:
			MoChatMessageProxy.updateDeliverStatus(intMsgId, (byte) 1);
			MonetPacket pkt = PrivateChatPayload.genACKMessage(msgId, peerId, (byte) 1);
			NetworkProxy.i().sendPacket(pkt);
			break;
		case (byte) 2:
			MoChatMessageProxy.updateDeliverStatus(intMsgId, (byte) 2);
			MonetPacket pkt2 = PrivateChatPayload.genACKMessage(msgId, peerId, (byte) 2);
			NetworkProxy.i().sendPacket(pkt2);
			break;
		}
	}

	/**
	 * Reads two discarded ints, the acknowledged id and a mode byte. Mode 2 removes the retry for
	 * the outer packet's own id. Any other mode passes the numeric acknowledged id to TCPHandler
	 * (skipped if it is not numeric) and removes the retry for that id.
	 */
	private static final void handleACKMessage(String msgStrId, BytesReader brd) throws ParseException {

		brd.readInt();
		brd.readInt();
		String ackForMsgStrId = brd.readVarchar();
		byte ackMode = (byte) brd.readByte();
		if (ackMode == 2) {
			MessageRetryProxy.unregMsg(msgStrId);
		} else {
			try {
				long pktId = Long.parseLong(ackForMsgStrId);
				TCPHandler.OnResponse(pktId);
			} catch (NumberFormatException e) {
				// Just ignore
			}
			MessageRetryProxy.unregMsg(ackForMsgStrId);
		}

	}

	/**
	 * Util.ReadTabMenu fills the list from the reader, then the whole list is handed to the
	 * adapter in one call.
	 */
	private static final void handleGetTabMenu(BytesReader brd) throws ParseException {
		ArrayList<MoMenuItem> tabs = new ArrayList<MoMenuItem>();

		Util.ReadTabMenu(brd, tabs);
		PrincipalGroupAdapter.I().UpdateTabMenu(tabs);
	}

	/**
	 * Reads a byte count followed by that many int ids. If parsing fails, the stack trace is
	 * printed and RemoveContact is never called.
	 */
	private static final void handleRemoveFriend(BytesReader brd) {
		try {
			int count = brd.readByte();
			int[] removedFriends = new int[count];
			for (int i = 0; i < count; i++) {
				int oneId = brd.readInt();
				removedFriends[i] = oneId;
			}

			PrincipalGroupAdapter.I().RemoveContact(removedFriends);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads an int count followed by serialized peers. When the packet's id matches the id the
	 * adapter recorded for fetching the friend list, peers are collected into a map keyed by id
	 * and delivered in one OnFetchMyFriends call; otherwise each peer is added or updated on its
	 * own. In the map, a duplicate id keeps the last peer.
	 */
	private static final void handleUpdateFriend(String msgId, BytesReader brd) {
		try {
			
			// The flag is set before parsing starts, so it stays set even if parsing then fails.
			ConfigProxy.returnIMResult = true;
			
			int count = brd.readInt();
			HashMap<Integer, MonetPeer> friends = new HashMap<Integer, MonetPeer>();

			boolean addToManager = msgId.equalsIgnoreCase(PrincipalGroupAdapter.I().GetMsgIdToFetchFriendList());

			for (int i = 0; i < count; i++) {
				MonetPeer peer = MonetPeer.fromByte(brd);

				if (addToManager) {
					friends.put(peer.getIntId(), peer);
				} else {
					IMHandler.AddOrUpdateMonetPeer(peer);
				}
			}

			if (addToManager) {
				IMHandler.OnFetchMyFriends(friends);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the decoded peer into the adapter's own-account record and sets the account name from
	 * its display value.
	 */
	private static final void handleUpdateMyself(BytesReader brd) {
		try {
			MonetPeer me = MonetPeer.fromByte(brd);
			PrincipalGroupAdapter.I().GetMine().update(me);
			IMAccountAdapter.i().mine.setAccName(me.getDisplay());

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Body layout: peer id, a discarded int, a mode byte, then (only for offline messages) a time
	 * in seconds, then mode data. A session is created only when the peer is known. Text, image
	 * and nudge modes do nothing without a session. No ACK is sent here; shown messages report
	 * status 4 if the chat is active and 3 otherwise.
	 */
	private static final void handleSendMessage(String msgId, BytesReader brd, boolean isOfflineMessage) {
		PrincipalGroupAdapter adpt = PrincipalGroupAdapter.I();

		try {
			int peerId = brd.readInt();

			PrivateChat pvtChat = adpt.getPvtChatById(peerId);
			MonetPeer mnPeer = adpt.GetMonetPeer(peerId);
			if (pvtChat == null) {
				if (mnPeer != null) {
					MonetPeer mine = adpt.GetMine();
					pvtChat = adpt.newPrivateChatSession(mnPeer, mine);
				}
			}
			if (mnPeer == null && pvtChat != null)
				mnPeer = pvtChat.GetRecipientPeer();

			brd.readInt();
			int mode = brd.readByte();
			// Live messages are stamped with the receive time. Offline messages use the sender
			// time in milliseconds (3600 becomes 3600000), which is also passed to addMsg as its
			// time argument.
			long ct = Util.getCurtime();
			long msgTime = ct;
			if (isOfflineMessage) {
				msgTime = (long) brd.readInt();
				msgTime *= 1000;
			}
			switch (mode) {
			case NORMAL_TEXT:

				if (pvtChat != null) {
					String infor = brd.readShortString();
					MoChatTextMessage textMsg = new MoChatTextMessage(mnPeer, null, infor, msgTime);
					textMsg.setServerId(msgId);
					if (isOfflineMessage) {
						pvtChat.addMsg(textMsg, ChatSession.CHECK_REDUNDANCY, msgTime);
					} else {
						pvtChat.addMsg(textMsg, ChatSession.CHECK_REDUNDANCY, ct);
					}

					if (pvtChat.isActive()) {
						textMsg.reportDeliverStatus((byte) 4);
					} else {
						textMsg.reportDeliverStatus((byte) 3);
					}
					pvtChat.SetHisDirty();
				}
				break;
			case IMAGE_BYTES:
				if (pvtChat != null) {

					// The raw bytes are cached under the message's local id and queued for
					// decoding; the default waiting image is shown until they are decoded.
					byte[] tmpBuf = brd.readShortByte();

					Bitmap defImage = MoChatImageMessage.GetDefWaitingImage();
					MoChatImageMessage imgMsg = new MoChatImageMessage(mnPeer, null, defImage, null, msgTime);
					imgMsg.setServerId(msgId);
					if (isOfflineMessage) {
						pvtChat.addMsg(imgMsg, ChatSession.CHECK_REDUNDANCY, msgTime);
					} else {
						pvtChat.addMsg(imgMsg, ChatSession.CHECK_REDUNDANCY, ct);
					}

					if (pvtChat.isActive()) {
						imgMsg.reportDeliverStatus((byte) 4);
					} else {
						imgMsg.reportDeliverStatus((byte) 3);
					}

					IMCache.gInstance.writeCache(Long.toString(imgMsg.getMsgId()), tmpBuf, 0, tmpBuf.length);
					imgMsg.SetDataTobeDecoded(tmpBuf);
					pvtChat.SetHisDirty();
				}
				break;
			case TYPING_STATUS:
				//Typing status
				brd.readShort();
				int typeing = brd.readByte();
				pvtChat.updateTyping((byte) typeing);
				break;
			case NUDGE:
				// Nudge shake
				if (pvtChat != null) {
					
					brd.readShort();
					// Only sender value 1 produces a nudge message and an alert; for any other
					// value the bytes are read and nothing else happens.
					int nudgeSender = brd.readByte();
					if (nudgeSender != 1) {
						break;
					}
					MoChatTextMessage nudgeMsg = new MoChatTextMessage(mnPeer, null, TSLProxy.trans("PING!!!"), msgTime, 0xFFFF0000);
					nudgeMsg.setServerId(msgId);
					if (isOfflineMessage) {
						pvtChat.addMsg(nudgeMsg, ChatSession.CHECK_REDUNDANCY, msgTime);
					} else {
						pvtChat.addMsg(nudgeMsg, ChatSession.CHECK_REDUNDANCY, ct);
					}

					if (pvtChat.isActive()) {
						nudgeMsg.reportDeliverStatus((byte) 4);
					} else {
						nudgeMsg.reportDeliverStatus((byte) 3);
					}
					pvtChat.SetHisDirty();
					NoteProxy.showAlertOnly(NoteProxy.NORMAL_NOTE);
				}
				break;
			// The string id is parsed as a long for the delivery store and stays 0 if it is not
			// numeric.
			case STATUS_REPORT:
				brd.readShort();
				long intMsgId = 0;
				try {
					intMsgId = Long.parseLong(msgId);
				} catch (Exception t) {
				}
				int status = brd.readByte();
				processStatusReport(msgId, intMsgId, (byte) status, peerId);
				break;
			// Reads a parameter string and extracts the nickname, username and numeric id with
			// Util.getValueForParam. A non-numeric id throws, the outer catch handles it, and the
			// peer is not added. Presence is set to 1.
			case USER_INFOR:
				String tmp = brd.readShortString();
				MonetPeer friend = new MonetPeer();
				friend.setNick(Util.getValueForParam(tmp, "friendNickname"));
				friend.setAccName(Util.getValueForParam(tmp, "friendUsername"));

				friend.setAccId(Integer.parseInt(Util.getValueForParam(tmp, "friendId")));
				friend.setPresence((byte) 1);

				IMHandler.AddOrUpdateMonetPeer(friend);
				break;
			default:
				int length = brd.readShort();
				brd.skip(length);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status 1 updates delivery to 1 and reports 4 back; status 2 updates delivery to 2 and
	 * reports 6. Statuses 1, 2, 3 and 5 all remove the retry entry, and any other status does
	 * nothing.
	 */
	private final static void processStatusReport(String msgStrId, long intMsgId, byte status, int peerId) {
		switch (status) {
		case 1:
			MessageRetryProxy.unregMsg(msgStrId);
			MoChatMessageProxy.updateDeliverStatus(intMsgId, (byte) 1);
			MonetPacket pkt = PrivateChatPayload.genReportStatus(msgStrId, peerId, (byte) 4);
			NetworkProxy.i().sendPacket(pkt);
			break;
		case 2:
			MessageRetryProxy.unregMsg(msgStrId);
			MoChatMessageProxy.updateDeliverStatus(intMsgId, (byte) 2);
			MonetPacket pktRead = PrivateChatPayload.genReportStatus(msgStrId, peerId, (byte) 6);
			NetworkProxy.i().sendPacket(pktRead);
			break;
		case 3:
			MessageRetryProxy.unregMsg(msgStrId);
			break;
		case 5:
			MessageRetryProxy.unregMsg(msgStrId);
			break;
		}
	}

	/**
	 * Decodes one peer and adds or updates it; any exception is logged.
	 */
	private static final void handleChangeStatus(BytesReader brd) {
		try {
			MonetPeer mnPeer = MonetPeer.fromByte(brd);
			if (mnPeer != null) {
				IMHandler.AddOrUpdateMonetPeer(mnPeer);
			}

		} catch (Exception e) {
			MoLog.e(LOG_TAG, "Exception", e);
		}
	}

	/**
	 * Id 0 means the local account; any other id is looked up in the adapter. The avatar is an int
	 * length followed by that many bytes, read only when the peer is known. PostDataChanged runs
	 * in both cases.
	 */
	private static final void handelGetPicture(BytesReader brd) {
		try {
			int id = brd.readInt();
			PrincipalGroupAdapter adpt = PrincipalGroupAdapter.I();
			MonetPeer mnpeer;
			if (id == 0) {
				mnpeer = adpt.GetMine();
			} else {
				mnpeer = PrincipalGroupAdapter.I().GetMonetPeer(id);
			}

			if (mnpeer != null) {
				int avatarLength = brd.readInt();
				byte[] avatar = brd.readBytes(avatarLength);
				mnpeer.updateAvatar(avatar);
				CMDWrapper.updateChat(0);
			}

			adpt.PostDataChanged();
		} catch (ParseException e) {
			MoLog.e(LOG_TAG, "Parse Exception", e);
		}
	}

	/**
	 * Decodes a peer from the reader and passes it to IMHandler to add or update.
	 */
	private static final void handelFriendOnline(BytesReader brd) {
		try {
			MonetPeer friend = MonetPeer.fromByte(brd);

			IMHandler.AddOrUpdateMonetPeer(friend);

			if (friend != null) {
				friend.getPresence();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the result byte, the peer and the server message before stopping the progress dialog.
	 * Results 1 to 4 show fixed translated notes, with 2 and 3 inserting the peer's pin; any other
	 * result shows the server's message text.
	 */
	private static final void handleAddFriendByPin(BytesReader brd) {
		try {
			int result = brd.readByte();
			MonetPeer friend = MonetPeer.fromByte(brd);
			String msg = brd.readShortString();

			MoProgress.stop();
			switch (result) {
			case 1:
				CMDWrapper.showNote(TSLProxy.trans("Your request has been sent."));
				break;
			case 2:
				CMDWrapper.showNote(String.format(TSLProxy.trans("Cannot find the friend with a pin of '%s'."), friend.getPin()));
				break;
			case 3:
				CMDWrapper.showNote(String.format(TSLProxy.trans("'%s' is already in your friend list."), friend.getPin()));
				break;
			case 4:
				CMDWrapper.showNote(TSLProxy.trans("Unable to add yourself as friend"));
				break;
			default:
				CMDWrapper.showNote(msg);
				break;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a byte count, then fills one LinkItemPrincipal per entry from its TLV fields with
	 * Util.ParseTLVShort, and gives the list to the adapter.
	 */
	private static final void handleGetLinkItems(BytesReader brd) {
		try {
			int count = brd.readByte();
			ArrayList<LinkItemPrincipal> items = new ArrayList<LinkItemPrincipal>();
			for (int i = 0; i < count; i++) {
				LinkItemPrincipal item = new LinkItemPrincipal();
				Util.ParseTLVShort(brd, item);
				items.add(item);
			}

			PrincipalGroupAdapter.I().SetLinkItems(items);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The add mode starts at 16 (0x10), and parseNewTextMessage may OR in 4, 2 or 0x80 from the
	 * auxiliary flag byte. For example, a flag byte of 0x18 gives 16|4|2 = 22.
	 */
	private static final void prcNewTextMessage(String msgId, BytesReader brd, MonetPeer mnPeer, PrivateChat pvtChat) throws ParseException {

		int[] mode = new int[1];
		mode[0] = 16;

		MoChatTextMessage textMsg = parseNewTextMessage(msgId, brd, mnPeer, null, mode);

		pvtChat.addMsg(textMsg, mode[0], Util.getCurtime());
		if (pvtChat.isActive()) {
			textMsg.reportDeliverStatus((byte) 4);
		}
		pvtChat.SetHisDirty();
	}

	/**
	 * Reads a count byte, then that many tagged fields. The time defaults to now until a
	 * TIME_STAMP field overrides it. mode0 is a one-element array that lets the caller receive
	 * add-mode bits.
	 */
	private static final MoChatTextMessage parseNewTextMessage(String msgId, BytesReader brd, MonetPeer source, MonetPeer target, int[] mode0)
			throws ParseException {
		byte cnt = (byte) brd.readByte();

		MoChatTextMessage textMsg = new MoChatTextMessage(source, target, null, Util.getCurtime());
		textMsg.setServerId(msgId);

		// bit 1: explicit text color given, bit 2: system text
		int flag = 0;
		// Tags are read one after another in a single pass, so for repeated tags the last value
		// wins.
		for (byte i = 0; i < cnt; i++) {
			byte tag = (byte) brd.readByte();
			if (tag == MAIN_DATA) {
				String infor = brd.readShortString();
				textMsg.setText(infor);
			} else if (tag == TIME_STAMP) {
				brd.readShort();
				long msgt = brd.readInt();
				textMsg.setTime(msgt *= 1000);
			} else if (tag == TEXT_COLOR) {
				flag |= 1;
				brd.readShort();
				int color = brd.readInt();
				textMsg.setTextColor(Util.normalizeColor(color));
			} else if (tag == TEXT_AUXILIARY_FLAG) {
				brd.readShort();
				int typ = brd.readByte();
				// Bit 0x1 marks system text; the color decision waits until every field has been
				// read.
				if (1 == (typ & 1)) {
					flag |= 2;
				}

				if (0x10 == (typ & 0x10)) {
					mode0[0] |= 4;
				}

				if (0x8 == (typ & 0x8)) {
					mode0[0] |= 2;
				}

				if (0x4 == (typ & 0x4)) {
					mode0[0] |= 0x80;
				}
			}
		}

		// System text with no explicit color gets the fixed color 0xFF840084. For example, a flag
		// byte of 0x1 alone gives flag 2, so the color is applied; adding a TEXT_COLOR field makes
		// flag 3, so the given color is kept.
		if (2 == (flag & 2) && 1 != (flag & 1)) {
			textMsg.setTextColor(0xFF840084);
		}

		return textMsg;
	}

	/**
	 * The parsed image is added with a redundancy check at the current time; status 4 is reported
	 * only when the chat is active.
	 */
	private static final void prcNewImageMessage(String msgId, BytesReader brd, MonetPeer mnPeer, PrivateChat pvtChat) throws ParseException {

		MoChatImageMessage imgMsg = parseNewImageMessage(msgId, brd, mnPeer, null);
		pvtChat.addMsg(imgMsg, ChatSession.CHECK_REDUNDANCY, Util.getCurtime());
		if (pvtChat.isActive()) {
			imgMsg.reportDeliverStatus((byte) 4);
		}
		pvtChat.SetHisDirty();
	}

	/**
	 * Only MAIN_DATA and TIME_STAMP tags are recognized. Image bytes are cached under the
	 * message's local id and queued for decoding, and the waiting bitmap is shown until then.
	 */
	private static final MoChatImageMessage parseNewImageMessage(String msgId, BytesReader brd, MonetPeer source, MonetPeer target)
			throws ParseException {
		byte cnt = (byte) brd.readByte();

		Bitmap defImage = MoChatImageMessage.GetDefWaitingImage();
		MoChatImageMessage imgMsg = new MoChatImageMessage(source, target, defImage, null);
		imgMsg.setServerId(msgId);
		for (byte i = 0; i < cnt; i++) {
			byte tag = (byte) brd.readByte();
			if (tag == MAIN_DATA) {
				byte[] tmpBuf = brd.readShortByte();
				IMCache.gInstance.writeCache(Long.toString(imgMsg.getMsgId()), tmpBuf, 0, tmpBuf.length);
				imgMsg.SetDataTobeDecoded(tmpBuf);
			} else if (tag == TIME_STAMP) {
				brd.readShort();
				long msgt = brd.readInt();
				imgMsg.setTime(msgt *= 1000);
			}
		}

		return imgMsg;
	}

	/**
	 * Reads a count byte, then tagged short strings: 1 title, 2 content, 3 link, 4 image URL, 5
	 * read and dropped. Tag 6 is a byte block whose first byte sets byMe. A missing or blank title
	 * yields a sticker built from the image URL and link; otherwise a notification message is
	 * built. Only the sticker path sets deliver status 0 for the user's own messages and reports 4
	 * when the chat is active.
	 */
	private static final AChatMessage parseNotificationMsg(String msgStrId, BytesReader brd, MonetPeer remotePeer, MonetPeer selfPeer,
			boolean isActiveChat) throws ParseException {
		int length = brd.readByte();
		String title = null;
		String content = "";
		String link = "";
		String imageUrl = "";
		boolean byMe = false;

		for (int i = 0; i < length; i++) {
			int tag = brd.readByte();
			switch (tag) {
			case 1:
				title = brd.readShortString();
				break;
			case 2:
				content = brd.readShortString();
				break;
			case 3:
				link = brd.readShortString();
				break;
			case 4:
				imageUrl = brd.readShortString();
				break;
			case 5:
				brd.readShortString();
				break;
			case 6:
				// The byte is turned into decimal text and compared with "0", so any nonzero byte,
				// negative ones included, makes byMe true.
				String byMeByte = brd.readShortByte()[0] + "";
				if (byMeByte.equals("0")) {
					byMe = false;
				} else {
					byMe = true;
				}
				break;
			}
		}

		AImageMessage message;
		if (title == null || title.trim().length() == 0) {
			MoChatStickerMsg myMsg = new MoChatStickerMsg(null, imageUrl, link, 0L);
			message = myMsg;
			myMsg.setServerId(msgStrId);
			myMsg.setOutgoing(byMe);
			if (byMe) {
				myMsg.setDeliverStatus((byte) 0, false);
			}
			myMsg.setPeers(selfPeer, remotePeer);
			if (isActiveChat) {
				myMsg.reportDeliverStatus((byte) 4);
			}
		} else {
			MoChatNotificationMsg myMsg = new MoChatNotificationMsg(title, content, link);
			message = myMsg;
			myMsg.setServerId(msgStrId);
			myMsg.setOutgoing(byMe);
			myMsg.setPeers(selfPeer, remotePeer);
			myMsg.SetImageUrl(imageUrl);
		}

		return message;
	}

	/**
	 * Reads a short peer count. For each peer it reads an int id and a short message count, and
	 * for each message a direction byte, a varchar id, a mode byte and tagged fields. Messages for
	 * unknown peers, or with modes other than 0 and 2, are consumed through a parser that does
	 * nothing, which keeps the reader aligned. The finished map is passed to OnGetAllChatSessions
	 * once.
	 */
	private static final void handleGetAllChatSessions(final BytesReader brd) throws ParseException {
		PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
		MonetPeer me = adapter.GetMine();

		ITLVParser emptyParser = new ITLVParser() {

			@Override
			public void ParseTLVField(byte tag, byte[] value) {
				// do nothing
			}
		};

		int[] mode = new int[1];
		int count = brd.readShort(); // amount of peers with chat history
		HashMap<MonetPeer, ArrayList<AChatMessage>> result = new HashMap<MonetPeer, ArrayList<AChatMessage>>();
		for (int i = 0; i < count; i++) {

			int friendId = brd.readInt();
			MonetPeer monetPeer = adapter.GetMonetPeer(friendId);

			int msgCount = brd.readShort();
			ArrayList<AChatMessage> msgList = new ArrayList<AChatMessage>();

			for (int j = 0; j < msgCount; j++) {

				int dir = brd.readByte();
				String msgId = brd.readVarchar();
				int mode0 = brd.readByte();

				if (monetPeer == null) {
					if (OptionFlag.IsDebugEnabled()) {
						MoLog.i(LOG_TAG, "HS peer not exist: " + friendId);
					}
					Util.ParseTLVShort(brd, emptyParser);
				} else {
					switch (mode0) {
					case 0: {
						MoChatTextMessage msg;
						// Direction 0 is a message the user sent: it is marked outgoing with
						// deliver status 1. Any other direction is treated as incoming with status
						// 4.
						if (dir == 0) {
							msg = parseNewTextMessage(msgId, brd, me, monetPeer, mode);
							msg.setOutgoing(true);
							msg.setDeliverStatus((byte) 1, false);
						} else {
							msg = parseNewTextMessage(msgId, brd, monetPeer, null, mode);
							msg.setDeliverStatus((byte) 4, false);
						}

						msgList.add(msg);
						break;
					}

					case 2: {
						MoChatImageMessage msg;
						if (dir == 0) {
							msg = parseNewImageMessage(msgId, brd, me, monetPeer);
							msg.setOutgoing(true);
							msg.setDeliverStatus((byte) 1, false);
						} else {
							msg = parseNewImageMessage(msgId, brd, monetPeer, null);
							msg.setDeliverStatus((byte) 4, false);
						}

						msgList.add(msg);
						break;
					}

					default:
						Util.ParseTLVShort(brd, emptyParser);
						break;
					}
				}
			} // loop for messages of one each contact

			// Peers that are unknown, or that have no kept messages, are left out of the result.
			if (monetPeer != null && msgList.size() > 0) {
				result.put(monetPeer, msgList);
			}
		} // loop for each contact

		adapter.OnGetAllChatSessions(result);
	}

	private static final void handleGetChatHistory(BytesReader brd) {
	}
}
