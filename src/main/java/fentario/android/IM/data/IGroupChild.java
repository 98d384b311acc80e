/*
 * Contract for a row under a group header, covering its avatar, text, second line, icons, id,
 * click action and one of the TYPE child kinds.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;

public interface IGroupChild 
{
	public static final byte TYPE_CONTACT = 0;
	public static final byte TYPE_CHATSESSION = 1;
	public static final byte TYPE_ACCOUNT_BUTTON = 2;

	public Bitmap getAvatar();
	public String getDisplay();
	public MessageInfor getSecondLine();
	public Bitmap getAdditionalIcon();
	public Bitmap GetRightIcon();
	public boolean IsGrayIcon();
	public int GetCID();
	public void click();
	public byte GetChildType();
}
