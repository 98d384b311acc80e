/*
 * Ends the chat on a page by removing the current session's content, calling switchChat(2), and
 * stopping any transfer, in that order.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.ui.ChatPage;
import fentario.android.asyntask.BaseTask;

public class EndChatTask extends BaseTask
{
	private ChatPage pg = null;
	
	public EndChatTask(ChatPage p)
	{
		super(0);
		pg = p;
	}
	
	public void perform()
	{
		pg.curSes.removeContent(true);
		pg.switchChat(2);
		pg.stopTransfer();
	}
	
	@Override
	public void clear()
	{
		super.clear();
		pg = null;
	}
}
