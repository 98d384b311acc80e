/*
 * Address-book contact shown as a Principal of category 5, holding a name, a mobile number and the
 * server's flag bitmask. Its id comes from a local counter rather than the server, so each rebuild
 * of the list gives contacts new ids. Clicking issues an invite command for the mobile number;
 * most chat-related members return null or false or do nothing.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.graphics.Bitmap;

import fentario.android.IM.ChatSession;
import fentario.android.command.CMDWrapper;
import fentario.android.common.UIUtil;

public class AddrBookPrincipal extends Principal 
{
	/**
	 * Bits of fAPFlags as received in each friend's flags field; for example, 5 means highly
	 * recommended and joined but not yet invited.
	 */
	public static final int FLAGS_HIGHLY_RECOMMANDED = 0x1;
	public static final int FLAGS_HAS_INVITED = 0x2;
	public static final int FLAGS_JOINED_BUT_NOT_FRIEND = 0x4;
	private String fName = null;
	private String fMobile = null;
	//AddressBook flags
	private int fAPFlags = 0x00;
	private int fChildID = -1;
	
	public AddrBookPrincipal(String name, String mobile, int flags)
	{
		category = 5;
		// The per-instance id serves as GetCID, the primary key and the adapter item id.
		fChildID = PrincipalGroupAdapter.GetNextID();
		fAPFlags = flags;
		// Null inputs become empty strings, so getDisplay, passFilter and click never see null.
		fName = (name==null?"":name);
		fMobile = (mobile==null?"":mobile);
	}
	
	public String GetMobile()
	{
		return fMobile;
	}
	
	public boolean HasJoined()
	{
		return FLAGS_JOINED_BUT_NOT_FRIEND == (fAPFlags&FLAGS_JOINED_BUT_NOT_FRIEND);
	}

	public boolean HasInvited()
	{
		return FLAGS_HAS_INVITED == (fAPFlags&FLAGS_HAS_INVITED);
	}

	/**
	 * Sets or clears only the invited bit and leaves the others; for example, 0x3 with false
	 * becomes 0x1.
	 */
	public void MarkHasInvited(boolean invited)
	{
		if(invited)
			fAPFlags |= FLAGS_HAS_INVITED;
		else
			fAPFlags &= (~FLAGS_HAS_INVITED);
	}

	public boolean IsHighlyRecommanded()
	{
		return FLAGS_HIGHLY_RECOMMANDED == (fAPFlags&FLAGS_HIGHLY_RECOMMANDED);
	}
	
	public void changeStatus(byte st)
	{
	}
	
	public void clear()
	{
	}
	
	public void click()
	{
		// Builds the invite command by appending the mobile number to the command string.
		CMDWrapper.executeCmds( "moapp:mochat:ShowInviteAddrFriend?invitee=" + GetMobile(), null, 2052); 
	}
	
	public Bitmap getAvatar()
	{
		return UIUtil.getDefAvatar();
	}
	
	public String getDisplay()
	{
		return fName;
	}
	
	public String getLastMessage()
	{
		return null;
	}
	
	public MessageInfor getLastShowing()
	{
		return null;
	}
	
	public MessageInfor getSecondLine()
	{
		return null;
	}
	
	public String getPrimaryKey()
	{
		return Integer.toString(fChildID);
	}
	
	public ChatSession getSession()
	{
		return null;
	}
	
	public String getTagline() { return null; }

	public Bitmap getTypeIcon()
	{
		return null;
	}
	
	public boolean hasMessage() { return false; }
	
	public boolean inChat() { return false; }
	
	public void longClick(Context ctx)
	{
	}

	public void update(Principal p)
	{
	}

	@Override
	public int GetCID() 
	{
		return fChildID;
	}

	@Override
	public boolean IsGrayIcon() 
	{
		return false;
	}

	@Override
	public boolean passFilter(String key) 
	{
		// Expects the key already lower-cased, as CommonPrincipalAdapter.FilterBy supplies it, and
		// matches a substring of either the name or the mobile number.
		return ((fName!=null)&&fName.toLowerCase().contains(key)) || ((fMobile!=null)&&fMobile.toLowerCase().contains(key));
	}
}
