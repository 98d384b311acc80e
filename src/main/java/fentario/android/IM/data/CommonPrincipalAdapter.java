/*
 * List adapter over principals that keeps two lists: fData holds every item and fShow the ones
 * currently visible. Every BaseAdapter position indexes fShow. FilterBy rebuilds fShow from fData
 * and then notifies the list view.
 */
package fentario.android.IM.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import fentario.android.IM.ui.ChildView;
import fentario.android.StaticReg;
import fentario.android.framework.IFilterable;

public class CommonPrincipalAdapter<T extends Principal> extends BaseAdapter implements IFilterable
{
	private ArrayList<T> fData = new ArrayList<T>();
	private ArrayList<T> fShow = new ArrayList<T>();
	private String filterBy = null;

	public CommonPrincipalAdapter()
	{
	}

	public CommonPrincipalAdapter(ArrayList<T> items)
	{
		// addAll copies the elements into the adapter's own lists, so later changes to the
		// caller's list do not reach them.
		fData.addAll(items);
		fShow.addAll(items);
	}

	public void Clear()
	{
		fData.clear();
		fShow.clear();
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return fShow.size();
	}

	public T getItem(int position)
	{
		return fShow.get(position);
	}

	public long getItemId(int position)
	{
		// The item id is the principal's CID.
		return fShow.get(position).GetCID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Principal ppl = fShow.get(position);
		ChildView	rValue;
		// A recycled view is cast to ChildView because this adapter only ever creates ChildView
		// rows.
		if (convertView == null)
			rValue = new ChildView(StaticReg.appCtx);
		else
			rValue = (ChildView) convertView;
		rValue.UpdateBy(ppl);
		return rValue;
	}

	public void FilterBy(String key)
	{
		// The key is lower-cased and trimmed once here, so passFilter implementations can compare
		// it directly; for example, " Bob " becomes "bob", while null or blank shows every item.
		filterBy = (key != null) ? key.toLowerCase().trim() : key;

		fShow.clear();
		if (filterBy != null && filterBy.length() > 0)
		{
			int cnt = fData.size();
			T item;
			for(int i=0; i<cnt; i++)
			{
				item = fData.get(i);
				if(item.passFilter(filterBy))
					fShow.add(item);
			}
		}
		else
			fShow.addAll(fData);
		notifyDataSetChanged();
	}
}
