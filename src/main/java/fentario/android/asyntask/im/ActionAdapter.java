/*
 * Feeds a vector of menu items to an Android list, showing each item's display text centred in a
 * simple one-line row; positions map straight to vector indexes.
 */
package fentario.android.asyntask.im;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import fentario.android.menu.MoMenuItem;
import fentario.android.sys.SystemProxy;

public class ActionAdapter extends BaseAdapter
{
	private Vector<MoMenuItem> vecAct = null;
	public ActionAdapter(Vector<MoMenuItem> acts)
	{
		vecAct = acts;
	}
	
	@Override
	public int getCount() 
	{
		return vecAct.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return vecAct.get(position);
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
			// A new row is inflated only when the list has no recycled view to reuse; a recycled
			// row is relabelled and recentred below.
			txt = (TextView)SystemProxy.inflat(android.R.layout.simple_list_item_1, parent);
		} 
		else
		{
			txt = (TextView)convertView;
		}
		
		txt.setText(vecAct.get(position).display);
		txt.setGravity(Gravity.CENTER);
		return txt;
	}

}
