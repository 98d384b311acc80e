/*
 * Sends the image path in obj to the chat session, with a flag that is true when arg equals
 * 16646145, then drops the session.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.ChatSession;
import fentario.android.asyntask.BaseTask;

public class IMSendImageTask extends BaseTask
{
	private ChatSession chat = null;
	
	public IMSendImageTask(ChatSession s)
	{
		super(SEND_IMAGE);
		chat = s;
	}
	
	public void perform()
	{
		chat.sendImgMsg((String)obj, (arg == 16646145));
		clear();
	}
	
	public void clear()
	{
		super.clear();
		chat = null;
	}
}
