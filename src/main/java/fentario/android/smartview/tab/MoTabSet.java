/*
 * Holds the tab definitions of a tab-set item in a SmartView page: attribute tag 1 carries a count
 * byte followed by that many tab records, each read by MoTabItem.parse from the same reader.
 * normalize resolves every tab's URLs against a referring URL, and getTabs returns the live list.
 * The layout, view and clone hooks do nothing.
 */
package fentario.android.smartview.tab;

import android.view.View;

import java.util.ArrayList;

import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoTabSet extends SVItem {
	private ArrayList<MoTabItem> tabs = new ArrayList<MoTabItem>();
	@Override
	protected void Clear() {
	}
	@Override
	protected void DoLayout(MoLayoutAttrs attrs) {
	}
	@Override
	protected int GetIndexRank() {
		return 0;
	}
	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] data) {
		switch(tag)
		{
		case 1:
			BytesReader brd = new BytesReader(data);
			// On a ParseException the tabs added before it stay in the list.
			try {
				int cnt = brd.readByte();
				for (int i = 0; i < cnt; ++i)
				{
					MoTabItem item = new MoTabItem();
					item.parse(brd);
					tabs.add(item);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	public final void normalize(String refer)
	{
		for (MoTabItem i : tabs)
		{
			i.normalizeUrl(refer);
		}
	}
	@Override
	protected void SetIndexRank(int value) {
	}
	@Override
	public void SetNaitiveViewVisable(boolean v) {
	}
	@Override
	protected SVItem clone(String htmlId) {
		return null;
	}
	@Override
	public View getView() {
		return null;
	}
	public ArrayList<MoTabItem> getTabs()
	{
		return tabs;
	}
}
