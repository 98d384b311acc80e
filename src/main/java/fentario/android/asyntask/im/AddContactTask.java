/*
 * Once the quick-input step has put text in str, sends an add-contact request for the held account
 * and then confirms it with a note.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.data.IMPrincipal;
import fentario.android.asyntask.QuickInputTask;
import fentario.android.command.CMDWrapper;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;
import fentario.android.sys.TSLProxy;

public class AddContactTask extends QuickInputTask
{
	private IMPrincipal acc = null;
	public AddContactTask(int pageId, IMPrincipal acc)
	{
		super(pageId, null, 0);
		this.acc = acc;
	}
		
	public void perform()
	{
		if (str != null)
		{
			MonetPacket pkt = IMPayload.genAddContactPacket(acc, str);
			NetworkProxy.i().sendPacket(pkt);
			CMDWrapper.showNote(TSLProxy.trans("Your request has been sent."));
		}

		// clear runs whether or not any input was given, so the account reference is dropped even
		// when no request is sent.
		clear();
	}
	
	public void clear()
	{
		super.clear();
		acc = null;
	}
}
