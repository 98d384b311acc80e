package fentario.android.IM;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import fentario.android.IM.data.IGroupChild;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.ATextMessage;
import fentario.android.IM.msg.IGroupMessage;
import fentario.android.IM.msg.IMoChatMessage;
import fentario.android.IM.msg.MoChatNotificationMsg;
import fentario.android.IM.msg.MoChatStickerMsg;
import fentario.android.IM.msg.MoChatTransferMessage;
import fentario.android.IM.ui.ChatPage;
import fentario.android.FentarioApp;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.MoColor;
import fentario.android.framework.UIHandler;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.ConnectioinChangeReceiver;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.TSLProxy;

public abstract class ChatSession implements IGroupChild
{
	public static final String SESSION_TYPE = "type";
	public static final String SESSION_ID = "seId";

	public static final String FROM_ID = "fr";
	public static final String TO_ID = "to";

	public static final String CONTENT = "msgs";
	public static final String LAST_MSG_TIMESTAMP = "lastMsgTS";

	public static final int	RESET_NEW_MSG_NUM = 1;
	public static final int NO_RESET_NEW_MSG_NUM = 0;
	// no note or status icon
	public static final int NO_SHOW_NOTE = 0x02;
	public static final int OLD_SEND_FILE = 0x08;

	// for sending
	public static final int NO_NETWORK_SEND 			= 0x01;
	public static final int CHECK_REDUNDANCY 			= 0x10;
	public static final int SEND_BROADCAST 				= 0x20;
	public static final int NO_COUNT_NEW 				= 0x04;
	public static final int FORCE_SCROLL 				= 0x40;
	public static final int NO_SOUND_VIBREATION 	= 0x80;

	// typing status
	public static final byte IS_TYPING 						= 0x01;
	public static final byte STOP_TYPING 					= 0x02;

	protected static final int INTERVAL = 8000;
	protected static final int TIME_OUT = 10000;

	// unknown type
	public static final byte UNKNOWN 	= 0;
	// single user chat
	public static final byte PRIVATE_CHAT 	= 2;
	public static final byte CHATROOM 	= 1;
	public static final byte PUB_IM 		= 3;
	public static final byte GROUP_CHAT 	= 4;

	public static final int NORMAL_NOTE = 0x1301;
	public static final int SILENT_NOTE = 0x0001;
	private int  fChildID=0;//for group tree
	public static final int MAX_MESSAGE_NUM = 100;
	public static final int MESSAGE_DEL_STEP = MAX_MESSAGE_NUM / 2;
	protected long fLastMsgTimeStamp=0;

	private WeakReference<ChatPage> fChatPageRef = null;
	protected boolean fIsHisDirty = false;
	protected ArrayList<AChatMessage> msgs = new ArrayList<AChatMessage>();
	protected ArrayList<MoMenuItem> menus = new ArrayList<MoMenuItem>();

	public ArrayList<AChatMessage> getAllMsg()
	{
		newMsgNum = 0;
		return msgs;
	}

	public AChatMessage getLastMsg(int mode)
	{
		AChatMessage ret = null;
		int index;
		synchronized(msgs)
		{
			for(index = msgs.size()-1; index >= 0;)
			{
				ret = msgs.get(index--);
				if(RESET_NEW_MSG_NUM == (mode & RESET_NEW_MSG_NUM))
					newMsgNum = 0;
				if(null!=ret.getSender())
					break;
			}
		}
		return ret;
	}

	public final boolean hasMsg()
	{
		return msgs.size() > 0;
	}
	public final void addMsg(AChatMessage msg)
	{
		addMsg(msg, NORMAL_NOTE,Util.getCurtime());
	}
	private final void bsearch(AChatMessage msg,boolean[] results)
	{
		synchronized(msgs)
		{
			int r = msgs.size()-1;
			for(int i=r; i >= 0; i--)
			{
				AChatMessage tmp = msgs.get(i);
				if(tmp.isIncoming())
				{
					int type = tmp.getType();
					if(256 == type && tmp instanceof IMoChatMessage)
					{
						IMoChatMessage ctmp = (IMoChatMessage)tmp;
						if(ctmp.IsPushed())
						{
							msgs.remove(i);
							results[1] = true;
						}
						else if(Util.stringEqual(((IMoChatMessage)msg).getMessageString(), ctmp.getMessageString()))
						{
							results[0] = true;
						}
					}
					else if(1024 == type)
					{
						IGroupMessage ctmp = (IGroupMessage)tmp;
						if(Util.stringEqual(((IGroupMessage)msg).getMessageString(), ctmp.getMessageString()))
						{
							results[0] = true;
						}
					}
				}
			}
		}
	}

	public final void addMsg(AChatMessage msg, int mode, long sortTime)
	{
		boolean del = false;
		synchronized(msgs)
		{
			if(CHECK_REDUNDANCY == (mode & CHECK_REDUNDANCY)
					&& (256 == msg.getType()
							|| 1024 == msg.getType()))
			{
				boolean[] results = {false, false};
				bsearch(msg, results);
				del = results[1];
				// duplicate message, drop it
				if(results[0])
					return;
			}

			if(msgs.size() > MAX_MESSAGE_NUM)
			{
				final UIHandler h = UIHandler.i();
				for(int i=0; i < MESSAGE_DEL_STEP; i++)
				{
					h.PostClear(msgs.remove(0));
				}
				del = true;
			}
			msgs.add(msg);
			fLastMsgTimeStamp = sortTime;
		}

		boolean toAlert=false;
		if(NO_SHOW_NOTE != (mode & NO_SHOW_NOTE))
		{
			toAlert = (FentarioApp.inBackground() | !ConnectioinChangeReceiver.IsScreenOn()) | !active;
		}
		if(!toAlert)//not alert
		{
			final ChatPage CPage = getChatPageRef();
			if(CPage!=null)
			{
				if(del)
				{
					CPage.RebuildContents();
				}
				else
				{
					CPage.UpdateMsg(msg,FORCE_SCROLL==(mode & FORCE_SCROLL));
					newMsgNum = 0;
				}
			}
		}
		else//when not active, etc
		{
			// update the unread count
			if(NO_COUNT_NEW != (mode & NO_COUNT_NEW))
				newMsgNum++;
			CMDWrapper.updateChat(16);

			if(!active)
				PrincipalGroupAdapter.I().OnChatsessionUpdated(true,true);
			// show alert
			if(NO_SHOW_NOTE != (mode & NO_SHOW_NOTE))
			{
				String cmd = null;
				String menuname = null;
				switch(sessionType)
				{
					case PRIVATE_CHAT:
					case PUB_IM:
					case GROUP_CHAT:
						cmd = "mochatroom:EnterSession?sessionId="+getSId();
						switch(msg.getCategory())
			      {
			      case 1:
			      	ATextMessage txt = (ATextMessage)msg;
							menuname = txt.getSender()+": "+txt.getMsgText();
			        break;

			      case 2:
							menuname = String.format(TSLProxy.trans("%s sent you a picture"), msg.getSender());
			      	break;
			      case 3:
			        if(msg instanceof MoChatTransferMessage)
								menuname = String.format(TSLProxy.trans("%s sent you a file"), ((MoChatTransferMessage)msg).getSender());
			        break;
			      case 6:
			        if(msg instanceof MoChatStickerMsg)
								menuname = String.format(TSLProxy.trans("%s sent you a sticker"), ((MoChatStickerMsg)msg).getSender());
			        break;
			      case 5:
			        if(msg instanceof MoChatNotificationMsg)
			        	menuname = msg.getSender()+": "+((MoChatNotificationMsg)msg).GetTitle();
			        break;
			      default:
			              break;
			      }
						if(null != menuname)
							NoteProxy.updateNote((NO_COUNT_NEW == (mode & NO_COUNT_NEW) ? 0 : 0x1000) | (NO_SOUND_VIBREATION == (mode & NO_SOUND_VIBREATION) ? 0 : 0x300) | 1, menuname, cmd);
						break;
					default:
						break;
				}
			}
		}
	}

	private String sessionId = null;
	protected byte sessionType = UNKNOWN;
	private boolean active = false;
	private int newMsgNum = 0;
	private byte typingStatus = STOP_TYPING;
	private Timer tm = null;
	private long latest = 0;

	public ChatSession(String sid, byte type)
	{
		sessionId = sid;
		sessionType = type;
		fChildID = PrincipalGroupAdapter.GetNextID();
	}

	public byte getType()
	{
		return sessionType;
	}
	public abstract String getName();

	// for normal messaging
	public String getSId()
	{
		return sessionId;
	}

	public void setSId(String value)
	{
		sessionId = value;
	}

	public byte getDstAccType()
	{
		return 0;
	}

	public abstract Bitmap getStatusIcon();

	public abstract void enter();

	public abstract void end();

	public abstract void SetBlocked(boolean b);

	public ArrayList<MoMenuItem> getMenu(boolean flag)
	{
		if(flag)
		{
			updateMenu();
		}
		return menus;
	}

	protected abstract void updateMenu();

	public void clearMenu()
	{
		menus.clear();
	}

	public void addMenu(MoMenuItem mi)
	{
		menus.add(0,mi);
	}

	public boolean isActive()
	{
		return active;
	}

	public abstract Bitmap getChatIcon();

	//when clicked, also changed the new msgs
	public final void setActive(boolean flag)
	{
		if(flag)
		{
			newMsgNum = 0;
			boolean dirty = false;
			synchronized(msgs)
			{
				for(AChatMessage msg:msgs)
				{
					if(msg instanceof IMoChatMessage)
						dirty |= ((IMoChatMessage)msg).reportDeliverStatus((byte)4);
					else if(msg instanceof IGroupMessage)
						dirty |= ((IGroupMessage)msg).SetIsRead();
				}
			}
			if(dirty)
				SetHisDirty();
			NoteProxy.releaseChatNote(sessionId);
		}
		active = flag;
	}

	public boolean hasNewMsg()
	{
		return newMsgNum > 0;
	}

	public int getNewMsgNum()
	{
		return newMsgNum;
	}

	//sessions
	public void sendTextMsg(String msg)
	{
		sendTextMsg(msg,6);
	}

	public void sendTextMsg(String msg, int mode)
	{
		updateTyping(STOP_TYPING);
		sendTextMsg(msg,mode,MoColor.DEFAULT_TEXT_FG_COLOR);
	}

	/**
	 * Clears all messages of this session.
	 *
	 * @param deleteCache	- also delete the cached data of each message
	 */
	public final void removeContent(boolean deleteCache)
	{
		synchronized(msgs)
		{
			for(AChatMessage m:msgs)
			{
				m.Clear();
				if(deleteCache)
					m.DeleteCache();
			}
			msgs.clear();
		}
	}

	public void clear(boolean isNull)
	{
		active = false;
		sessionId = null;
		if(isNull)
			fIsHisDirty = false;
		synchronized(msgs)
		{
			for(AChatMessage m:msgs)
			{
				m.Clear();
			}
			msgs.clear();
			msgs = null;
		}
		final int len = menus.size();
		for(int i=0; i < len; i++)
		{
			menus.get(i).clear();
		}
		menus.clear();

		if(fChatPageRef!=null)
			fChatPageRef.clear();
	}

	public void clearViews()
	{
		synchronized(msgs)
		{
			for(AChatMessage m:msgs)
			{
				m.clearViews();
			}
		}
	}

	public abstract void sendPing();

	public abstract void sendImgMsg(String path, boolean b);

	public abstract long sendTextMsg(String msg,int mode,int color);

	//status handling
	protected final boolean toSend()
	{//return true if interval from last msg too long
		final long cur = Util.getCurtime();
		boolean ret = false;
		if(INTERVAL < (cur-latest))
		{
			latest =cur;
			ret = true;
		}
		return ret;
	}

	public abstract void sendTyping(byte status);

	public final boolean isTyping()
	{
		return typingStatus == IS_TYPING;
	}

	public final void updateTyping(byte newStatus)
	{
		typingStatus = newStatus;
		if(typingStatus == IS_TYPING)
		{
			if(tm!=null)
			tm.cancel();
			tm = new Timer();
			tm.schedule(new TimeoutTask(),TIME_OUT);
		}
		else
		{
			latest=0;
			if(tm != null)
			{
				tm.cancel();
				tm = null;
			}
		}
		if(active)
			CMDWrapper.updateChat(2);
	}

	private class TimeoutTask extends TimerTask
	{
		public final void run()
		{
			typingStatus = STOP_TYPING;
			if(active)
				CMDWrapper.updateChat(2);
		}
	}

	//ui
	public abstract void ViewProfile();

	public abstract Bitmap getContactTypeIcon();

	//group chat
	public byte GetChildType()
	{
		return 1;
	}

	public boolean IsGrayIcon()
	{
		return false;
	}

	public Bitmap getAvatar()
	{
		return getChatIcon();
	}

	public String getDisplay()
	{
		return getName();
	}

	public Bitmap GetRightIcon()
	{
		return this.getContactTypeIcon();
	}

	public int GetCID()
	{
		return this.fChildID;
	}

	public synchronized void UpdateChatPageRef(ChatPage cp, boolean isClear)
	{
		if(isClear)
		{
			if(null !=fChatPageRef )
			{
				if(fChatPageRef.get()==cp)
				{
					fChatPageRef.clear();
					fChatPageRef=null;
				}
			}
		}
		else
		{
			if(fChatPageRef!=null)
				fChatPageRef.clear();
			fChatPageRef = new WeakReference<ChatPage>(cp);
		}
	}

	private synchronized ChatPage getChatPageRef()
	{
		return (fChatPageRef==null) ? null : fChatPageRef.get();
	}

	public long GetLastMsgTimestamp()
	{
		return fLastMsgTimeStamp;
	}

	public final void SetHisDirty()
	{
		synchronized(this)
		{
			fIsHisDirty = true;
		}
	}

	public final void SaveIfDirty()
	{
		if(fIsHisDirty)
		{
			save();
			fIsHisDirty = false;
		}
	}

	public void save()
	{
		fIsHisDirty = false;
	}

	public boolean IsRecpOnline()
	{
		return true;
	}

	public long GetLastLoginTime()
	{
		return 0;
	}
	public abstract boolean PassFilter(String filter);
}
