/*
 * Shows the peers of one ChatRoom as a list page. The adapter is built on the room's own peer
 * list, so the rows follow that list's order. Tapping a row wraps that peer in a PeerActionTask
 * and opens MoListActivity for it.
 */
package fentario.android.IM;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.activity.MoListActivity;
import fentario.android.asyntask.im.PeerActionTask;
import fentario.android.asyntask.im.PeerAdapter;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

public class ChatPeerPage extends ListView implements IPage {
	/**
	 * The page flag is fixed: setPageFlag ignores its argument, so getPageFlag always returns this
	 * value.
	 */
	private final int flag = PageFlags.CHAT_ROOM_PEER_PAGE;
	private ChatRoom cht = null;
	public ChatPeerPage(ChatRoom room) {
		super(StaticReg.appCtx);
		cht = room;
		// The adapter receives the same list object that getPeers returns, not a copy taken here,
		// so ChatRoom's later edits show once the adapter is notified.
		PeerAdapter adpt = new PeerAdapter(cht.getPeers());
        setAdapter(adpt);
        // Field initializers run after super() and before this body, so click is already set when
        // it is registered here.
        setOnItemClickListener(click);
        setCacheColorHint(Color.TRANSPARENT);
	}
	@Override
	public void OnAttached() {
		
	}
	@Override
	public void clear() {
		// After this, cht is null, and a row tap would dereference it in onItemClick.
		cht = null;
	}
	@Override
	public void RequestInitFocus() {
		requestFocus(View.FOCUS_DOWN, null);
	}
	@Override
	public ArrayList<MoMenuItem> getMenu() {
		// There is no page menu, and performMenu reports every index as handled.
		return null;
	}
	@Override
	public int getPageFlag() {
		return flag;
	}
	@Override
	public String getTitle() {
		return TSLProxy.trans("Peers");
	}
	@Override
	public boolean performMenu(int idx) {
		return true;
	}
	@Override
	public boolean rightMenu() {
		return false;
	}
	@Override
	public void setPageFlag(int flag) {
		
	}
	private  AdapterView.OnItemClickListener click = new  AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The position indexes the room's peer list directly, which matches the adapter only
            // because both share that list.
            ChtRoomPeer peer = cht.getPeers().get(position);
            PeerActionTask peerTask = new PeerActionTask(peer);
            Intent intent = new Intent(MainActivity.i(), MoListActivity.class);
            // The intent carries just the task id under the key TASKID, not the peer.
            intent.putExtra("TASKID", peerTask.getId());
            MainActivity.i().startActivity(intent);
        }
	};
}
