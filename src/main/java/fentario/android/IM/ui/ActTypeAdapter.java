/*
 * An adapter listing the protocol types reported by IMProtocol, one row per type with its name and
 * icon. Clicking a row runs the AddAccount command with that type appended.
 */
package fentario.android.IM.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.IMProtocol;
import fentario.android.command.CMDWrapper;
import fentario.android.ex.IconTextView;

public class ActTypeAdapter extends BaseAdapter implements DialogInterface.OnClickListener
{
	public ActTypeAdapter()
	{

	}

	@Override
	public int getCount()
	{
		return types.length;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IconTextView v = null;
		if (convertView instanceof IconTextView)
			v = (IconTextView) convertView;
		else
			v = new IconTextView();
		v.setText(IMProtocol.i().getProtocolName(types[position]));
		// A category of 2 is passed for every row, unlike account rows, which pass the account's
		// own category.
		v.setIcon(IMIcon.getAccIcon((byte) 2, types[position], (byte) 1));
		return v;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// A byte appends as a decimal number, so type 3 gives "moapp:moim:AddAccount3".
		CMDWrapper.executeCmds("moapp:moim:AddAccount" + types[which], null, 4);
	}

	/**
	 * Read once when the adapter is created. getCount, getView and onClick all index this same
	 * array, so the positions line up.
	 */
	byte[] types = IMProtocol.i().GetSupportTypes();
}
