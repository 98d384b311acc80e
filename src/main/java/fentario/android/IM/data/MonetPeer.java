/*
 * MonetPeer holds one chat contact: numeric account id, account name, nick, pin, tagline, picture
 * URL, capability bits, gender and last login, plus the presence and blocked state it inherits
 * from Principal. parse reads a record made of a type byte, an int id, a name and a counted list
 * of tagged fields, and sets one HAS_ bit in updateFlag for each field it reads. update copies
 * only the flagged fields into an existing peer with the same id, so a partial record leaves the
 * other stored values alone. The avatar starts as the default image; checkAvatar takes it from
 * IMCache or sends an image request whose answer arrives in SetImages. ToStream writes every field
 * in the tagged form that parse reads back, while toBytes writes at most presence.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;

import fentario.android.IM.BitmapWrapper;
import fentario.android.IM.ChatSession;
import fentario.android.IM.IMIcon;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.IMoChatMessage;
import fentario.android.IM.msg.MoChatNotificationMsg;
import fentario.android.IM.msg.MoChatTextMessage;
import fentario.android.IM.msg.MoChatTransferMessage;
import fentario.android.IM.ui.PrincipalLongClickDialog;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.script.MoArray;
import fentario.android.sys.TSLProxy;

public class MonetPeer extends Principal implements ImageRequest.IImageRequestHandler {
	private static String LOG_TAG = "[MonetPeer]";
	/**
	 * Tag bytes read by parse; tags without a case in parse (1, 2 and 5 to 9) fall to the default
	 * branch and are skipped as short strings.
	 */
	public static final byte FIELD_RESERVED = 0;
	public static final byte FIELD_APPROVAL_STATUS = 1;
	public static final byte FIELD_GROUP_NAME = 2;
	public static final byte FIELD_PRESENCE = 3;
	public static final byte FIELD_NICK = 4;
	public static final byte FIELD_FULLNAME = 5;
	public static final byte FIELD_EMAIL = 6;
	public static final byte FIELD_ADDRESS = 7;
	public static final byte FIELD_PHONE = 8;
	public static final byte FIELD_HOMEPAGE = 9;
	public static final byte FIELD_GENDER = 10;
	/**
	 * Values of gender, which parse reads as decimal text.
	 */
	public static final byte GENDER_UNKOWN = 0;
	public static final byte GENDER_FEMALE = 1;
	public static final byte GENDER_MALE = 2;
	public static final byte FIELD_CAPABILITY = 0x1A;
	public static final byte FIELD_PIN = 0x1B;
	public static final byte FIELD_BLOCKED = 28;
	public static final byte FIELD_TAGLINE = 29;
	public static final byte FIELD_PICTURE_URL = 30;
	public static final byte FIELD_LAST_LOGIN = 31;
	
	/**
	 * Keys of the map built by toArray.
	 */
	public static final String ID_STRING = "id";
	public static final String BLOCKING_STRING = "blocking";
	public static final String CAPS_STRING = "caps";
	public static final String STATUS_STRING = "status";
	public static final String PIN_STRING = "pin";
	public static final String NICK_STRING = "nick";
	public static final String TAGLINE_STRING = "tagline";
	public static final String PIC_URL_STRING = "picUrl";
	
	/**
	 * Mode bit for toBytes that adds the presence field.
	 */
	public static final int WITH_PRESENCE = 0x1;
	
	/**
	 * One bit per field seen by parse; they are distinct powers of two so they can be ORed into
	 * updateFlag and tested one by one in update.
	 */
	public static final int HAS_PRESENCE = 4;
	public static final int HAS_NICK = 8;
	public static final int HAS_GENDER = 512;
	public static final int HAS_CAP = 1024;
	public static final int HAS_BLOCK = 2048;
	public static final int HAS_TAG = 4096;
	public static final int HAS_PIN = 8192;
	public static final int HAS_PIC = 16384;
	public static final int HAS_LAST_LOGIN = 32768;
	/**
	 * This class only ORs bits into updateFlag, so after two parses it lists the fields seen by
	 * either one.
	 */
	protected int updateFlag = 0;
	
	private int accId = 0;
	private String uId = null;
	private String accName = null;
	private String nick = null;
	private BitmapWrapper avatar = null;
	private byte gender = 0;
	/**
	 * 0x0F sets bits 0 to 3, so a new peer reports picture, new transfer, nudge and delivery
	 * report support, but not group chat (0x20), until a capability field arrives.
	 */
	private int cap = 0x0F;
	private String pin = null;
	private String tagline = null;
	/**
	 * Starts as an empty string rather than null.
	 */
	private String fPicUrl = "";
	private long fLastLogin = 0; // In milliseconds; server gives us in seconds
	
	/**
	 * The wrapper gets the default avatar so getAvatar returns an image before any fetch; uId is
	 * "0" until setAccId or parse sets a real id.
	 */
	public MonetPeer() {
		super();
		category = CAT_MONET_PEER;
		avatar = new BitmapWrapper();
		avatar.img = UIUtil.getDefAvatar();
		uId = Integer.toString(accId);
	}

	public final int getIntId() {
		return accId;
	}

	public final String getPin() {
		return pin;
	}

	public final void setNick(String nk) {
		nick = nk;
	}

	public final void setAccName(String n) {
		accName = n;
	}

	/**
	 * Keeps uId in step with accId, because getPrimaryKey and click use uId.
	 */
	public final void setAccId(int id) {
		accId = id;
		uId = Integer.toString(id);
	}

	public void fetchAvatar() {
		checkAvatar(fPicUrl);
	}

	/**
	 * Fetches when there is no real image yet and a URL is given, or when the URL differs from the
	 * stored one. The new URL is stored first so the cache lookup and the request both use it. A
	 * cache hit sets the image at once; a miss requests a square image as wide as the big avatar,
	 * with this peer as handler, and the result comes back through SetImages.
	 */
	private void checkAvatar(String newPicUrl) {
		if (((avatar.img == null ||
		      avatar.img == UIUtil.getDefAvatar()) && !StringUtils.isEmpty(newPicUrl)) ||
				!Util.stringEqual(fPicUrl, newPicUrl)) {
			fPicUrl = newPicUrl;
			byte[] data = IMCache.gInstance.readCacheB(fPicUrl);
			if (data == null) {
				short w = UIC.getBigAvatarWidth();
				ImageRequest req = new ImageRequest(MonetPeer.this);
				req.PageUrl = "";
				req.RequestInfos = new HashMap<String, short[]>(1);
				req.RequestInfos.put(fPicUrl, new short[] { w, w });
				CMDWrapper.fetchImgs1by1(req, 0);
			}
			else
				avatar.setImg(data);
		}
	}

	public void clear() {
		nick = null;
		accName = null;
		avatar = null;
	}

	public void click() {
		// Opens the chat session for this peer by passing uId as friendId in a command URL.
		CMDWrapper.executeCmds("moapp:mochat:EnterSession?friendId=" + uId, null, 4);
	}

	public Bitmap getAvatar() {
		return avatar.img;
	}
	
	public BitmapWrapper getAvatarWrapper() {
		return avatar;
	}

	public String getDisplay() {
		// Falls back to pin only when nick is null; an empty nick, such as the "" that ToStream
		// writes for a null nick and parse reads back, is shown as it is.
		return (nick == null) ? pin : nick;
	}

	public String getLastMessage() {
		return null;
	}
	
	public String getTagline() {
		return tagline;
	}

	public boolean hasMessage() {
		ChatSession chat = getSession();
		// False when no private session exists for this account id.
		return (chat == null) ? false : chat.hasMsg();
	}

	public boolean inChat() {
		return hasMessage();
	}

	public void longClick(Context context) {
		PrincipalLongClickDialog.getDialog(this, context, 0).show();
	}

	// API
	public ChatSession getSession() {
		// Looks up the session by the numeric accId, not by uId.
		return PrincipalGroupAdapter.I().getPvtChatById(accId);
	}
	
	public String getPrimaryKey() {		
		return uId;
	}

	public final void update(Principal p) {
		// Other Principal kinds are ignored.
		if (p instanceof MonetPeer)
			update((MonetPeer) p);
	}
	
	public final void update(MonetPeer p) {
		// Merges only when this peer has no id yet (0) or the ids match; a peer with no id takes
		// p's id through setAccId so uId follows.
		if ((accId == 0) || (p.accId == accId)) {
			if (accId == 0)
				setAccId(p.accId);
			// Each field is copied only if p's parse saw it; for example, p.updateFlag = HAS_NICK
			// | HAS_PRESENCE = 12 copies nick and presence and leaves pin, tagline and the rest
			// unchanged.
			if (HAS_NICK == (p.updateFlag & HAS_NICK))
				nick = p.nick;
			if (HAS_PIN == (p.updateFlag & HAS_PIN))
				pin = p.pin;
			if (HAS_CAP == (p.updateFlag & HAS_CAP))
				cap = p.cap;
			if (HAS_TAG == (p.updateFlag & HAS_TAG))
				tagline = p.tagline;
			// The picture goes through checkAvatar rather than a plain copy, so a new URL triggers
			// a cache lookup or a fetch.
			if (HAS_PIC == (p.updateFlag & HAS_PIC))
				checkAvatar(p.fPicUrl);
			if (HAS_LAST_LOGIN == (p.updateFlag & HAS_LAST_LOGIN))
				fLastLogin = p.fLastLogin;
			if (HAS_PRESENCE == (p.updateFlag & HAS_PRESENCE)) {
				if (presence != p.presence)
					presence = p.presence;
			}
			if (HAS_GENDER == (p.updateFlag & HAS_GENDER))
				gender = p.gender;
			// setBlocked also tells the group adapter that data changed.
			if (HAS_BLOCK == (p.updateFlag & HAS_BLOCK))
				setBlocked(p.isBlocked());
		}
	}

	/**
	 * The bytes are cached under the current URL only when that URL is non-empty.
	 */
	public final void updateAvatar(byte[] data) {
		avatar.setImg(data);
		if (!StringUtils.isEmpty(fPicUrl))
			IMCache.gInstance.writeCache(fPicUrl, data, 0, data.length);
	}

//APIs
	public final long GetLastLoginTime() {
		return fLastLogin;
	}
	
	/**
	 * Capability and last login are each preceded by a short that is read and dropped (ToStream
	 * writes 4 there), followed by an int; every other known field is a short string.
	 */
	public void parse(BytesReader brd) throws ParseException {
		type = (byte) brd.readByte();
		accId = brd.readInt();
		accName = brd.readVarchar();
		int count = brd.readByte();
		for (int i = 0; i < count; ++i) {
			switch (brd.readByte()) {
				case FIELD_PRESENCE:
					String data = brd.readShortString();
					// Presence comes as decimal text, for example "2" gives PRESENCE_AWAY; text
					// that is not a number makes Byte.parseByte throw NumberFormatException rather
					// than ParseException.
					presence = Byte.parseByte(data);
					updateFlag |= HAS_PRESENCE;
					break;
				case FIELD_NICK:
					nick = brd.readShortString();
					updateFlag |= HAS_NICK;
					break;
				case FIELD_CAPABILITY:
					brd.readShort();
					cap = brd.readInt();
					updateFlag |= HAS_CAP;
					break;
				case FIELD_PIN:
					pin = brd.readShortString();
					updateFlag |= HAS_PIN;
					break;
				case FIELD_GENDER:
					gender = Byte.parseByte(brd.readShortString());
					updateFlag |= HAS_GENDER;
					break;
				case FIELD_BLOCKED:
					byte[] bRet = brd.readShortByte();
					// Blocked only when the first byte is 1; a null, empty or other value unblocks
					// the peer.
					if (bRet != null && bRet.length > 0 && bRet[0] == 1)
						setBlocked(true);
					else
						setBlocked(false);
					updateFlag |= HAS_BLOCK;
					break;
				case FIELD_TAGLINE:
					tagline = brd.readShortString();
					updateFlag |= HAS_TAG;
					break;
				case FIELD_PICTURE_URL:
					fPicUrl = brd.readShortString();
					updateFlag |= HAS_PIC;
					break;
				case FIELD_LAST_LOGIN:
					brd.readShort();
					// Seconds to milliseconds; the 1000L keeps the product in long, since
					// 1,700,000,000 × 1000 would overflow an int.
					fLastLogin = 1000L * (long)brd.readInt();
					updateFlag |= HAS_LAST_LOGIN;
					break;
				default:
					// Unknown tags are consumed as a short string so the next tag is read from the
					// right position.
					brd.readShortString();
					break;
			}
		}
		// accId was read directly rather than through setAccId, so uId is rebuilt here.
		uId = Integer.toString(accId);
	}

	/**
	 * The new peer's updateFlag lists exactly the fields present in the record, which makes it a
	 * suitable source for update.
	 */
	public static MonetPeer fromByte(BytesReader brd) throws ParseException {
		MonetPeer peer = new MonetPeer();
		peer.parse(brd);
		return peer;
	}

	/**
	 * Capability bits tested: bit 0 picture, bit 1 new transfer, bit 2 nudge, bit 3 delivery
	 * report, bit 5 (0x20) group chat.
	 */
	public final boolean supportSendPicture() {
		return 1 == (cap & 0x1);
	}

	public final boolean supportNewTransfer() {
		return 2 == (cap & 0x2);
	}

	public final boolean supportSendNudge() {
		return 4 == (cap & 0x4);
	}

	public final boolean supportDeliveryReport() {
		return 8 == (cap & 0x8);
	}

	public final boolean supportGroupChat() {
		return 0x20 == (cap & 0x20);
	}

	public Bitmap getTypeIcon() {
		return IMIcon.getMoChatPeerPresenceIcon(presence);
	}
	
	@Override
	public void changeStatus(byte status) {
		// Presence is set before the packet is built so genUpdateMyself sees the new value.
		presence = status;
		MonetPacket pkt = PrivateChatPayload.genUpdateMyself(this, 1);
		NetworkProxy.i().sendPacket(pkt);
	}

	/**
	 * Uses the same header as parse but always writes MOCHAT as the type, not the stored type. The
	 * count is 1 with a presence field when mode has WITH_PRESENCE; for example, mode 0 writes
	 * only the header with count 0. Returns null on IOException.
	 */
	public byte[] toBytes(int mode) {
		BytesWriter bw = new BytesWriter();
		int cnt = 0;
		if (WITH_PRESENCE == (mode & WITH_PRESENCE))
			++cnt;
		try {
			bw.writeByte(MOCHAT);
			bw.writeInt(accId);
			bw.writeVarChar(accName);
			bw.writeByte(cnt);

			if (WITH_PRESENCE == (mode & WITH_PRESENCE)) {
				String str = Byte.toString(presence);
				bw.writeByte(FIELD_PRESENCE);
				bw.writeShortString(str);
			}
		}
		catch (IOException e) {			
			MoLog.e(LOG_TAG, "IOException in to bytes", e);
			return null;
		}
		
		return bw.toByteArray();
	}
	
	/**
	 * Summarises the newest message of the session for the list row, or returns null when there is
	 * no session or no message. A message category outside 1, 2, 3, 5 and 6 yields a MessageInfor
	 * whose fields are never set here.
	 */
	public MessageInfor getLastShowing() {
		ChatSession se = getSession();
		if (se == null)
			return null;
		AChatMessage chat = se.getLastMsg(0);

		MessageInfor rs = null;
	
		if (chat == null)
			rs = null;
		else {
			rs = new MessageInfor();
			
			int msgType = chat.getCategory();
			
			// 1: text, 2: image, 6: sticker
			if (1 == msgType || 
					2 == msgType ||
					6 == msgType) {

				// Incoming messages get type 1 when the delivery status is 4 and type 2 otherwise;
				// outgoing ones map status 0, 1 and 2 to types 3, 4 and 5, and any other status
				// leaves type unset.
				byte ds = ((IMoChatMessage) chat).getDeliverStatus();
				if (chat.isIncoming()) {
					if (ds == 4)
						rs.type = 1;
					else
						rs.type = 2;
				} else {
					switch (ds) {
						case 0 :
							rs.type = 3;
							break;
						case 1 :
							rs.type = 4;
							break;
						case 2 :
							rs.type = 5;
							break;
					}
				}		
				// Image and sticker get fixed translated labels; a text message shows its own
				// text.
				if (2 == msgType)
					rs.txt = TSLProxy.trans("An image");
				else if (6 == msgType)
					rs.txt = TSLProxy.trans("A sticker");
				else
					rs.txt = ((MoChatTextMessage) chat).getMsgText();
			}
			// notification
			else if (5 == msgType) {				
				// Notifications use the same incoming rule, while every outgoing one gets type 3
				// whatever its status.
				byte ds = ((IMoChatMessage) chat).getDeliverStatus();
				if (chat.isIncoming()) {
					if (ds == 4)
						rs.type = 1;
					else
						rs.type = 2;
				} else
					rs.type = 3;
				
				rs.txt = ((MoChatNotificationMsg) chat).GetTitle();
			}
			// file transfer
			else if (3 == msgType) {
				// Task type 1 counts as an outgoing file (type 6); any other value counts as
				// incoming, with type 2 when the session has new messages and 7 otherwise.
				byte taskType = ((MoChatTransferMessage) chat).GetTaskType();
				if (1 == taskType) {					
					rs.txt = TSLProxy.trans("Outgoing file");
					rs.type = 6;
				}
				else {
					rs.txt = TSLProxy.trans("Incoming file");
					if (se.hasNewMsg())
						rs.type = 2;
					else
						rs.type = 7;
				}			
			}
		}
		
		return rs;
	}

	public MessageInfor getSecondLine() {
		MessageInfor rValue = null;
		// Returns null for a null or empty tagline, so the row then has no second line.
		if (null != tagline && tagline.length() > 0) {
			rValue = new MessageInfor();
			rValue.type = 0;
			rValue.txt = tagline;
		}
		return rValue;
	}
	
	/**
	 * With the always-online option the status is reported as PRESENCE_AVAILABLE whatever the
	 * stored presence; blocking is written as 1 or 0.
	 */
	public final MoArray toArray() {
		MoArray array = new MoArray();
		array.setKeyValue(ID_STRING, accId);
		array.setKeyValue(PIN_STRING, pin);
		if (OptionFlag.IsMochatAlwaysOnline())
			array.setKeyValue(STATUS_STRING, PRESENCE_AVAILABLE);
		else
			array.setKeyValue(STATUS_STRING, presence);
		array.setKeyValue(BLOCKING_STRING, (blocked ? 1 : 0));
		array.setKeyValue(CAPS_STRING, cap);
		array.setKeyValue(TAGLINE_STRING, tagline);
		array.setKeyValue(NICK_STRING, nick);
		array.setKeyValue(PIC_URL_STRING, fPicUrl);
		return array; 
	}
	
	@Override
	public int GetCID() {
		return accId;
	}

	@Override
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {
		// Takes only the entry for the current fPicUrl; the bitmap is decoded at the big avatar
		// size and kept only when it is not empty, the raw bytes are cached, and the adapter is
		// told to redraw.
		ImageCacheItem ii = htUrlImages.get(fPicUrl);
		
		if (ii != null) {
			short w = UIC.getBigAvatarWidth();
			Bitmap bmp = ii.GetImage(new short[] { w, w });
			
			if (!Util.IsEmpty(bmp))
				avatar.img = bmp;

			if (ii.fData != null)
				IMCache.gInstance.writeCache(fPicUrl, ii.fData, 0, ii.fData.length);
			PrincipalGroupAdapter.I().PostDataChanged();
		}
		// The map is cleared whether or not it held this peer's picture.
		htUrlImages.clear();
	}

	@Override
	public boolean IsGrayIcon() {
		// Gray when offline, unless the always-online option is on.
		return !(OptionFlag.IsMochatAlwaysOnline() || isOnline());
	}

	/**
	 * Writes the header, then a count of 9 followed by exactly nine tagged fields in the layout
	 * parse reads; the literal tags equal the FIELD_ constants. Null strings become "", and last
	 * login is divided back to seconds, which drops any milliseconds.
	 */
	public void ToStream(BytesWriter bwt) throws IOException {
		bwt.writeByte(type);
		bwt.writeInt(accId);
		bwt.writeVarChar(accName);
		
		// entry data fields
		bwt.writeByte(9);		
		bwt.writeByte(0x1A);
		bwt.writeShort(4);
		bwt.writeInt(cap);
		bwt.writeByte(3);
		bwt.writeShortString(Byte.toString(presence));
		bwt.writeByte(4);
		bwt.writeShortString((nick == null) ? "" : nick);
		bwt.writeByte(10);
		bwt.writeShortString(Byte.toString(gender));
		bwt.writeByte(0x1B);
		bwt.writeShortString((pin == null) ? "" : pin);
		bwt.writeByte(28);
		bwt.writeShort(1);
		bwt.writeByte(isBlocked() ? 1 : 0);
		bwt.writeByte(29);
		bwt.writeShortString((tagline == null) ? "" : tagline);
		bwt.writeByte(30);
		bwt.writeShortString((fPicUrl == null) ? "" : fPicUrl);
		bwt.writeByte(31);
		bwt.writeShort(4);
		bwt.writeInt((int)(fLastLogin / 1000L));
	}

	@Override
	public Bitmap getAdditionalIcon() {
		return null;
	}

	@Override
	public Bitmap GetRightIcon() {
		// The blocked icon comes first; with the always-online option and no block there is no
		// icon; busy and away use the general status icon, and any other presence uses the peer
		// presence icon.
		Bitmap rValue = null;
		if (isBlocked())
			rValue = IMIcon.getBlocked();
		else if (!OptionFlag.IsMochatAlwaysOnline()) {
			if (inSpecialPresence())
				rValue = IMIcon.getPrincipalStatus(getPresence());
			else
				rValue = IMIcon.getMoChatPeerPresenceIcon(presence);
		}

		return rValue;
	}

	@Override
	public boolean passFilter(String key) {
		// Only the stored names are lowercased, so the key must already be lowercase for a
		// case-insensitive match.
		return (accName != null && accName.toLowerCase().contains(key))
				|| (nick != null && nick.toLowerCase().contains(key));
	}
}
