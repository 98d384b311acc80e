/*
 * Answers a friend request between two principals. perform turns the integer argument into an
 * accept or reject packet and sends it, and clear drops both principal references.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.asyntask.BaseTask;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;

public class IMAcceptFriendTask extends BaseTask
{
	private AccountPrincipal frm = null;
	private IMPrincipal to = null;
	public IMAcceptFriendTask(AccountPrincipal f, IMPrincipal t)
	{
		super(0);
		frm = f;
		to = t;
	}
	
	@Override
	public void perform()
	{
		MonetPacket pkt = null;
		// Only -1 (Accept) and -3 (Reject) produce a packet, passing true and false; any other arg sends nothing.
		switch (arg)
		{
		case -1:
			// The other side is named by the target principal's name rather than by the principal
			// object.
			pkt = IMPayload.genAcceptContact(frm, to.getName(), true);
			break;
		case -3:
			pkt = IMPayload.genAcceptContact(frm, to.getName(), false);
			break;
		}
		
		if (pkt != null)
		{
			NetworkProxy.i().sendPacket(pkt);
		}
	}
	
	@Override
	public void clear()
	{		
		frm = null;
		to = null;
		super.clear();	
	}
}
