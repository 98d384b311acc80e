/*
 * Decodes a fixed set of status, message-state and chat icons from the app's drawable resources
 * into static bitmaps, and hands them out through static getters shared by every caller. Each
 * getter first checks the INIT_DONE bit of flag and runs init when it is clear, so resources are
 * decoded lazily on the first request. Getters that take a byte code pick an icon through a
 * switch. Most return null for codes they do not list, while getPrincipalStatus falls back to
 * offline.
 */
package fentario.android.IM;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fentario.android.IM.data.IMProtocol;
import fentario.android.R;
import fentario.android.StaticReg;

public class IMIcon {
	//the flag 
	public static final int INIT_DONE = 1; 
	//-------------------------------Icons----------------------------------------------------//
	
	private static Bitmap monetIcon = null;
	private static Bitmap offline = null;
	private static Bitmap invisible = null;
	private static Bitmap online = null;
	private static Bitmap busy = null;
	private static Bitmap away = null;
	private static Bitmap block = null; 
	
	private static Bitmap error = null; 
	private static Bitmap connected = null;
	
	private static Bitmap chatroomAvatar = null;
	private static Bitmap chatroomIcon = null;
	private static Bitmap groupChatIcon = null;
	private static Bitmap mochat_online = null;
	
	//---read flag-------
	private static Bitmap inRead = null;
	private static Bitmap inUnread = null;
	private static Bitmap outRead = null;
	private static Bitmap outSent = null;
	private static Bitmap outDeliver = null;
	//-------------------------------------------------------------------------------------//
	
	private static int flag = 0; 
	
	/**
	 * Decodes each icon from the Resources of StaticReg.appCtx, so that context must be set before
	 * the first getter runs. Calling it again decodes every bitmap anew and replaces the shared
	 * references.
	 */
	public static void init()
	{
		offline = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.offline);
		invisible = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.invisible);
		online = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.online);
		busy = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.busy);
		away = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.away);
		block = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.block);
		
		error = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.error);
		connected = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.connected);
		monetIcon = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.chat_icon);
		mochat_online = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.mochat_online);

		inRead = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.iread);
		inUnread = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.iunread);
		outRead = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.read);
		outSent = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.trans);
		outDeliver = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.delivered);
		
		chatroomAvatar = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.chatroom);
		chatroomIcon = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.chatroom_icon);
		groupChatIcon = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.group_chat_icon);
		// The bit is set only after all decodes finish, so if a decode throws, flag stays clear
		// and the next getter calls init again.
		flag |= INIT_DONE; 
	}
	
	public static Bitmap getInvisible() {
		// The bit test is 1 only after init completes. With flag 0, (0 & 1) is 0, which differs
		// from INIT_DONE, so init runs.
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		return invisible; 
	}
	
	/**
	 * cat picks the source: 1 gives the app icon, 2 asks IMProtocol for the image of accType, 3
	 * gives the chatroom icon and 4 the group chat icon. Any other cat returns null.
	 */
	public static Bitmap getAccIcon(byte cat, byte accType, byte pre)
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		
		Bitmap rs = null; 
		switch(cat)
		{
		case 1:
			rs = monetIcon; 
			break;
		case 2:
			rs = IMProtocol.i().getProtocolImg(accType); 
			break;
		case 3:
			rs = chatroomIcon;
			break;
		case 4:
			rs = groupChatIcon;
			break;
		}
		return rs;
	}
	
	public static final Bitmap getBlocked()
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		return block; 
	}
	
	/**
	 * Codes 1, 2 and 3 give online, away and busy. Every other value, including 0 and negatives,
	 * falls to offline. For example, state 7 shows the offline icon.
	 */
	public static Bitmap getPrincipalStatus(byte state)
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		
	  Bitmap rs = null;

		switch(state) {
		case 1:
			rs = online; 
			break;
		case 2:
			rs = away; 
			break;
		case 3:
			rs = busy; 
			break;
		default:
			rs = offline; 
			break;
		}
		return rs;
	}
	
	/**
	 * Unlike getPrincipalStatus, this maps 0 to invisible and returns null for any value outside
	 * 0..3 instead of offline.
	 */
	public static Bitmap getAccStatus(byte state)
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		
		Bitmap rs = null; 
		
		switch(state)
		{
		case 0:
			rs = invisible; 
			break;
		case 1:
			rs = online; 
			break;
		case 2:
			rs = away; 
			break;
		case 3:
			rs = busy; 
			break;
		}
		return rs; 
	}
	
	public static Bitmap getChatroomAvatar()
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		
		return chatroomAvatar; 
	}
	
	public static Bitmap getChatroomIcon()
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		
		return chatroomIcon; 
	}
	
	public static Bitmap getError()
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		return error; 
	}
	
	public static Bitmap getConnected()
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		return connected; 
	}
	
	/**
	 * Codes 1 and 2 are incoming read and unread. Codes 3, 4 and 5 are outgoing sent, delivered
	 * and read. Any other code returns null.
	 */
	public static Bitmap getMessageStatusIcon(byte s)
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init(); 
		}
		
		Bitmap rs = null; 
		switch(s)
		{
		case 1:
			rs = inRead; 
			break;
		case 2:
			rs = inUnread; 
			break;
		case 3:
			rs = outSent; 
			break;
		case 4:
			rs = outDeliver;
			break;
		case 5:
			rs = outRead;
			break;
		}
		return rs; 
	}

	/**
	 * Every nonzero presence yields the same online icon. Presence 0 yields null, so no icon is
	 * drawn.
	 */
	public static Bitmap getMoChatPeerPresenceIcon(byte presence)
	{
		if(INIT_DONE != (flag & INIT_DONE))
		{
			init();
		}

		Bitmap rs;
		if( presence == 0 )
		{
			rs = null;
		}
		else
		{
			rs = mochat_online;
		}
		return rs;
	}
}
