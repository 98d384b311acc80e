/*
 * Shows chat-room peers as one-line rows of display text, in the default text colour, aligned
 * right when the layout is right-to-left.
 */
package fentario.android.asyntask.im;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.IM.ChtRoomPeer;
import fentario.android.config.ConfigProxy;
import fentario.android.config.MoColor;
import fentario.android.sys.SystemProxy;

public class PeerAdapter extends BaseAdapter
{
	private ArrayList<ChtRoomPeer> peers = null;
	public PeerAdapter(ArrayList<ChtRoomPeer> ps)
	{
		peers = ps;
	}
	
	@Override
	public int getCount() 
	{
		return peers.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// getItem returns the position, not the peer, so callers look the peer up by index, as
		// ShowPeerTask does.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		TextView txt;
		if (convertView == null) 
		{
			txt = (TextView)SystemProxy.inflat(android.R.layout.simple_list_item_1, parent);
			// The colour is set only when a row is first inflated; recycled rows keep it.
			txt.setTextColor(MoColor.DEFAULT_TEXT_FG_COLOR);
		} 
		else
		{
			txt = (TextView)convertView;
		}
		
		txt.setText(peers.get(position).getDisplay());
		if (ConfigProxy.RTL())
    	{
			// Gravity is set only in the right-to-left case, so otherwise a recycled row keeps the
			// gravity it already had.
			txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    	}
		return txt;
	}

}
