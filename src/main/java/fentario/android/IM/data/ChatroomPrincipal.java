/*
 * Chatroom entry of category 3, identified by its room id. Its session is looked up by that id in
 * PrincipalGroupAdapter, and its preview line comes from that session's latest message. clear
 * releases the name and avatar.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.graphics.Bitmap;

import fentario.android.IM.BitmapWrapper;
import fentario.android.IM.ChatSession;
import fentario.android.IM.IMIcon;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.ChatroomImgMessage;
import fentario.android.IM.msg.ChatroomSystemMessage;
import fentario.android.IM.msg.ChatroomTextMessage;
import fentario.android.IM.ui.PrincipalLongClickDialog;
import fentario.android.command.CMDWrapper;
import fentario.android.sys.TSLProxy;

public class ChatroomPrincipal extends Principal
{
	private int roomId = 0;
	private String roomName = null;
	private BitmapWrapper avatar = null;
	


	public ChatroomPrincipal(String name, int id)
	{
		category = 3;
		avatar = new BitmapWrapper();
		avatar.img = IMIcon.getChatroomAvatar();
		roomId = id;
		roomName = name;
		presence = 1;
	}
	
	public void update(Principal p) 
	{
	}

	public void clear()
	{
		roomName = null;
		avatar = null;
	}

	public void click()
	{
		// Enters the room's session through a command string keyed by roomId.
		CMDWrapper.executeCmds( "mochatroom:EnterSession?sessionId=" + roomId, null, 4); 
	}

	public Bitmap getAvatar()
	{
		return avatar.img;
	}

	public String getDisplay()
	{
		return roomName;
	}

	public String getLastMessage()
	{
		return null;
	}

	public String getPrimaryKey()
	{
		return Integer.toString(roomId);
	}

	public ChatSession getSession()
	{
		// The session is not held here; each call looks it up by room id.
		return PrincipalGroupAdapter.I().getChtRoomById(roomId);
	}

	public String getTagline()
	{
		return null;
	}

	public boolean hasMessage()
	{
		return true;
	}

	public boolean inChat()
	{
		return true;
	}

	public void longClick(Context ctx)
	{
		PrincipalLongClickDialog.getDialog(this, ctx, 0).show();
	}

	public Bitmap getTypeIcon()
	{
		return IMIcon.getAccIcon(category, type, (byte) 1);
	}

	public void changeStatus(byte st)
	{
	}

	public int GetCID() 
	{
		return roomId;
	}

	public boolean IsGrayIcon() 
	{
		return false;
	}

	/**
	 * Returns null when the session has no last message. The type is 2 for an incoming message
	 * while new messages exist, 1 for an incoming message otherwise, and 8 for an outgoing one.
	 * The text is the message body, the translated "An image" for images, or otherwise the system
	 * message text.
	 */
	@Override
	public MessageInfor getLastShowing() 
	{
		ChatSession se = getSession();
		AChatMessage chat = se.getLastMsg(0);
		if(chat == null)
			return null;
		boolean hasNew = se.hasNewMsg();
		MessageInfor rs = new MessageInfor();
		if(chat.isIncoming())
		{
			if(hasNew)
				rs.type = 2;
			else
				rs.type = 1;
		}
		else
		{
			rs.type = 8;
		}
		if(chat instanceof ChatroomTextMessage)
			rs.txt = ((ChatroomTextMessage)chat).getMsgText();
		else if(chat instanceof ChatroomImgMessage)
			rs.txt = TSLProxy.trans("An image");
		else
			rs.txt = ((ChatroomSystemMessage)chat).GetMsgText();
		return rs;
	}

	public MessageInfor getSecondLine() 
	{
		return null;
	}

	@Override
	public boolean passFilter(String key) 
	{
		// Only the room name is matched, against a key expected in lower case.
		return (roomName!=null) && roomName.toLowerCase().contains(key);
	}
}
