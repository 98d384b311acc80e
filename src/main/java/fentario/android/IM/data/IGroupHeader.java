/*
 * Contract for an expandable group header, covering its label, type icon, TYPE kind, id and both
 * indicators. Its expansion state is set through onStateChanged and read back through
 * GetIsExpanded.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface IGroupHeader 
{
	public static final byte TYPE_MOCHAT_ACCOUNT = 0;
	public static final byte TYPE_CHATSESSION = 1;
	public static final byte TYPE_REQUEST = 2;
	public static final byte TYPE_LINKITEM = 3;
	public static final byte TYPE_IM_ACCOUNT = 4;

	public String GetDisplay();
	public Bitmap GetTypeIcon();
	public boolean IsGrayTypeIcon();
	public byte GetGroupType();
	public int GetGID();
	public Drawable GetIndCollapsed();
	public Drawable GetIndExpanded();
	public void onStateChanged(boolean isExpanded);
	public boolean GetIsExpanded();
}
