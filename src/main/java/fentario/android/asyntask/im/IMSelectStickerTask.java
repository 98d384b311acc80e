/*
 * Handles a sticker pick for a private chat, reading a bitmap, a URL and a third string from the
 * obj array at indexes 0, 1 and 2.
 */
package fentario.android.asyntask.im;

import android.graphics.Bitmap;

import fentario.android.IM.PrivateChat;
import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;
import fentario.android.script.ScriptDB;

public class IMSelectStickerTask extends BaseTask
{
	private final static String DB_KEY_SEND_STICKERS = "mochat:SendSticker:toId";
    private PrivateChat chat = null;
	
	public IMSelectStickerTask(PrivateChat sess)
	{
		super(SELECT_STICKER_TASK);
    	chat = sess;
	}
	
	@Override
	public void perform()
	{
        if (chat != null)
        {
	    	Object[] args = (Object[])obj;
			String url = (String)args[1];
			
			// This one URL stores the chat's session id in memory under a fixed key and runs the
			// sticker command instead of sending; any other URL sends the picked sticker directly.
			if ("mochat:SendSticker".equals(url))
			{
	            ScriptDB.memSave(DB_KEY_SEND_STICKERS, chat.getSId());
	            CMDWrapper.executeCmds(0, "moapp:mochat:SendSticker", null, 4);
			}
			else
			{
				chat.SendSticker((Bitmap)args[0], url, (String)args[2]);
			}
        }
	}
	
	@Override
	public void clear()
	{
        super.clear();
		chat = null;
	}
}
