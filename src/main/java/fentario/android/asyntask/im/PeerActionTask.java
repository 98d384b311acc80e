/*
 * Lists a chat-room peer's actions and runs the command of the one picked, by its index in arg.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.ChtRoomPeer;
import fentario.android.asyntask.ListTask;
import fentario.android.command.CMDWrapper;
import fentario.android.menu.MoMenuItem;

public class PeerActionTask extends ListTask
{
    private ChtRoomPeer peer = null;
	
    public PeerActionTask(ChtRoomPeer p)
	{
    	peer = p;
    	adpt = new ActionAdapter(p.getActions());
	}
	
	@Override
	public void perform()
	{
		// The actions are fetched from the peer again here, so arg must be a valid index into that
		// list.
		MoMenuItem i = peer.getActions().get(arg);
		CMDWrapper.executeCmds(i.action, null, 4);
		clear();
	}
	
	@Override
	public void clear()
	{		
		peer = null;
		super.clear();	
	}
}
