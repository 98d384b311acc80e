/*
 * Header of the chats group. Its label shows a translated count taken from PrincipalGroupAdapter.
 * The new-message star appears only while the group is collapsed and SetHasNewMsg has flagged new
 * messages. Expansion state is kept from onStateChanged.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import fentario.android.IM.IMIcon;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.sys.TSLProxy;

public class ChatsessionHeader implements IGroupHeader
{
	private boolean fIsExpanded = false;
	private int fGroupID = 0;
	private boolean fHasNewMsg = false;
	/**
	 * The star bitmap is fetched once, when the header is constructed.
	 */
	private Bitmap fNewMsgStar = IMIcon.getMessageStatusIcon((byte) 2);
	
	public ChatsessionHeader() 
	{
		// The group id comes from the same counter that AddrBookPrincipal uses for its ids.
		fGroupID = PrincipalGroupAdapter.GetNextID();
	}
	
	public void SetHasNewMsg(boolean hasNew)
	{
		fHasNewMsg = hasNew;
	}
	
	@Override
	public String GetDisplay() 
	{
		return String.format(TSLProxy.trans("Chats (%d)"), PrincipalGroupAdapter.I().GetChatsessionCount());
	}
	
	public Bitmap GetTypeIcon() 
	{
		// For example, new messages while expanded give no icon, because the open list already
		// shows them.
		return fHasNewMsg&&!fIsExpanded?fNewMsgStar:null;
	}

	@Override
	public byte GetGroupType() 
	{
		return TYPE_CHATSESSION;
	}

	@Override
	public boolean IsGrayTypeIcon() 
	{
		return false;
	}

	@Override
	public int GetGID() {
		return fGroupID;
	}

	@Override
	public Drawable GetIndCollapsed() 
	{
		// The indicator drawables are loaded from resources on every call.
		return StaticReg.appCtx.getResources().getDrawable(R.drawable.triangleright);
	}

	@Override
	public Drawable GetIndExpanded() 
	{
		return StaticReg.appCtx.getResources().getDrawable(R.drawable.triangledown);
	}

	@Override
	public void onStateChanged(boolean isExpanded) 
	{
		fIsExpanded = isExpanded;
	}

	@Override
	public boolean GetIsExpanded() 
	{
		return fIsExpanded;
	}

}
