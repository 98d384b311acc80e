/*
 * Sends an add-pin request with the entered text and a new message id, or asks for a pin when the
 * text is empty.
 */
package fentario.android.asyntask.im;

import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.sys.MessageId;
import fentario.android.sys.TSLProxy;

public class AddPinTask extends BaseTask
{
	public AddPinTask()
	{
		super(0);
	}
	
	@Override
	public void perform()
	{
		if (false == Util.isEmpty(str))
		{
		
			// The next id is a long cast to int, so only its low 32 bits travel in the packet.
			MonetPacket pkt = PrivateChatPayload.genAddPin((int)MessageId.getNextLId(), str);
			NetworkProxy.i().sendPacket(pkt);
			CMDWrapper.showNote(TSLProxy.trans("Your request has been sent."));
		}
		else
		{
			CMDWrapper.showNote(TSLProxy.trans("Please input the pin."));
		}
		
	}

}
