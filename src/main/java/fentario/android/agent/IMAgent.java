/*
 * Decodes instant-messaging packets from the server and applies them to local account, contact and
 * chat state. processPacket accepts only packets carrying the IM service id and a payload, wraps
 * the payload in a BytesReader, skips a leading string and reads a one-byte tag that picks one
 * handler. Each handler reads its fields in wire order from that shared reader. Most handlers
 * start with the owning account's principal, look it up in IMAccountAdapter and drop the rest of
 * the body when the account is unknown. Results go to PrincipalGroupAdapter, chat sessions and
 * dialogs, or back to the server as protocol fetch packets.
 */
package fentario.android.agent;

import android.app.AlertDialog;

import java.io.IOException;

import fentario.android.IM.ChatSession;
import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.IM.data.IMProtocol;
import fentario.android.IM.data.MetaProtocol;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.IMTextMessage;
import fentario.android.asyntask.im.IMAcceptFriendTask;
import fentario.android.asyntask.im.ReconnectTask;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.UIUtil;
import fentario.android.config.ConfigProxy;
import fentario.android.local.dialog.FriendRequestDialog;
import fentario.android.local.dialog.ReconnectDialog;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.TSLProxy;

public class IMAgent {

	
	private static final String LOG_TAG = "[PublicIM Agent]";
	/**
	 * Process public message packet body
	 * @param pkt - IM packet.
	 */
	public static void processPacket(MonetPacket pkt){
		// Null packets, packets with another service id and packets without a payload are ignored,
		// so every handler below gets a reader over real payload bytes.
		if(pkt == null
				|| ConfigProxy.imSvcId != pkt.msgType
				|| pkt.payload == null
				){
			return;
		}
		
		try {
			final BytesReader brd = new BytesReader(pkt.payload);
			// From here on only brd reaches the body; the packet no longer holds the bytes.
			pkt.payload = null;
			

			{
			
				// The leading variable-length string is read only to move the reader to the tag
				// byte. Reading the tag first would misalign every handler.
				brd.readVarchar();
				final int tag = brd.readByte();
				
				
				// Tags without a case, and tags whose handlers do nothing, leave the rest of the
				// body unread.
				switch(tag){
				case IMPayload.IM_SEND_MESSAGE:
					hSendMessage(brd);
					break;
				case IMPayload.IM_SEND_IMG:
					hSendImg(brd);
					break;
				// Online and offline contact lists share one layout, so both go to hGetContacts.
				case IMPayload.IM_GET_ONLINE:
				case IMPayload.IM_GET_OFFLINE:
					hGetContacts(brd);
					break;
				case IMPayload.IM_LOGIN:
					hLogin(brd);
					break;
				case IMPayload.IM_ON_DISCONNECT:
					hDisconnect(brd);
					break;
				case IMPayload.IM_GET_MYACCOUNT:
					hGetAccount(brd);
					break;
				case IMPayload.IM_ON_PIC_UPDATE:
					hPicUpdate(brd);
					break;
				case IMPayload.IM_SEND_TYPING:
					hSendTyping(brd);
					break;
				case IMPayload.IM_ON_GROUP_UPDATE:
					hGroupUpdate(brd);
					break;
				// Contact updates and updates of the user's own profile share one layout and one
				// handler.
				case IMPayload.IM_ON_CONTACT_UPDATE:
				case IMPayload.IM_UPDATE_MY_PROFILE:
					hContactUpdate(brd);
					break;
				case IMPayload.IM_SEND_NUDGE:
					hSendNudge(brd);
					break;
				case IMPayload.IM_UPDATE_MY_PICTURE:
					hMyPicUpdate(brd);
					break;
				case IMPayload.IM_GET_PROTOCOL_TYPE:
					hProtocolType(brd);
					break;
				case IMPayload.IM_GET_PROTOCOL:
					hProtocol(brd);
					break;
				case IMPayload.IM_ON_FRIEND_REQUEST:
					hFriendRequest(brd);
					break;
				default:
				}

				brd.close();
			}
		} 
		catch(ParseException e){
			// Each handler catches its own parse failures, so this mainly catches failures while
			// reading the leading string and tag. The packet is then abandoned.
			MoLog.e(LOG_TAG, "Parsing error", e);
		}
		catch (IOException e) {}

	}
	/**
	 * Reads one protocol description: a tag byte, a short name string and an int-length-prefixed
	 * image blob, which is decoded into an image. The result is registered with IMProtocol.
	 */
	private static void hProtocol(BytesReader brd) {
		try{
			final MetaProtocol meta = new MetaProtocol();
			meta.tag = (byte)brd.readByte();
			meta.name = brd.readShortString();
			byte[] data = brd.readIntByte();
			meta.img = UIUtil.decode(data);
			IMProtocol.i().addProtocol(meta);
		}catch (ParseException e) {
			MoLog.e(LOG_TAG, "Receiving protocol information error", e);
		}
	}
	/**
	 * Reads a one-byte count followed by that many protocol tag bytes, for example count 3 then
	 * three tags. It stores the list in IMProtocol, then sends a fetch packet only for listed tags
	 * that IMProtocol does not yet own.
	 */
	private static void hProtocolType(BytesReader brd) {
		try{
			final int cnt = brd.readByte();
			byte[] data = new byte[cnt];
			for(int i = 0; i < cnt; i++){
				data[i] = (byte)brd.readByte();
			}
			//set protocol
			IMProtocol.i().setProtocol(data);
			//send protocol fetch packet
			for(byte b : data){
				if(!IMProtocol.i().ownProtocol(b)){
					MonetPacket pkt = IMPayload.genFetchProtocol(b);
					NetworkProxy.i().sendPacket(pkt);
				}
			}
		}	
		catch(ParseException e){
			MoLog.e(LOG_TAG, "Receiving protocol type message error", e);
		}
	}
	/**
	 * Process public message packet body - chat message received
	 * @param brd - raw data.
	 */
	private static void hSendMessage(final BytesReader brd){
		try {
			// Sender and recipient principals come first. The recipient's UID selects the local
			// account, and the sender's UID selects the contact within that account.
			final IMPrincipal fr = IMPrincipal.fromByte(brd);
			final IMPrincipal to = IMPrincipal.fromByte(brd);

			final String txt = brd.readString();
			
			AccountPrincipal a = PrincipalGroupAdapter.I().GetAccount(to.getUID());
			// A message for an unknown account, or from a contact not in that account's list, is
			// dropped without logging.
			if(a == null)
				return;
			IMPrincipal p = PrincipalGroupAdapter.I().GetIMContact(a, fr.getUID());
			if(p == null)
				return;
			// The message goes into the session returned by createSession. hSendTyping, by
			// contrast, uses getSession and skips contacts without a session.
			ChatSession sess = p.createSession();
			IMTextMessage msg = new IMTextMessage(p, a, txt);
			sess.addMsg(msg);
			// Typing state 0x02 is set after the message is added, the same value hSendNudge sets
			// after adding its message.
			sess.updateTyping((byte) 0x02);
		}
		catch(ParseException e){
			MoLog.e(LOG_TAG, "Receiving text message error", e);
		}
	}
	
	private static void hSendImg(final BytesReader brd){
		//Image messages are not handled
	}
	
	/**
	 * Reads the owning account principal. Only when that account's status is 1, the value hLogin
	 * sets on success, every remaining contact principal is added or updated. Throwable is caught,
	 * so any failure is logged rather than escaping.
	 */
	private static void hGetContacts(final BytesReader brd){
		try {
			final IMPrincipal me = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(me.getUID());
			if(act.getStatus() == 1){
				int _c = 0;
				final PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
				// Contacts run to the end of the body; there is no count prefix.
				while(brd.available() > 0){
					IMPrincipal in = IMPrincipal.fromByte(brd);
					in.setAccoutId(act.getUID());
					if(in == null)
						break;
					adapter.AddOrUpdateIMContact(act, in);
					_c++;
				}
			}

		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "Receiving contacts error", e);
		}
	}
	
	/**
	 * Reads the account principal and a one-byte result code. Code 0 sets account status 1,
	 * restores presence and asks for contact lists. Every other code stores a translated error and
	 * sets status 3. Packets for unknown accounts are ignored.
	 */
	private static void hLogin(final BytesReader brd){
		try{
			final IMPrincipal me = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(me.getUID());
			
			if(act != null) {
				final int rs = brd.readByte();
				String err = null;
					
				switch (rs) {
					case 0x0: {
						act.setStatus((byte) 1);
						
						//Maintain presence
						final byte _prc = act.GetLastPresence();
						// With no saved presence (0) and invisible login off, presence 1 is
						// chosen. Otherwise the saved value is used, so invisible login with
						// nothing saved gives presence 0.
						if(_prc == 0 && act.invisibleLoginAttr() == false)
							act.changeStatus((byte) 1);
						else act.changeStatus(_prc);
						
						// Status must already be 1 at this point, because hGetContacts ignores
						// contact lists for any other status.
						act.getOnline();
						act.getOffline();
						PrincipalGroupAdapter.I().UpdateAccount(act);
						} break;
					case 0x1: err = TSLProxy.trans("login failed, null password."); break;
					case 0x2: err = TSLProxy.trans("login failed, wrong password."); break;
					case 0x3: err = TSLProxy.trans("login failed, unknown error."); break;
					case 0x5: err = TSLProxy.trans("login failed, system busy."); break; 
					case 0x8: err = TSLProxy.trans("login failed, login too frequently."); break;
					// Codes 4, 6, 7 and any other unlisted value get the generic message.
					default: err = TSLProxy.trans("login failed, unexpected error.");
				}
				
				// This is written on every result, so a successful login resets any earlier error
				// to null.
				act.fLastLoginErr = err;
				if (err != null) {
					act.setStatus((byte) 3);
					PrincipalGroupAdapter.I().PostDataChanged();
				}
				// The account list is notified on every result. The contact adapter is notified
				// here only on failure; on success UpdateAccount runs instead.
				IMAccountAdapter.i().PostDataChanged();
			}

		} catch(ParseException e){
			MoLog.e(LOG_TAG, "Receiving login error", e);
		}
	}
	
	/**
	 * Reads account principals until the body ends or fromByte returns null, and merges each into
	 * IMAccountAdapter. Afterwards PrincipalGroupAdapter is told that the accounts arrived.
	 */
	private static void hGetAccount(final BytesReader brd){
		try{
			// This flag is set before parsing, so it stays true even if parsing then fails.
			ConfigProxy.returnIMResult = true;
			while(brd.available() > 0){
				final AccountPrincipal acc = AccountPrincipal.fromByte(brd);
				if(acc == null)
					break;
				IMAccountAdapter.i().updateAccount(acc);
			}
			PrincipalGroupAdapter.I().OnGetIMAccounts();
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "Receiving account error", e);
		}
	}
	
	/**
	 * The first principal only selects the owning account. Each following principal is a contact
	 * of that account; it is stamped with the account's UID, then added or updated. Failures are
	 * logged and also printed as a stack trace.
	 */
	private static void hContactUpdate(final BytesReader brd){
		try {
			final IMPrincipal ct = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(ct.getUID());
			if (act != null) {
				final PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
				while(brd.available() > 0){
					IMPrincipal ct1 = IMPrincipal.fromByte(brd);
					if(ct1 == null)
						break;
					ct1.setAccoutId(act.getUID());
					adapter.AddOrUpdateIMContact(act, ct1);
				}
			}
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "Contact update error", e);
			e.printStackTrace();
		}
	}

	/**
	 * For result codes 0 and 1 the account is logged out, and a reconnect dialog is shown. The
	 * dialog is bound to a new ReconnectTask's id and names the account by its display string. Any
	 * other code only refreshes the account list.
	 */
	private static void hDisconnect(final BytesReader brd){
		try{
			final IMPrincipal me = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(me.getUID());
			if(act != null){
				final int rs = brd.readByte();
				switch(rs){
					case 0x0:
					case 0x1:
						act.logout(0);
						
						ReconnectTask tk = new ReconnectTask(act);
						
						AlertDialog dialog = ReconnectDialog.getDialog(tk.getId(), TSLProxy.trans("Reconnect"), 
						String.format(TSLProxy.trans("Your account '%s' is disconncted by server"),
						me.getDisplay()));
						
						dialog.show();
						break;
				}
				IMAccountAdapter.i().PostDataChanged();
			}
		}
		catch (ParseException e) {
			MoLog.e(LOG_TAG, "Disconnect error", e);
		}
	}
	
	/**
	 * After the account principal, a short and a second principal are skipped to reach the
	 * int-length-prefixed picture. That picture becomes the account's own avatar. The skipped
	 * fields match the count-and-entry layout that hPicUpdate reads, but only one entry is used
	 * here.
	 */
	private static void hMyPicUpdate(final BytesReader brd){
		try{
			final IMPrincipal ct = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(ct.getUID());
			if(act != null){
				brd.readShort();
				IMPrincipal.fromByte(brd);
				final byte[] pic = brd.readIntByte();
				act.UpdateAvatar(pic);
				PrincipalGroupAdapter.I().PostDataChanged();
			}
		}
		catch(ParseException e){
			MoLog.e(LOG_TAG, "Picture update error", e);
		}
	}
	
	/**
	 * After the account principal, a short count gives the number of principal-and-picture pairs.
	 * A known contact updates its avatar from the raw bytes. For an unknown UID the adapter
	 * instead stores a decoded image under that UID. One data-changed notice follows the whole
	 * batch.
	 */
	private static void hPicUpdate(final BytesReader brd){
		try{
			final IMPrincipal ct = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(ct.getUID());
			if(act != null){
				final int cnt = brd.readShort();

				final PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
				for(short i = 0; i < cnt; i++){
					IMPrincipal ct1 = IMPrincipal.fromByte(brd);
					byte[] pic = brd.readIntByte();
					IMPrincipal _target = adapter.GetIMContact(act, ct1.getUID());
					if(_target == null)
						adapter.UpdateIMAvatar(act, ct1.getUID(), UIUtil.decode(pic));
					else
						_target.UpdateAvatar(pic);
				}
				adapter.PostDataChanged();
			}
		}
		catch(ParseException e){
			MoLog.e(LOG_TAG, "Picture update error", e);
		}
	}
	
	/**
	 * After the account principal come one typing-state byte shared by all entries and a short
	 * count of contact principals. The state goes to each listed contact's existing session.
	 * Contacts unknown to the account, or without a session, are skipped.
	 */
	private static void hSendTyping(final BytesReader brd){
		try{
			final IMPrincipal me = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(me.getUID());
			
			if(act != null){
				final int stat = brd.readByte();
				final int cnt = brd.readShort();
				
				final PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
				for(short i = 0; i < cnt; i++){
					IMPrincipal ct = adapter.GetIMContact(act, IMPrincipal.fromByte(brd).getUID());
					if(ct == null)
						continue;
					ChatSession chat = ct.getSession();
					if(chat != null){
						chat.updateTyping((byte) stat);
					}
				}
			}
		}
		catch (ParseException e) {
			MoLog.e(LOG_TAG, "Receiving typing error", e);
		}
	}
	
	private static void hGroupUpdate(final BytesReader brd){
		//Group updates are not handled
	}
	
	/**
	 * Each listed contact known to the account gets a translated "PING!!!" text message with no
	 * account set. The message is added to the contact's session, followed by the same typing
	 * update as a chat message and an alert through NoteProxy. One data-changed notice follows the
	 * loop.
	 */
	private static void hSendNudge(final BytesReader brd){
		try{
			final IMPrincipal ct = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(ct.getUID());
			
			if(act != null){
				int cnt = brd.readShort();
				final PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
				for(short i = 0; i < cnt; i++){
					IMPrincipal p = adapter.GetIMContact(act, IMPrincipal.fromByte(brd).getUID());
					if(p == null)
						continue;
					IMTextMessage msg = new IMTextMessage(p, null, TSLProxy.trans("PING!!!"), 0xFFFF0000);
					ChatSession sess = p.createSession();
					sess.addMsg(msg);
					sess.updateTyping((byte) 0x02);
					NoteProxy.showAlertOnly(0x1300);
				}
				adapter.PostDataChanged();
			}
		}
		catch (ParseException e) {
			MoLog.e(LOG_TAG, "Get nudge error", e);
		}
	}

	/**
	 * The first principal selects the receiving account and the second is the requester. The
	 * request is shown in a dialog keyed by a new IMAcceptFriendTask's id.
	 */
	private static void hFriendRequest(final BytesReader brd){
		try{
			final IMPrincipal ct = IMPrincipal.fromByte(brd);
			final AccountPrincipal act = IMAccountAdapter.i().getAccount(ct.getUID());
			if(act != null){
				IMPrincipal ct1 = IMPrincipal.fromByte(brd);
				IMAcceptFriendTask tk = new IMAcceptFriendTask(act, ct1);
				String content = String.format(TSLProxy.trans("%s wants to add you as his/her friend"), ct1.getDisplay());
				FriendRequestDialog.getDialog(tk.getId(),  TSLProxy.trans("Request"), 
					  content).show();
			}
				
		} catch(ParseException e){
			MoLog.e(LOG_TAG, "Friend request error", e);
		}
	}
}
