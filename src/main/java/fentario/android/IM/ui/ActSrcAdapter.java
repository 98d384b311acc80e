/*
 * A dialog list adapter over the accounts that are logged in (status 1) when it is built. getView
 * shows each account's name and icon. A click on choice 0 starts a pin entry through AddPinTask;
 * any other choice starts an add-contact entry for the account at that index. Both open
 * InputActivity with the new task's id.
 */
package fentario.android.IM.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.AccountPrincipal;
import fentario.android.MainActivity;
import fentario.android.activity.InputActivity;
import fentario.android.asyntask.im.AddContactTask;
import fentario.android.asyntask.im.AddPinTask;
import fentario.android.ex.IconTextView;
import fentario.android.sys.TSLProxy;

public class ActSrcAdapter extends BaseAdapter implements DialogInterface.OnClickListener
{
	public ActSrcAdapter(ArrayList<AccountPrincipal> accounts)
	{
		// The source list is locked while it is copied. Later changes to it are not seen by this
		// adapter.
		synchronized (accounts)
		{
			for (AccountPrincipal p : accounts)
			{
				// status 1: logged in
				if (p.getStatus() == 1)
				{
					list.add(p);
				}
			}
		}
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns no item objects, so callers must work from the position.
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
		// Reuses a recycled IconTextView when one is given; otherwise a new one is created.
		if (convertView instanceof IconTextView)
			v = (IconTextView) convertView;
		else
			v = new IconTextView();
		AccountPrincipal p = list.get(position);
		v.setText(p.getName());
		v.setIcon(IMIcon.getAccIcon(p.getCategory(), p.getType(), (byte) 1));
		return v;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Choice 0 starts the pin flow; any other index picks the account at that index in the
		// list.
		if (which == 0)
		{
			AddPinTask tk = new AddPinTask();
			Intent inet = new Intent(MainActivity.i(), InputActivity.class);
			// The task is created before the activity starts so its id can travel in the intent as
			// "TASKID".
			inet.putExtra("TASKID", tk.getId());
			inet.putExtra("INPUT_HINT", TSLProxy.trans("Input the pin"));
			MainActivity.i().startActivity(inet);
		} else
		{
			AccountPrincipal acc = list.get(which);
			AddContactTask tsk = new AddContactTask(0, acc);
			Intent inet = new Intent(MainActivity.i(), InputActivity.class);
			inet.putExtra("TASKID", tsk.getId());
			inet.putExtra("INPUT_HINT", TSLProxy.trans("Please input your friend id"));
			MainActivity.i().startActivity(inet);
		}
	}

	private ArrayList<AccountPrincipal> list = new ArrayList<AccountPrincipal>();
}
