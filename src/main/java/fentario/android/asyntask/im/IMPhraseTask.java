/*
 * Appends the chosen phrase in str to the chat page's input, then drops the page reference; null
 * text only clears.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.ui.ChatPage;
import fentario.android.asyntask.BaseTask;

public class IMPhraseTask extends BaseTask
{
	private ChatPage chat = null;
	public IMPhraseTask(ChatPage s)
	{
		super(IM_PHRASE_TASK);
		chat = s;
	}
	
	public void perform()
	{
		if (str != null)
		{
			chat.appInput(str);
		}
		clear();
	}
	
	public void clear()
	{
		super.clear();
		chat = null;
	}
}
