/*
 * Lists chat-room peers. When one is picked by its index in arg, it builds a PeerActionTask for
 * that peer and opens MoListActivity with the new task's id under "TASKID", so the next list shows
 * that peer's actions.
 */
package fentario.android.asyntask.im;

import android.content.Intent;

import java.util.ArrayList;

import fentario.android.IM.ChtRoomPeer;
import fentario.android.MainActivity;
import fentario.android.activity.MoListActivity;
import fentario.android.asyntask.ListTask;

public class ShowPeerTask extends ListTask
{
	private ArrayList<ChtRoomPeer> peers = null;
	public ShowPeerTask(ArrayList<ChtRoomPeer> ps)
	{
		peers = ps;
		adpt = new PeerAdapter(peers);
	}
	
	@Override
	public void perform()
	{
		ChtRoomPeer peer = peers.get(arg);
		PeerActionTask tsk = new PeerActionTask(peer);
		
		Intent i = new Intent(MainActivity.i(), MoListActivity.class);
		i.putExtra("TASKID", tsk.getId());
		MainActivity.i().startActivity(i);
		
	}
	
	@Override
	public void clear()
	{		
		peers = null;
		super.clear();	
	}
}
