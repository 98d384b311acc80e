/*
 * Runs a one-to-one chat session between the local principal src and a peer dst, with the session
 * ID made from both UIDs. Outgoing text is first added to the local message list and then, unless
 * the mode says local-only, sent as a packet through NetworkProxy. Typing and nudge packets follow
 * the same path. The menu is rebuilt from src's permission flags and dst's block state. clear()
 * nulls both principals, so the null-checked methods become no-ops afterwards.
 */
package fentario.android.IM;

import android.graphics.Bitmap;
import android.graphics.Color;

import fentario.android.IM.data.IMPrincipal;
import fentario.android.IM.data.MessageInfor;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.IMTextMessage;
import fentario.android.IM.ui.IMProfileDialog;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.agent.SysInforAgent;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.MoColor;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.IMPayload;
import fentario.android.sys.PhraseProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class PublicIM extends ChatSession{

	/**
	 * src is the local user whose allow* flags decide the menu; dst is the peer whose display
	 * name, icons, presence and block state the session shows.
	 */
	IMPrincipal src = null;
	IMPrincipal dst = null;
	/**
	 * Starts from an empty menu, so flags changed since the last call take effect. View Profile
	 * and End Chat are added in every case; the other items depend on src's permissions.
	 */
	private final void initMenu(){
		menus.clear();
		if(src.allowSendNudege()){
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="mochatroom:SendPing";
			extraItem.display=TSLProxy.trans("PING");
			extraItem.iconId = R.drawable.nudge;
			menus.add(extraItem);
		}
		if(PhraseProxy.hasPhrase()){
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="im:Shortcut";
			extraItem.display=TSLProxy.trans("Common Phrases");
			menus.add(extraItem);
		}
		if(src.allowSendPic()){
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="mochatroom:SendPicture";
			extraItem.display=TSLProxy.trans("Send Picture");
			extraItem.iconId = android.R.drawable.ic_menu_send;
			menus.add(extraItem);
		}
		if(src.allowSendFile()){
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="im:SendFile";
			extraItem.display=TSLProxy.trans("Send File");
			extraItem.iconId = android.R.drawable.ic_menu_send;
			menus.add(extraItem);
		}
		if(src.allowServerHistory()){
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="moim:ShowHistory";
			extraItem.display=TSLProxy.trans("History");
			extraItem.iconId = R.drawable.broadcast;
			menus.add(extraItem);
		}
		{
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="moim:ViewProfile";
			extraItem.display=TSLProxy.trans("View Profile");
			extraItem.iconId = android.R.drawable.ic_menu_view;
			menus.add(extraItem);
		}
		if(src.allowBLockFriend()){
			MoMenuItem extraItem = new MoMenuItem();
			// The item reflects the current state: an already blocked peer gets Unblock, otherwise
			// Block.
			if(dst.isBlocked()){
				extraItem.action="CP:UNBLOCK_IM";
				extraItem.display=TSLProxy.trans("Unblock");
				extraItem.iconId = R.drawable.im_contact_show;
			}else{
				extraItem.action="CP:BLOCK_IM";
				extraItem.display=TSLProxy.trans("Block");
				extraItem.iconId = R.drawable.im_contact_hide;
			}
			menus.add(extraItem);
		}
		
		if(src.allowDelFriend()){
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="CP_DELETE_IM";
			extraItem.display=TSLProxy.trans("Delete");
			extraItem.iconId = android.R.drawable.ic_menu_delete;
			menus.add(extraItem);
		}
		
		{
			MoMenuItem extraItem = new MoMenuItem();
			extraItem.action="im:Exit";
			extraItem.display=TSLProxy.trans("End Chat");
			extraItem.iconId = android.R.drawable.ic_menu_close_clear_cancel;
			menus.add(extraItem);
		}
	}
	
	@Override
	public final void sendPing() {
		// Mode 0x47 has bit 0x01 set and bit 0x08 clear, so the PING text is shown only locally
		// and unflagged; the nudge itself is the separate packet below.
		sendTextMsg(TSLProxy.trans("PING!!!"), 0x47, Color.RED);
		MonetPacket pkt = IMPayload.genSendNudge(src, dst);
		NetworkProxy.i().sendPacket(pkt);
	}
	public PublicIM(IMPrincipal mine, IMPrincipal his){
		// Example: UIDs "100" and "200" give the session ID "100+200".
		super(BuildSessionID(mine, his),(byte) 3);
		src = mine;
		dst = his;
	}
	public static String BuildSessionID(IMPrincipal mine, IMPrincipal his){
		return mine.getUID() + '+' + his.getUID();
	}
	public final IMPrincipal getMine(){
		return src;
	}
	public final IMPrincipal getDest(){
		return dst;
	}
	@Override
	public void end(){
    }
	@Override
	public void enter() {
	}
	@Override
	public String getName() {
		return dst.getDisplay();
	}
	@Override
	public void sendImgMsg(String fpath, boolean bcamera_P) {
		// Mode 0x09 sets bits 0x08 and 0x01, so this placeholder is flagged and never sent as
		// text. Its message ID becomes the upload key and is registered with the session ID, so
		// UpdateTextMsg can later find it.
		long _msgId = sendTextMsg(TSLProxy.trans("Sending file..."), 0x09, MoColor.DEFAULT_IM_MSG_SYS_COLOR);
		SysInforAgent.RegisterIMSendingFileMsg(_msgId, getSId());
		SystemProxy.uploadFile(Long.toString(_msgId), fpath, Util.resizeFileBySize2(fpath, bcamera_P, 320,20*1024, 60));
	}
	@Override
	public long sendTextMsg(String msg, int mode, int _color) {
		IMTextMessage  imsg = new IMTextMessage(src, dst, msg, _color);
		imsg.setOutgoing(true);
		// Bit 0x08 marks the message with flag 1.
		if( 0x08 == (mode&0x08))
			imsg.setFlag( 1 );  
	    
		// The message is added before the local-only check, so it is listed whether or not a
		// packet goes out.
		addMsg(imsg, 70, imsg.getTime());
		// bit 0x01: show locally only, do not send to the server
		if( 0x01 == (mode&0x01)) 
			return imsg.getMsgId(); 	

		// Only the text goes into the packet; the colour and the flag stay local.
		MonetPacket pkt = IMPayload.genSendText(src, dst, msg);
		NetworkProxy.i().sendPacket(pkt);
		
		return imsg.getMsgId();
	}
	public void UpdateTextMsg(long msgId,String newMsg)
	{
		// Scans from the newest message back and stops at the first matching ID. The cast requires
		// that ID to belong to an IMTextMessage. The chat refresh runs only on a match and after
		// the lock is released.
		boolean _updated = false;
		synchronized (msgs) 
		{
			int last = msgs.size() - 1;
			AChatMessage tmp;
			for (int i = last; i >=0; i--) 
			{
				tmp = msgs.get(i);
				if (tmp.getMsgId() == msgId) 
				{
					((IMTextMessage)tmp).setText(newMsg);
					_updated = true;
					break;
				}
			}
		}
		if(_updated)
			CMDWrapper.updateChat(64);
	}
	@Override
	public void sendTyping(byte status) {
		// Status 1 is skipped when toSend() is false, and nothing is sent while offline or after
		// clear().
		if((status==1 && !toSend())
				|| !TCPHandler.isOnline()|| src==null || dst==null)
			return;
		MonetPacket pkt = IMPayload.genSendTyping(src, dst, status);
		NetworkProxy.i().sendPacket(pkt);
	}
	@Override
	public void clear(boolean bfile) {
		// After this, ViewProfile, getSecondLine, click, SetBlocked and PassFilter do nothing, or
		// return null or false.
		super.clear(bfile);
		src=null;
		dst=null;
	}
	@Override
	public Bitmap getStatusIcon() {
		return IMIcon.getPrincipalStatus(dst.getPresence());
	}
	@Override
	public Bitmap getContactTypeIcon() {
		return IMIcon.getAccIcon(dst.getCategory(), dst.getType(), dst.getPresence());
	}
	@Override
	public Bitmap getChatIcon() {
		return dst.avatar.img;
	}
	@Override
	public byte getDstAccType() {
		return dst.getType();
	}
	public final String getSRCId(){
		return src.getUID();
	}
	public final String getDSTId(){
		return dst.getUID();
	}
	@Override
	public void ViewProfile() {
		if(dst!=null){
			IMProfileDialog.getDialog(dst,MainActivity.i()).show();
		}
	}
	@Override
	protected void updateMenu() {
		initMenu();
	}
	@Override
	public MessageInfor getSecondLine() {
		return dst!=null?dst.getLastShowing():null;
	}
	@Override
	public void click() {
		if(dst!=null)
			dst.click();
	}
	@Override
	public Bitmap getAdditionalIcon() {
		return dst.getAdditionalIcon();
	}
	@Override
	public void SetBlocked(boolean bdelete) {
		if(dst!=null)
			dst.setBlocked(bdelete);
	}
	@Override
	public boolean PassFilter(String trim) {
		return dst!=null && dst.passFilter(trim);
	}
}
