/*
 * Sends a file to a chat session in two steps. showSending posts a "Sending file..." system
 * message and registers its id with the session id. perform then uploads the path in str under
 * that id.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.ChatSession;
import fentario.android.agent.SysInforAgent;
import fentario.android.asyntask.BaseTask;
import fentario.android.config.MoColor;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class IMSendFileTask extends BaseTask
{
	private ChatSession chat = null;
	/**
	 * perform must follow showSending, or the upload is keyed by -1.
	 */
	private long fMsgId = -1;
	public IMSendFileTask(ChatSession s)
	{
		super(SEND_FILE);
		chat = s;
	}

	public void showSending()
	{
		fMsgId = chat.sendTextMsg(TSLProxy.trans("Sending file..."), 9, MoColor.DEFAULT_IM_MSG_SYS_COLOR);
	
		SysInforAgent.RegisterIMSendingFileMsg(fMsgId, chat.getSId());
	}
	
	@Override
	public void perform()
	{
		SystemProxy.uploadFile(Long.toString(fMsgId), str);
		clear();
	}
	
	@Override
	public void clear()
	{
		super.clear();
		chat = null;
	}
}
